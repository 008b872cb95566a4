package portal.domain.login;

/**
 * The credentials posted to the login endpoint.
 */
public record LoginRequest(String username, String password) {
}
