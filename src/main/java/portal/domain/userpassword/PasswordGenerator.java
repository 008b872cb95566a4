/*
 * Generates random 16-character alphanumeric passwords, exposed as a Spring component.
 */
package portal.domain.userpassword;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.stereotype.Component;

@Component
public class PasswordGenerator {

    static final int PASSWORD_LENGTH = 16;

    public String generateRandomPassword() {
        // Uses RandomStringUtils' secure instance, backed by SecureRandom.
        return RandomStringUtils.secure().nextAlphanumeric(PASSWORD_LENGTH);
    }

}
