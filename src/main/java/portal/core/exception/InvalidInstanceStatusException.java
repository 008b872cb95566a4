package portal.core.exception;

/**
 * The instance's status does not allow the operation; answered with 403.
 */
public class InvalidInstanceStatusException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidInstanceStatusException(String message) {
        // Carries only a message; no error code goes with it.
        super(message);
    }
}
