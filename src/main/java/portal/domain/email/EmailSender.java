package portal.domain.email;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.mail.MailPreparationException;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;

/**
 * Sends mails with an HTML and a plain text part over a {@link JavaMailSenderImpl}. The sender is
 * configured from the stored mail server settings, unless the application properties already
 * define a mail server (spring.mail.host), in which case that sender is used as it stands.
 */
@Component
public class EmailSender {

    private final JavaMailSenderImpl mailSender;

    private final boolean configurable;

    private String fromName;

    private String fromAddress;

    public EmailSender(ObjectProvider<JavaMailSenderImpl> propertiesMailSender) {
        JavaMailSenderImpl fixedSender = propertiesMailSender.getIfAvailable();
        // With no sender defined by the application properties, a blank sender is created here,
        // and it has no host until configure() sets one.
        this.configurable = fixedSender == null;
        this.mailSender = configurable ? new JavaMailSenderImpl() : fixedSender;
    }

    /**
     * False when the mail server comes from the application properties, so stored settings are
     * not applied.
     */
    public boolean isConfigurable() {
        return configurable;
    }

    /**
     * Synchronized with sendEmail, so a message never goes out under a half-applied configuration.
     */
    public synchronized void configure(String host, Integer port, String username, String password,
                                       String fromName, String fromAddress) {
        mailSender.setHost(host);
        // A null port falls back to DEFAULT_PORT, which leaves the port to the mail protocol's
        // default.
        mailSender.setPort(port != null ? port : JavaMailSenderImpl.DEFAULT_PORT);
        // An empty user name means the server takes mail without authentication.
        mailSender.setUsername(StringUtils.trimToNull(username));
        // The password is dropped along with the user name, so it is not sent to a server that
        // takes mail without authentication.
        mailSender.setPassword(StringUtils.isEmpty(username) ? null : password);
        mailSender.getJavaMailProperties().setProperty("mail.smtp.auth",
                String.valueOf(StringUtils.isNotEmpty(username)));
        this.fromName = fromName;
        this.fromAddress = fromAddress;
    }

    /**
     * Sends one multipart/alternative message; a failure surfaces as a MailException.
     */
    public synchronized void sendEmail(String recipient, String subject, String html, String plainText) {
        MimeMessage message = mailSender.createMimeMessage();
        try {
            // The true flag makes the message multipart, which it must be to carry both the plain
            // text and the HTML part.
            MimeMessageHelper helper = new MimeMessageHelper(message, true, StandardCharsets.UTF_8.name());
            helper.setTo(recipient);
            helper.setSubject(subject);
            helper.setText(plainText, html);
            // Without a from address no From is set here; an empty from name sends the address
            // alone.
            if (StringUtils.isNotEmpty(fromAddress)) {
                helper.setFrom(fromAddress, StringUtils.defaultIfEmpty(fromName, null));
            }
        } catch (MessagingException | UnsupportedEncodingException ex) {
            throw new MailPreparationException("Could not prepare mail to " + recipient, ex);
        }
        // Sending stays outside the try, so its MailException reaches the caller unwrapped.
        mailSender.send(message);
    }
}
