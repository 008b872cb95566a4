/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package portal.domain.team;

public class TeamMismatchException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TeamMismatchException(String message) {
        super(message);
    }
}
