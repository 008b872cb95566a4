package portal.core.auth;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Reads the token from an {@code Authorization: Bearer <token>} header value.
 */
@Component
public class JwtHeaderTokenExtractor {

    private static final String BEARER_PREFIX = "Bearer ";

    /**
     * Empty when the header is missing, uses another scheme or carries no token.
     */
    public Optional<String> extract(String authorizationHeader) {
        // The scheme is matched ignoring case, so "bearer abc" is accepted too.
        if (authorizationHeader == null
                || !authorizationHeader.regionMatches(true, 0, BEARER_PREFIX, 0, BEARER_PREFIX.length())) {
            return Optional.empty();
        }
        // Trimming drops extra spaces around the token; "Bearer   " yields empty.
        String token = authorizationHeader.substring(BEARER_PREFIX.length()).trim();
        return token.isEmpty() ? Optional.empty() : Optional.of(token);
    }
}
