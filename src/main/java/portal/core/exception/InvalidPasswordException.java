package portal.core.exception;

/**
 * The password must be changed; the token lets the client do that.
 */
public class InvalidPasswordException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String token;

    public InvalidPasswordException(String message, String token) {
        super(message);
        // Kept apart from the message so it can be handed to the client.
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
