/*
 * Runs once per request and reads the authorization header. When a token is extracted and the
 * request is not on the exclusion list, it asks JwtAuthenticationService to authenticate the token
 * and stores the result in the security context before passing the request on. On failure it
 * writes an empty 401 JSON response, closes the output and rethrows. Requests without a token, or
 * on an excluded path, continue without this filter setting any authentication.
 */
package portal.core.auth;

import static org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher.pathPattern;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

import portal.core.config.Constants;

public class JwtAuthenticationFilter extends OncePerRequestFilter {

    /**
     * Patterns given without a method match any HTTP method, so both GET and POST to
     * /api/users/me/reset-password/abc are excluded, while unlock is excluded only for PUT. A
     * token sent to any of these paths is ignored rather than validated.
     */
    private final static OrRequestMatcher EXCLUDE_REQUEST_MATCHER = new OrRequestMatcher(pathPattern(HttpMethod.POST, "/api/auth/login"),
            pathPattern(HttpMethod.POST, "/api/auth/login/options"),
            pathPattern(HttpMethod.POST, "/api/auth/refresh"),
            pathPattern(HttpMethod.GET, "/api/system-settings/ui-config"),
            pathPattern(HttpMethod.PUT, "/api/email-subscription"),
            pathPattern("/api/users/me/invalid-password/**"),
            pathPattern("/api/users/me/forgotten-password"),
            pathPattern("/api/users/me/reset-password/**"),
            pathPattern("/api/users/me/create-password/**"),
            pathPattern(HttpMethod.PUT, "/api/users/me/unlock/**"));
    private final JwtAuthenticationService jwtAuthenticationService;
    private final JwtHeaderTokenExtractor tokenExtractor;

    public JwtAuthenticationFilter(JwtAuthenticationService jwtAuthenticationService, JwtHeaderTokenExtractor tokenExtractor) {
        this.jwtAuthenticationService = jwtAuthenticationService;
        this.tokenExtractor = tokenExtractor;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request,
                                    HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {

        String authorizationHeader = request.getHeader(Constants.Security.AUTH_HEADER_NAME);
        Optional<String> jwtStr = tokenExtractor.extract(authorizationHeader);

        // An empty Optional skips authentication, and path matching is then not evaluated.
        if (jwtStr.isPresent() && !isNonJWTAuthenticatedRequest(request)) {
            try {
                SecurityContextHolder.getContext().setAuthentication(jwtAuthenticationService.authenticate(jwtStr.get()));
            } catch (Exception authException) {
                response.setContentType("application/json");
                // Status and content type are set before the stream is closed, because closing
                // commits the response and later header changes would be lost.
                response.setStatus(HttpStatus.UNAUTHORIZED.value());
                response.getOutputStream().close();
                // Rethrowing skips chain.doFilter, so downstream filters and the controller never
                // run for a rejected token.
                throw authException;
            }
        }

        chain.doFilter(request, response);
    }

    boolean isNonJWTAuthenticatedRequest(HttpServletRequest request) {
        return EXCLUDE_REQUEST_MATCHER.matches(request);
    }
}
