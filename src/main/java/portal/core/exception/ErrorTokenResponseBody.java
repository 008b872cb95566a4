package portal.core.exception;

/**
 * An error answer that carries a token the client needs for its next step.
 */
public class ErrorTokenResponseBody extends ErrorResponseBody {

    private final String token;

    public ErrorTokenResponseBody(ErrorCode errorCode, String token) {
        // Built without a message; the client reads the code and the token.
        super(errorCode);
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
