/*
 * Each test starts a small non-web Spring context holding only Jasypt's auto-configuration,
 * JasyptConfig and SecretHolder, and passes it one property whose value the test built with the
 * encrypt helpers. The encryptor password is set as a system property before each test and cleared
 * after it, so no test passes it on to the next. start returns the injected field, which shows
 * what the property resolved to.
 */
package portal.core.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ulisesbocchio.jasyptspringbootstarter.JasyptSpringBootAutoConfiguration;

import org.jasypt.encryption.pbe.PooledPBEStringEncryptor;
import org.jasypt.encryption.pbe.config.SimpleStringPBEConfig;
import org.jasypt.iv.RandomIvGenerator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;

/**
 * Encrypted properties reach the code decrypted through JasyptConfig; a malformed one stops the start.
 */
class JasyptConfigTest {

    private static final String PASSWORD = "test-password";
    private static final String ALGORITHM = "PBEWITHHMACSHA512ANDAES_256";

    @Configuration
    @ImportAutoConfiguration(JasyptSpringBootAutoConfiguration.class)
    @Import({JasyptConfig.class, SecretHolder.class})
    static class TestConfig {
    }

    @Component
    static class SecretHolder {
        @Value("${portal.test.secret}")
        String secret;
    }

    @BeforeEach
    void setPassword() {
        System.setProperty("jasypt.encryptor.password", PASSWORD);
    }

    @AfterEach
    void clearPassword() {
        System.clearProperty("jasypt.encryptor.password");
    }

    @Test
    void decryptsPropertiesWithTheirAlgorithm() {
        // The legacy form wraps the ciphertext as ENC(...) and uses PBEWithMD5AndDES. The other
        // form names its algorithm after ENC_, as in ENC_PBEWITHHMACSHA512ANDAES_256(...).
        String legacy = "ENC(" + encrypt("PBEWithMD5AndDES", "legacy-secret") + ")";
        String withAlgorithm = "ENC_" + ALGORITHM + "(" + encrypt(ALGORITHM, "aes-secret") + ")";

        assertThat(start(legacy)).isEqualTo("legacy-secret");
        assertThat(start(withAlgorithm)).isEqualTo("aes-secret");
    }

    @Test
    void refusesMalformedProperty() {
        // A lowercase name after ENC_ must be rejected as malformed. hasStackTraceContaining
        // searches the whole cause chain, so the check still passes when Spring wraps the
        // exception.
        assertThatThrownBy(() -> start("ENC_lowercase(abc)"))
                .hasStackTraceContaining("Invalid encrypted property format. Expected ENC(...) or ENC_<ALG>(...)");
    }

    @Test
    void refusesEncryptedPropertyWithoutPassword() {
        // Encrypted with a password other than PASSWORD, before the password property is cleared;
        // with no password set, the start must fail while decrypting.
        String encrypted = "ENC(" + encrypt("PBEWithMD5AndDES", "secret", "<default-encryptor-password>") + ")";
        System.clearProperty("jasypt.encryptor.password");

        assertThatThrownBy(() -> start(encrypted)).hasStackTraceContaining("Failed to decrypt property");
    }

    private static String start(String propertyValue) {
        // The optional config location points at an empty classpath folder, so no application
        // properties load and only the property given here is defined.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(TestConfig.class)
                .web(WebApplicationType.NONE)
                .properties("portal.test.secret=" + propertyValue, "spring.config.location=optional:classpath:/none/")
                .run()) {
            // Read before the context closes; by then placeholder resolution has put the decrypted
            // text into the field.
            return context.getBean(SecretHolder.class).secret;
        }
    }

    private static String encrypt(String algorithm, String message) {
        return encrypt(algorithm, message, PASSWORD);
    }

    private static String encrypt(String algorithm, String message, String password) {
        // Uses 1000 key iterations, one pooled encryptor and base64 output. Only algorithms whose
        // names contain AES get a RandomIvGenerator; the DES value keeps the config's default IV
        // setting.
        SimpleStringPBEConfig config = new SimpleStringPBEConfig();
        config.setPassword(password);
        config.setAlgorithm(algorithm);
        config.setKeyObtentionIterations("1000");
        config.setPoolSize("1");
        config.setStringOutputType("base64");
        if (algorithm.contains("AES")) {
            config.setIvGenerator(new RandomIvGenerator());
        }
        PooledPBEStringEncryptor encryptor = new PooledPBEStringEncryptor();
        encryptor.setConfig(config);
        return encryptor.encrypt(message);
    }
}
