package portal.core.config;

import com.ulisesbocchio.jasyptspringboot.EncryptablePropertyDetector;

import org.jasypt.encryption.StringEncryptor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Enhanced Jasypt configuration that supports multiple encryption algorithms.
 * 
 * This configuration is used by the Jasypt Spring Boot Starter to process
 * encrypted properties in application configuration files.
 */
@Configuration
public class JasyptConfig {

    /**
     * The Jasypt starter looks this encryptor up by this bean name. The method is static so the
     * bean can exist during early property processing without creating this class.
     */
    @Bean(name = "jasyptStringEncryptor")
    public static StringEncryptor jasyptStringEncryptor() {
        // Without a password, an encrypted property fails to decrypt and the start stops.
        String password = System.getProperty("jasypt.encryptor.password", 
                System.getenv("JASYPT_ENCRYPTOR_PASSWORD"));
        
        return new MultiAlgorithmStringEncryptor(password);
    }
    
    @Bean(name = "encryptablePropertyDetector")
    public static EncryptablePropertyDetector encryptablePropertyDetector() {
        return new MultiAlgorithmEncryptablePropertyDetector();
    }
}
