package portal.domain.email;

import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;
import org.thymeleaf.spring6.SpringTemplateEngine;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;

import portal.core.config.Constants;

/**
 * Renders the mail templates under templates/ with Thymeleaf: the ".txt" files in TEXT mode and
 * the ".html" files in HTML mode. A template that does not exist raises a TemplateInputException.
 */
@Service
public class TemplateService {

    private static final String TEMPLATE_FOLDER = "templates/";

    /**
     * There are two engines because a resolver has a single suffix and mode. A template name comes
     * without folder or suffix: "x" resolves to templates/x plus the suffix.
     */
    private final TemplateEngine textEngine = engine(Constants.Templates.TEXT_FILENAME_SUFFIX, TemplateMode.TEXT);

    private final TemplateEngine htmlEngine = engine(Constants.Templates.HTML_FILENAME_SUFFIX, TemplateMode.HTML);

    public String generatePlainTextContent(String templateName, Map<String, Object> variables) {
        // Mails are always rendered with the English locale, whatever the recipient's.
        return textEngine.process(templateName, new Context(Locale.ENGLISH, variables));
    }

    public String generateHtmlContent(String templateName, Map<String, Object> variables) {
        return htmlEngine.process(templateName, new Context(Locale.ENGLISH, variables));
    }

    private static TemplateEngine engine(String suffix, TemplateMode mode) {
        ClassLoaderTemplateResolver resolver = new ClassLoaderTemplateResolver();
        resolver.setPrefix(TEMPLATE_FOLDER);
        resolver.setSuffix(suffix);
        resolver.setTemplateMode(mode);
        // Template files are read as UTF-8 regardless of the platform default.
        resolver.setCharacterEncoding("UTF-8");
        // The Spring engine evaluates expressions with SpEL.
        TemplateEngine engine = new SpringTemplateEngine();
        engine.setTemplateResolver(resolver);
        return engine;
    }
}
