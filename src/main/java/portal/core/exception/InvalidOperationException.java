package portal.core.exception;

/**
 * An operation that cannot be done in the current state; answered with 400 and the body.
 */
public class InvalidOperationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorResponseBody body;

    public InvalidOperationException(ErrorCode errorCode, String message) {
        super(message);
        // The message is both the exception text and the body's message.
        this.body = new ErrorResponseBody(errorCode, message);
    }

    public ErrorResponseBody getBody() {
        return body;
    }
}
