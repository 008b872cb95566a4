package portal.core.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jasypt.encryption.StringEncryptor;
import org.jasypt.encryption.pbe.PooledPBEStringEncryptor;
import org.jasypt.encryption.pbe.config.SimpleStringPBEConfig;
import org.jasypt.iv.NoIvGenerator;
import org.jasypt.iv.RandomIvGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A custom implementation of Jasypt's StringEncryptor that supports multiple encryption algorithms.
 * 
 * This class provides functionality to:
 * - Decrypt properties using the algorithm specified in the encrypted value
 * 
 * Encrypted values are stored in the format: ENC_ALGORITHM(encryptedValue)
 */
public class MultiAlgorithmStringEncryptor implements StringEncryptor {

    private static final Logger LOG = LoggerFactory.getLogger(MultiAlgorithmStringEncryptor.class);
    
    /**
     * Used for every legacy ENC(...) value. Changing it stops existing legacy values from
     * decrypting.
     */
    private static final String DEFAULT_ALGORITHM = "PBEWithMD5AndDES";
    // Pattern to match ENC_<ALGORITHM>(<encrypted_value>)
    private static final Pattern ENC_WITH_ALGORITHM = Pattern.compile("^ENC_([A-Z0-9_]+)\\((.+)\\)$");
    // Pattern to match legacy ENC(<encrypted_value>)
    private static final Pattern ENC_LEGACY = Pattern.compile("^ENC\\((.+)\\)$");
    
    private final String password;
    /**
     * Holds one encryptor per distinct algorithm name, with no eviction. It is a concurrent map
     * because properties may be decrypted from several threads.
     */
    private final Map<String, PooledPBEStringEncryptor> encryptorCache = new ConcurrentHashMap<>();

    public MultiAlgorithmStringEncryptor(String password) {
        this.password = password;
    }

    /**
     * Encryption is not supported by this class.
     * For build-time encryption, use the encryptProperty.sh script instead.
     * 
     * @param message the message to be encrypted
     * @return never returns normally
     * @throws UnsupportedOperationException always
     */
    @Override
    public String encrypt(final String message) {
        throw new UnsupportedOperationException(
                "Encryption should be performed using the encryptProperty.sh script");
    }

    /**
     * Decrypts the encrypted message using the algorithm specified in the encrypted value.
     * Supports both the new ENC_ALGORITHM(value) format and legacy ENC(value) format.
     * 
     * @param encryptedMessage the encrypted message to be decrypted
     * @return the decrypted message
     * @throws IllegalArgumentException if the message format is invalid
     */
    @Override
    public String decrypt(final String encryptedMessage) {
        // Null passes through as null rather than raising a format error.
        if (encryptedMessage == null) {
            return null;
        }
        
        String algorithm = DEFAULT_ALGORITHM;
        String encryptedValue;
        
        // Try new format first: ENC_ALGORITHM(value)
        Matcher algorithmMatcher = ENC_WITH_ALGORITHM.matcher(encryptedMessage);
        if (algorithmMatcher.matches()) {
            algorithm = algorithmMatcher.group(1);
            encryptedValue = algorithmMatcher.group(2);
            LOG.debug("Decrypting property with algorithm: {}", algorithm);
        } else {
            // Try legacy format: ENC(value)
            Matcher legacyMatcher = ENC_LEGACY.matcher(encryptedMessage);
            if (legacyMatcher.matches()) {
                encryptedValue = legacyMatcher.group(1);
                LOG.debug("Decrypting property with default algorithm (legacy format): {}", DEFAULT_ALGORITHM);
            } else {
                final String errorMsg = "Invalid encrypted property format. Expected ENC(...) or ENC_<ALG>(...), received: " 
                        + encryptedMessage;
                LOG.error(errorMsg);
                throw new IllegalArgumentException(errorMsg);
            }
        }
        
        // Decryption failures surface from the call below, such as a wrong password, an algorithm
        // the provider lacks, or corrupt input. They are rethrown with the algorithm name.
        PooledPBEStringEncryptor encryptor = getEncryptor(algorithm);
        try {
            return encryptor.decrypt(encryptedValue);
        } catch (Exception e) {
            LOG.error("Failed to decrypt property with algorithm: {}", algorithm, e);
            throw new RuntimeException("Failed to decrypt property with algorithm: " + algorithm, e);
        }
    }
    
    /**
     * Gets or creates a pooled encryptor for the specified algorithm.
     * Encryptors are cached per algorithm.
     * 
     * @param algorithm the encryption algorithm to use
     * @return a configured PooledPBEStringEncryptor instance
     */
    private PooledPBEStringEncryptor getEncryptor(String algorithm) {
        // computeIfAbsent creates the encryptor only once per algorithm, even under concurrent
        // first use.
        return encryptorCache.computeIfAbsent(algorithm, alg -> {
            LOG.info("Creating new encryptor for algorithm: {}", alg);
            PooledPBEStringEncryptor encryptor = new PooledPBEStringEncryptor();
            SimpleStringPBEConfig config = new SimpleStringPBEConfig();
            config.setPassword(password);
            config.setAlgorithm(alg);
            // Iterations, random salt and base64 output must match the settings used when the
            // values were encrypted. Changing any of them breaks decryption of existing values.
            config.setKeyObtentionIterations("1000");
            config.setPoolSize("1");
            // The algorithm must be one the SunJCE provider offers, or decryption fails.
            config.setProviderName("SunJCE");
            config.setSaltGeneratorClassName("org.jasypt.salt.RandomSaltGenerator");
            config.setStringOutputType("base64");
            
            // For AES algorithms, which require an IV, use RandomIvGenerator
            if (alg.contains("AES")) {
                config.setIvGenerator(new RandomIvGenerator());
                LOG.debug("Using RandomIvGenerator for algorithm: {}", alg);
            } else {
                // For algorithms that don't need IV
                config.setIvGenerator(new NoIvGenerator());
                LOG.debug("Using NoIvGenerator for algorithm: {}", alg);
            }
            
            encryptor.setConfig(config);
            return encryptor;
        });
    }
}
