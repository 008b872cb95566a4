/*
 * Builds and sends the portal's notification emails: password reset, onboarding, account unlock,
 * one-time codes, event alerts and their errors, unsubscribe confirmations, push-policy notices
 * and test messages. Each public send method first calls configureEmailSenderIfEnabled, which may
 * load mail settings and reconfigure the shared emailSender. It then fills a variables map and
 * resolves a subject, either from a classpath subject file or from a rendered subject template,
 * with a fallback. Finally it calls sendEmail, which adds common variables, renders plain-text and
 * HTML bodies through templateService and passes them to emailSender. Because every call can
 * reconfigure the same sender, testEmailSettings swaps in trial settings and then reapplies the
 * stored ones.
 */
package portal.domain.email;

import armrlang.api.core.ArmrSeverity;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.FileSystemNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.mail.MailException;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.thymeleaf.exceptions.TemplateInputException;

import portal.core.auth.JwtService;
import portal.core.auth.TokenType;
import portal.core.config.Constants.Emails;
import portal.core.config.Constants.ErrorMessages;
import portal.core.exception.ErrorCode;
import portal.core.exception.InvalidOperationException;
import portal.domain.event.alert.EventAlert;
import portal.domain.systemsetting.ArmrPushPolicy;
import portal.domain.systemsetting.MailServerSettings;
import portal.domain.systemsetting.McAddressSettings;
import portal.domain.systemsetting.SystemSettingService;
import portal.domain.useraccount.UserAccount;

@Service
public class EmailService {
    private static final Logger LOG = LoggerFactory.getLogger(EmailService.class);

    /**
     * Picks the scheme that getBaseURL uses when it builds the URL from settings.
     */
    @Value("${server.ssl.enabled}")
    boolean isSSLEnabled;

    /**
     * Defaults to empty when the property is absent; getBaseURL then derives the URL from the
     * load-balancer settings instead.
     */
    @Value("${portal.ui.baseUrl:}")
    String uiBaseUrl;

    /**
     * Subject files like this one are read whole by readSubjectFromFile, and each use supplies its
     * own fallback subject if the read fails.
     */
    @Value("classpath:templates/" + Emails.ForgottenPassword.FOLDER + Emails.ForgottenPassword.SUBJECT_FILE)
    private Resource forgottenEmailSubjectFile;

    @Value("classpath:templates/" + Emails.TestEmail.FOLDER + Emails.TestEmail.SUBJECT_FILE)
    Resource testEmailSubjectFile;

    @Value("classpath:templates/" + Emails.Onboarding.FOLDER + Emails.Onboarding.SUBJECT_FILE)
    private Resource onboardingEmailSubjectFile;

    @Value("classpath:templates/" + Emails.Unlock.FOLDER + Emails.Unlock.SUBJECT_FILE)
    private Resource unlockEmailSubjectFile;

    @Value("classpath:templates/" + Emails.ArmrPush.FOLDER + Emails.ArmrPush.SUBJECT_FILE)
    private Resource armrPushEmailSubjectFile;

    /**
     * Passed to every template as isMultiTenantMode by sendEmail.
     */
    @Value("${portal.multitenancy.enabled}")
    private boolean isMultiTenantMode;

    @Autowired
    private TemplateService templateService;

    @Autowired
    private SystemSettingService systemSettingService;

    @Autowired
    private JwtService jwtService;

    @Autowired
    private EmailSender emailSender;

    @Async
    public void sendForgottenPasswordEmail(String firstname, String email, String username, String token) {
        if (!configureEmailSenderIfEnabled()) {
            return;
        }
        Map<String, Object> variables = new HashMap<>();
        variables.put("firstname", firstname);
        variables.put("email", email);
        variables.put("username", username);
        // The link is the base URL, then the reset path, then the raw token, joined with no
        // separator added here.
        variables.put("link", getBaseURL() + Emails.ForgottenPassword.RESET_PASS_PATH + token);

        String subject = readSubjectFromFile(forgottenEmailSubjectFile, Emails.ForgottenPassword.FALLBACK_SUBJECT);
        sendEmail(email, subject, Emails.ForgottenPassword.FOLDER + Emails.ForgottenPassword.TEMPLATE_FILES, variables);
    }

    String getBaseURL() {
        if (StringUtils.isNotEmpty(uiBaseUrl)) {
            return uiBaseUrl;
        }
        McAddressSettings settings = systemSettingService.loadMcAddressSettings();
        return (isSSLEnabled ? "https://" : "http://") + settings.getLbUiHost() + ":" + settings.getLbUiPort();
    }

    private String readSubjectFromFile(Resource subjectFile, String defaultSubject) {
        final String subject;
        try (Scanner scanner = new Scanner(subjectFile.getInputStream())) {
            // With "\Z" (end of input) as the delimiter, next() returns the whole file as one
            // token, trailing newline handling aside.
            subject = scanner.useDelimiter("\\Z").next();
        } catch (IOException | FileSystemNotFoundException ex) {
            LOG.warn(String.format("Failed reading subject from file %s: %s", subjectFile.getFilename(),
                    ex.getMessage()));
            return defaultSubject;
        }
        return subject;
    }

    /**
     * A null or empty recipient only logs a warning and sends nothing. Note that this method adds
     * keys to the caller's map, so the map must be mutable.
     */
    private void sendEmail(String recipient, String subject, String template, Map<String, Object> variables) {
        if (StringUtils.isEmpty(recipient)) {
            LOG.warn(ErrorMessages.EMAIL_ADDRESS_UNSET);
            return;
        }
        variables.put("baseUrl", getBaseURL());
        variables.put("isMultiTenantMode", isMultiTenantMode);
        // The same template name is passed to both generators; templateService decides which files
        // back the plain-text and HTML variants.
        String plainText = templateService.generatePlainTextContent(template, variables);
        String html = templateService.generateHtmlContent(template, variables);

        emailSender.sendEmail(recipient, subject, html, plainText);
    }

    /**
     * Returns true without touching settings when the sender is not configurable. Otherwise it
     * reloads the stored mail settings on every call and reconfigures the sender. It returns
     * false, so callers skip sending, when the settings are null or disabled.
     */
    private boolean configureEmailSenderIfEnabled() {
        if (emailSender.isConfigurable()) {
            MailServerSettings mailServerSettings = systemSettingService.loadEmailSettings();
            if (mailServerSettings != null && mailServerSettings.isEnabled()) {
                emailSender.configure(mailServerSettings.getHost(), mailServerSettings.getPort(),
                        mailServerSettings.getUsername(), mailServerSettings.getPassword(),
                        mailServerSettings.getFromName(), mailServerSettings.getFromAddress());
                return true;
            } else {
                LOG.warn("Cannot send email as email sender is not configured");
                return false;
            }
        }
        return true;
    }

    /**
     * Not async and ignores the enabled flag. It configures the sender directly with the given,
     * possibly unsaved, settings so a delivery failure reaches the caller.
     */
    public void testEmailSettings(UserAccount recipient, MailServerSettings settings) {
        emailSender.configure(settings.getHost(), settings.getPort(), settings.getUsername(), settings.getPassword(),
                settings.getFromName(), settings.getFromAddress());
        Map<String, Object> variables = new HashMap<>();
        variables.put("firstname", recipient.getFirstName());
        String subject = readSubjectFromFile(testEmailSubjectFile, Emails.TestEmail.FALLBACK_SUBJECT);
        try {
            sendEmail(recipient.getEmail(), subject, Emails.TestEmail.FOLDER + Emails.TestEmail.TEMPLATE_FILES,
                    variables);
        } catch (MailException me) {
            LOG.warn("Unable to send test email", me);
            // Turns a mail failure into an InvalidOperationException carrying
            // ErrorCode.MAIL_CONFIGURATION and the mail error text.
            throw new InvalidOperationException(ErrorCode.MAIL_CONFIGURATION, me.getMessage());
        } finally {
            // Reapplies the stored settings after the test, whether or not it succeeded. If the
            // sender is not configurable, or the stored settings are null or disabled, nothing is
            // reapplied and the test configuration stays in place.
            configureEmailSenderIfEnabled();
        }
    }

    private String composeEventAlertSubjectFromTemplate(Map<String, Object> variables) {
        // This default, e.g. "Event notification for rule R1" for rule R1, is kept only when the
        // subject template cannot be found; other rendering errors propagate.
        String subject = "Event notification for rule " + variables.get("rule");
        String subjectTemplate = Emails.EventAlert.FOLDER + "/" + Emails.EventAlert.SUBJECT_FILE;
        try {
            subject = templateService.generatePlainTextContent(subjectTemplate, variables);
        } catch (TemplateInputException e) {
            LOG.warn(String.format(ErrorMessages.SUBJECT_FILE_NOT_FOUND, subjectTemplate));
        }
        return subject;
    }

    /**
     * A URISyntaxException from building the alert link propagates before any email is sent. After
     * that, each recipient's failure is logged and the loop continues.
     */
    public void sendEventAlertEmail(EventAlert alert, List<UserAccount> recipients) throws URISyntaxException {
        if (!configureEmailSenderIfEnabled()) {
            return;
        }
        Map<String, Object> variables = new HashMap<>();
        variables.put("rule", alert.getRule());
        variables.put("occurrences", alert.getOccurrences());
        variables.put("instanceName", alert.getInstance().getAlias());
        variables.put("application", alert.getInstance().getApplication().getName());
        // The alert builds its own link from the base URL; the resulting URI object is stored as a
        // template variable.
        variables.put("link", alert.toURI(getBaseURL()));

        // Computed once before the loop, so the subject cannot depend on recipient-specific values
        // such as firstname.
        String subject = composeEventAlertSubjectFromTemplate(variables);
        // One map is shared across recipients. firstname and unsubscribeLink are overwritten each
        // iteration, and the keys added by sendEmail carry over with the same values.
        recipients.forEach(recipient -> {
            try {
                variables.put("firstname", recipient.getFirstName());
                // Each recipient gets a personal unsubscribe link built from a JWT for the
                // EVENT_ALERT token type.
                variables.put("unsubscribeLink", createUnsubscribeURL(recipient, TokenType.EVENT_ALERT));
                sendEmail(recipient.getEmail(), subject,
                        Emails.EventAlert.FOLDER + "/" + Emails.EventAlert.TEMPLATE_FILES, variables);
            } catch (Exception ex) {
                LOG.error(String.format(ErrorMessages.EVENT_ALERT_EMAIL_NOT_SENT, alert, recipient), ex);
            }
        });
    }

    /**
     * Mirrors sendEventAlertEmail for notification errors. It has no alert link, and the severity
     * goes into both the subject and the body variables.
     */
    public void sendEventAlertErrorEmail(ArmrSeverity severity, String error, List<UserAccount> recipients) {
        if (!configureEmailSenderIfEnabled()) {
            return;
        }
        Map<String, Object> variables = new HashMap<>();
        variables.put("severity", severity);
        variables.put("error", error);

        String subject = composeEventAlertErrorSubjectFromTemplate(variables);
        recipients.forEach(recipient -> {
            try {
                variables.put("firstname", recipient.getFirstName());
                variables.put("unsubscribeLink", createUnsubscribeURL(recipient, TokenType.EVENT_ALERT));
                sendEmail(recipient.getEmail(), subject,
                        Emails.EventAlertError.FOLDER + "/" + Emails.EventAlertError.TEMPLATE_FILES, variables);
            } catch (Exception ex) {
                LOG.error(String.format(ErrorMessages.EVENT_ALERT_ERROR_EMAIL_NOT_SENT, recipient), ex);
            }
        });
    }

    private String composeEventAlertErrorSubjectFromTemplate(Map<String, Object> variables) {
        // The fallback embeds the severity, e.g. "Notification error for HIGH severity events" for
        // HIGH.
        String subject = "Notification error for " + variables.get("severity") + " severity events";
        String subjectTemplate = Emails.EventAlertError.FOLDER + "/" + Emails.EventAlertError.SUBJECT_FILE;
        try {
            subject = templateService.generatePlainTextContent(subjectTemplate, variables);
        } catch (TemplateInputException e) {
            LOG.warn(String.format(ErrorMessages.SUBJECT_FILE_NOT_FOUND, subjectTemplate));
        }
        return subject;
    }

    /**
     * Sends a single confirmation to the subscriber; there is no per-recipient catch, so a failure
     * reaches the caller.
     */
    public void sendEventAlertUnsubscribeEmail(UserAccount subscriber) {
        if (!configureEmailSenderIfEnabled()) {
            return;
        }
        Map<String, Object> variables = new HashMap<>();
        variables.put("firstname", subscriber.getFirstName());

        String subject = composeEventAlertUnsubscribeSubjectFromTemplate(variables);
        sendEmail(subscriber.getEmail(), subject,
                Emails.EventAlertUnsubscribe.FOLDER + "/" + Emails.EventAlertUnsubscribe.TEMPLATE_FILES, variables);
    }

    private String composeEventAlertUnsubscribeSubjectFromTemplate(Map<String, Object> variables) {
        // The fixed fallback is replaced by the rendered subject template when that template
        // exists.
        String subject = Emails.EventAlertUnsubscribe.FALLBACK_SUBJECT;
        String subjectTemplate = Emails.EventAlertUnsubscribe.FOLDER + "/" + Emails.EventAlertUnsubscribe.SUBJECT_FILE;
        try {
            subject = templateService.generatePlainTextContent(subjectTemplate, variables);
        } catch (TemplateInputException e) {
            LOG.warn(String.format(ErrorMessages.SUBJECT_FILE_NOT_FOUND, subjectTemplate));
        }
        return subject;
    }

    private String composeOtpSubjectFromTemplate(Map<String, Object> variables) {
        String subject = Emails.Otp.FALLBACK_SUBJECT;
        // The folder and subject file are concatenated directly here, unlike the event-alert
        // paths, which insert "/".
        String subjectTemplate = Emails.Otp.FOLDER + Emails.Otp.SUBJECT_FILE;
        try {
            subject = templateService.generatePlainTextContent(subjectTemplate, variables);
        } catch (TemplateInputException e) {
            LOG.warn(String.format(ErrorMessages.SUBJECT_FILE_NOT_FOUND, subjectTemplate));
        }
        return subject;
    }

    private String createUnsubscribeURL(UserAccount subscriber, TokenType tokenType) {
        // The token comes from jwtService for this subscriber and token type and is appended right
        // after the unsubscribe path.
        return getBaseURL() + Emails.UNSUBSCRIBE_PATH + jwtService.obfuscatedTokenFor(subscriber, tokenType);
    }

    @Async
    public void sendOnboardingEmail(UserAccount user, String orgId) {
        if (!configureEmailSenderIfEnabled()) {
            return;
        }
        Map<String, Object> variables = new HashMap<>();
        variables.put("username", user.getUsername());
        variables.put("firstName", user.getFirstName());
        variables.put("orgId", orgId);
        // The onboarding link reuses the user's reset-password token under the create-password
        // path, so that token must already be set on the user.
        variables.put("link", getBaseURL() + Emails.Onboarding.CREATE_PASSWORD_PATH + user.getResetPasswordToken());

        final String subject = readSubjectFromFile(onboardingEmailSubjectFile,
                Emails.Onboarding.FALLBACK_SUBJECT);
        // Logs the recipient address and organisation before sending.
        LOG.info("Sending onboarding email to " + user.getEmail() + " in " + orgId);
        sendEmail(user.getEmail(), subject, Emails.Onboarding.FOLDER + Emails.Onboarding.TEMPLATE_FILES, variables);
    }

    @Async
    public void sendUnlockAccountEmail(UserAccount user) {
        if (!configureEmailSenderIfEnabled()) {
            return;
        }
        Map<String, Object> variables = new HashMap<>();
        variables.put("firstName", user.getFirstName());
        // The unlock link also carries the reset-password token, under the unlock path.
        variables.put("link", getBaseURL() + Emails.Unlock.UNLOCK_ACCOUNT_PATH + user.getResetPasswordToken());

        final String subject = readSubjectFromFile(unlockEmailSubjectFile,
                Emails.Unlock.FALLBACK_SUBJECT);
        sendEmail(user.getEmail(), subject, Emails.Unlock.FOLDER + Emails.Unlock.TEMPLATE_FILES, variables);
    }

    @Async
    public void sendOtpEmail(UserAccount user) {
        if (!configureEmailSenderIfEnabled()) {
            return;
        }
        Map<String, Object> variables = new HashMap<>();
        variables.put("firstName", user.getFirstName());
        // The code is read from the user when the email is composed, so it must be set before this
        // method is called.
        variables.put("code", user.getMfaCode());

        // The subject is rendered from a template with the same variables map, so it may include
        // the first name or the code.
        final String subject = composeOtpSubjectFromTemplate(variables);
        sendEmail(user.getEmail(), subject, Emails.Otp.FOLDER + Emails.Otp.TEMPLATE_FILES, variables);
    }

    @Async
    public void sendArmrPushEmail(ArmrPushPolicy armrPushPolicy, List<UserAccount> recipients) {
        if (!configureEmailSenderIfEnabled()) {
            return;
        }
        // The subject file is read once and shared by all recipients.
        final String subject = readSubjectFromFile(armrPushEmailSubjectFile, Emails.ArmrPush.FALLBACK_SUBJECT);
        Map<String, Object> variables = new HashMap<>();
        // Templates receive only a boolean, true solely for ON_ENABLED; all other policies render
        // as disabled.
        variables.put("enabled", armrPushPolicy == ArmrPushPolicy.ON_ENABLED);
        // A failure for one recipient is logged and does not stop delivery to the rest.
        recipients.forEach(recipient -> {
            try {
                variables.put("firstName", recipient.getFirstName());
                sendEmail(recipient.getEmail(), subject, Emails.ArmrPush.FOLDER + Emails.ArmrPush.TEMPLATE_FILES,
                        variables);
            } catch (Exception ex) {
                LOG.error(String.format(ErrorMessages.ARMR_PUSH_EMAIL_NOT_SENT, recipient), ex);
            }
        });
    }
}
