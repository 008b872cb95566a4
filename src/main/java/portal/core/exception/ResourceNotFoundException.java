/*
 * Unchecked exception carrying only a message, for a record that is not there.
 */
package portal.core.exception;

/**
 * Answered with 404.
 */
public class ResourceNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ResourceNotFoundException(String message) {
        super(message);
    }
}
