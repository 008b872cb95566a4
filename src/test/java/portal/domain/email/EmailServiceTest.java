/*
 * Sends each kind of EmailService mail to an in-process GreenMail SMTP server on a free port and
 * inspects what arrives. Before each test, the system settings are pointed at that server and mail
 * is switched on; after each test, mail is switched off again and stays off for whatever runs
 * next. The tests cover delivery of every mail type with its recipient, subject and links, no mail
 * at all while mail is disabled, skipping users who have no address, and the error an unreachable
 * server gives, along with the status the global handler maps it to.
 */
package portal.domain.email;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import armrlang.api.core.ArmrSeverity;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;

import portal.core.exception.ErrorCode;
import portal.core.exception.ErrorResponseBody;
import portal.core.exception.GlobalExceptionHandler;
import portal.core.exception.InvalidOperationException;
import portal.domain.application.Application;
import portal.domain.event.alert.EventAlert;
import portal.domain.instance.Instance;
import portal.domain.systemsetting.ArmrPushPolicy;
import portal.domain.systemsetting.MailServerSettings;
import portal.domain.systemsetting.McAddressSettings;
import portal.domain.systemsetting.SystemSettingCode;
import portal.domain.systemsetting.SystemSettingService;
import portal.domain.useraccount.UserAccount;

/**
 * Every EmailService mail reaches an SMTP server configured in the settings, with its subject and
 * links; disabled mail, users without an address and a wrong server are handled.
 */
@SpringBootTest
class EmailServiceTest {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @Autowired
    EmailService emailService;

    @Autowired
    SystemSettingService systemSettingService;

    @Autowired
    GlobalExceptionHandler globalExceptionHandler;

    @BeforeEach
    void configureMailServer() {
        systemSettingService.setValue(SystemSettingCode.EMAIL_SERVER_HOST, "127.0.0.1");
        systemSettingService.setValue(SystemSettingCode.EMAIL_SERVER_PORT, String.valueOf(greenMail.getSmtp().getPort()));
        systemSettingService.setValue(SystemSettingCode.EMAIL_SERVER_FROM_ADDRESS, "portal@localhost");
        systemSettingService.setValue(SystemSettingCode.EMAIL_SERVER_ENABLED, "true");
    }

    @AfterEach
    void disableMail() {
        systemSettingService.setValue(SystemSettingCode.EMAIL_SERVER_ENABLED, "false");
    }

    @Test
    void deliversEachMailWithItsSubjectAndLinks() throws Exception {
        UserAccount user = user("ann@example.test");
        user.setResetPasswordToken("tok-1");
        user.setMfaCode("424242");
        // The instance's application supplies the name "shop" that appears in the event alert
        // subject.
        Instance instance = new Instance();
        instance.setApplication(new Application(7, "shop"));

        emailService.sendForgottenPasswordEmail("Ann", user.getEmail(), user.getUsername(), "tok-1");
        // The test mail goes out using the settings just stored by configureMailServer.
        emailService.testEmailSettings(user, systemSettingService.loadEmailSettings());
        emailService.sendEventAlertEmail(new EventAlert("sql-rule", 3, instance, Instant.EPOCH, Instant.EPOCH), List.of(user));
        emailService.sendEventAlertErrorEmail(ArmrSeverity.HIGH, "timeout", List.of(user));
        emailService.sendEventAlertUnsubscribeEmail(user);
        emailService.sendOnboardingEmail(user, "org-1");
        emailService.sendUnlockAccountEmail(user);
        emailService.sendOtpEmail(user);
        emailService.sendArmrPushEmail(ArmrPushPolicy.ON_ENABLED, List.of(user));

        // Waits up to ten seconds for all 9 messages, one per call above, in case delivery
        // finishes after the calls return.
        assertThat(greenMail.waitForIncomingEmail(10_000, 9)).isTrue();
        MimeMessage[] messages = greenMail.getReceivedMessages();
        // Every message goes to the same user, including the forgotten-password mail, which is
        // given the address directly.
        assertThat(Arrays.stream(messages).map(GreenMailUtil::getHeaders))
                .allMatch(headers -> headers.contains("To: ann@example.test"));
        // Subjects are compared in any order, since messages may arrive in a different order from
        // the calls.
        assertThat(Arrays.stream(messages).map(this::subject)).containsExactlyInAnyOrder(
                "Forgotten Password", "Test successful", "Event notification for rule sql-rule on shop",
                "Notification error for HIGH severity events",
                "Your administrator has unsubscribed you from event alerts", "Your Portal Account",
                "Unlock your Account", "Your One Time Password", "New ARMR applied");
        McAddressSettings ui = systemSettingService.loadMcAddressSettings();
        // Links are built from the configured UI host and port, so the expected base URL is read
        // from those same settings.
        String baseUrl = "http://" + ui.getLbUiHost() + ":" + ui.getLbUiPort();
        String bodies = String.join("\n", Arrays.stream(messages).map(GreenMailUtil::getBody).toList());
        // The joined bodies must contain both token links, the event search link for the rule, an
        // unsubscribe link and the MFA code set on the user.
        assertThat(bodies).contains(baseUrl + "/reset-password/tok-1", baseUrl + "/events/search?ruleName=sql-rule",
                baseUrl + "/email-unsubscribe/", baseUrl + "/create-password/tok-1", "424242");
    }

    @Test
    void sendsNothingWhenMailIsDisabled() throws Exception {
        systemSettingService.setValue(SystemSettingCode.EMAIL_SERVER_ENABLED, "false");

        emailService.sendEventAlertErrorEmail(ArmrSeverity.LOW, "boom", List.of(user("bob@example.test")));
        emailService.sendUnlockAccountEmail(user("bob@example.test"));

        // Waiting one second for a single message shows that nothing was sent; false means none
        // arrived.
        assertThat(greenMail.waitForIncomingEmail(1_000, 1)).isFalse();
    }

    @Test
    void skipsUsersWithoutAnAddress() {
        // The user with a null address is skipped without the call failing, and only the second
        // user gets mail.
        emailService.sendEventAlertErrorEmail(ArmrSeverity.LOW, "boom",
                List.of(user(null), user("carl@example.test")));

        // The message is checked at once, without waiting, so it has already been delivered by the
        // time the call returns.
        assertThat(greenMail.getReceivedMessages()).hasSize(1);
        assertThat(GreenMailUtil.getHeaders(greenMail.getReceivedMessages()[0])).contains("To: carl@example.test");
    }

    @Test
    void wrongMailServerIsAnInvalidOperation() {
        // Port 1 is used where the test expects no server to answer; the fields left null stay
        // unset.
        MailServerSettings wrong = new MailServerSettings(true, "127.0.0.1", 1, null, null, null, "portal@localhost");

        assertThatThrownBy(() -> emailService.testEmailSettings(user("dan@example.test"), wrong))
                .isInstanceOfSatisfying(InvalidOperationException.class, e -> {
                    // The exception carries MAIL_CONFIGURATION in its body, and the global handler
                    // turns it into a 400 response.
                    assertThat(((ErrorResponseBody) e.getBody()).getErrorCode()).isEqualTo(ErrorCode.MAIL_CONFIGURATION);
                    assertThat(globalExceptionHandler.handleInvalidOperationException(e, new MockHttpServletRequest())
                            .getStatusCode().value()).isEqualTo(400);
                });
    }

    /**
     * getSubject throws a checked exception, so it is rethrown unchecked to let this method serve
     * as a stream mapper.
     */
    private String subject(MimeMessage message) {
        try {
            return message.getSubject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds an unsaved user; with a null email the username falls back to "nobody" so it is never
     * null.
     */
    private static UserAccount user(String email) {
        UserAccount user = new UserAccount();
        user.setUsername(email != null ? email : "nobody");
        user.setFirstName("Ann");
        user.setEmail(email);
        return user;
    }
}
