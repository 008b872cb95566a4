package portal.core.exception;

/**
 * A token that is expired, invalid or unknown; answered with 400 and the code.
 */
public class InvalidTokenException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public InvalidTokenException(ErrorCode errorCode, String message) {
        super(message);
        // The code is kept apart from the message so the answer can carry it.
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
