package portal.core.exception;

/**
 * An entity with the same name exists already; answered with 400 and the body.
 */
public class DuplicatedEntityException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorResponseBody body;

    public DuplicatedEntityException(ErrorCode errorCode, String message) {
        super(message);
        // The message is both the exception text and the body's message.
        this.body = new ErrorResponseBody(errorCode, message);
    }

    public ErrorResponseBody getBody() {
        return body;
    }
}
