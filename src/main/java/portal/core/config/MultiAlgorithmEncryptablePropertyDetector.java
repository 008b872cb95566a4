package portal.core.config;

import com.ulisesbocchio.jasyptspringboot.EncryptablePropertyDetector;

/**
 * Custom EncryptablePropertyDetector that recognizes encrypted properties
 * in both the legacy ENC(...) format and the new ENC_<ALG>(...) format.
 */
public class MultiAlgorithmEncryptablePropertyDetector implements EncryptablePropertyDetector {

    @Override
    public boolean isEncrypted(final String property) {
        if (property == null || property.isEmpty()) {
            return false;
        }
        // This check is looser than decrypt's patterns. "ENC_aes(x)" counts as encrypted here but
        // then fails in decrypt, because algorithm names there allow only A-Z, 0-9 and _.
        return      (property.startsWith("ENC(") && property.endsWith(")"))
                || (property.startsWith("ENC_") && property.contains("(") && property.endsWith(")"));
    }

    /**
     * The full wrapper is returned because decrypt needs the prefix to choose the algorithm.
     */
    @Override
    public String unwrapEncryptedValue(final String property) {
        // The unwrapping is handled by the MultiAlgorithmStringEncryptor
        return property;
    }
}
