/*
 * Boots the Spring application, sets the JVM default time zone to UTC once this bean is
 * constructed, and contributes several independent beans. These are two Jackson modules, a
 * placeholder object under the view resolver name, an error view resolver that turns 404s into
 * index.html with status 200, a per-process random identifier, and a Tomcat factory that may add a
 * second connector. Only servletContainer reads injected state, the httpPort field; the other
 * beans take no input.
 */
package portal;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.datatype.hibernate7.Hibernate7Module;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TimeZone;

import org.apache.catalina.connector.Connector;
import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.data.ldap.autoconfigure.DataLdapRepositoriesAutoConfiguration;
import org.springframework.boot.tomcat.servlet.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.servlet.ServletWebServerFactory;
import org.springframework.boot.webmvc.autoconfigure.error.ErrorViewResolver;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.data.web.config.EnableSpringDataWebSupport;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.web.servlet.ModelAndView;

import portal.core.config.ElasticsearchProperties;

@SpringBootApplication(exclude = {DataLdapRepositoriesAutoConfiguration.class})
@EnableScheduling
@EnableSpringDataWebSupport(pageSerializationMode = EnableSpringDataWebSupport.PageSerializationMode.VIA_DTO)
@EnableTransactionManagement
@EnableAsync(proxyTargetClass = true)
@EnableConfigurationProperties(ElasticsearchProperties.class)
public class ApplicationConfig {
    private static final Logger LOG = LoggerFactory.getLogger(ApplicationConfig.class);

    // Generated once when the class loads, so every call to applicationId returns the same
    // 10-character alphanumeric value for the life of the process, and a new value appears on each
    // start.
    private static final String APPLICATION_ID = RandomStringUtils.randomAlphanumeric(10);

    // Defaults to 0 when server.http.port is unset; 0 or any negative value makes servletContainer
    // add no extra connector.
    @Value("${server.http.port:0}")
    private int httpPort;

    @PostConstruct
    void started() {
        // Changes the default for the whole JVM, not just this bean; code that ran earlier in
        // startup still saw the previous default.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    public static void main(String[] args) {
        ApplicationContext appContext = SpringApplication.run(ApplicationConfig.class, args);
        // Only visible at debug level; with profiles dev and local active it prints "Active
        // profiles: [dev, local]".
        LOG.debug("Active profiles: " + Arrays.toString(appContext.getEnvironment().getActiveProfiles()));
    }

    @Bean
    public com.fasterxml.jackson.databind.Module jacksonHibernateModule() {
        Hibernate7Module hibernate7Module = new Hibernate7Module();
        // With USE_TRANSIENT_ANNOTATION disabled, properties marked @Transient are not skipped by
        // the module for that reason and can still be serialized.
        hibernate7Module.disable(Hibernate7Module.Feature.USE_TRANSIENT_ANNOTATION);
        return hibernate7Module;
    }

    @Bean
    public com.fasterxml.jackson.databind.Module jacksonParameterNamesModule() {
        // PROPERTIES mode binds constructor parameters by their compiled names as JSON object
        // properties, which also covers single-argument constructors.
        return new ParameterNamesModule(JsonCreator.Mode.PROPERTIES);
    }

    // dummy bean registered under the view resolver name
    @Bean
    Object thymeleafViewResolver() {
        // A plain Object has no view-resolving behaviour; only the bean name matters here.
        return new Object();
    }

    // serve index.html with status 200 for paths that would otherwise return 404
    @Bean
    ErrorViewResolver supportPathBasedLocationStrategyWithoutHashes() {
        return new ErrorViewResolver() {
            @Override
            public ModelAndView resolveErrorView(HttpServletRequest request, HttpStatus status,
                                                 Map<String, Object> model) {
                // Only 404 is remapped: a request to /users/42 that matches no handler renders
                // index.html with 200 and an empty model, while a 500 returns null so other
                // resolvers or the default error view handle it.
                return status == HttpStatus.NOT_FOUND
                        ? new ModelAndView("index.html", Collections.emptyMap(), HttpStatus.OK)
                        : null;
            }
        };
    }

    @Bean
    String applicationId() {
        return APPLICATION_ID;
    }

    @Bean
    public ServletWebServerFactory servletContainer() {
        TomcatServletWebServerFactory tomcat = new TomcatServletWebServerFactory();
        if (httpPort > 0) {
            // Added alongside the primary connector configured by server.port, so with
            // server.http.port=8080 the server listens on both ports using an HTTP/1.1 NIO
            // connector.
            Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
            connector.setPort(httpPort);
            tomcat.addAdditionalConnectors(connector);
        }
        return tomcat;
    }
}
