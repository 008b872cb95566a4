package portal.core.exception;

import org.springframework.security.core.AuthenticationException;

/**
 * The account exists but cannot sign in this way.
 */
public class InvalidAccountException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    public InvalidAccountException(String message) {
        // An AuthenticationException, so Spring Security handles it as a failed sign-in.
        super(message);
    }
}
