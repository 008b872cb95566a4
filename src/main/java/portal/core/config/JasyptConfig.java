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

    // Default password as fallback - actual password should come from environment variable
    private static final String DEFAULT_PASSWORD = "<default-encryptor-password>";
    
    @Bean(name = "jasyptStringEncryptor")
    public static StringEncryptor jasyptStringEncryptor() {
        String password = System.getProperty("jasypt.encryptor.password", 
                System.getenv("JASYPT_ENCRYPTOR_PASSWORD"));
        
        if (password == null) {
            password = DEFAULT_PASSWORD;
        }
        
        return new MultiAlgorithmStringEncryptor(password);
    }
    
    @Bean(name = "encryptablePropertyDetector")
    public static EncryptablePropertyDetector encryptablePropertyDetector() {
        return new MultiAlgorithmEncryptablePropertyDetector();
    }
}
