package portal.core.auth;

import java.util.Optional;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

import portal.core.config.Constants;
import portal.domain.login.UserAccountDetailsService;
import portal.domain.multitenancy.MultiTenancyService;
import portal.domain.useraccount.UserAccount;

/**
 * Turns the access token of an API call into the caller's session, in the tenant the token names.
 */
@Service
public class JwtAuthenticationService {

    private final JwtService jwtService;
    private final MultiTenancyService multiTenancyService;
    private final UserAccountDetailsService userAccountDetailsService;

    public JwtAuthenticationService(JwtService jwtService, MultiTenancyService multiTenancyService,
                                    UserAccountDetailsService userAccountDetailsService) {
        this.jwtService = jwtService;
        this.multiTenancyService = multiTenancyService;
        this.userAccountDetailsService = userAccountDetailsService;
    }

    /**
     * Throws a {@link io.jsonwebtoken.JwtException} for a bad or expired token and an
     * {@link org.springframework.security.core.AuthenticationException} for a token that is not an
     * access token or whose user is gone or disabled.
     */
    public Authentication authenticate(String jwt) {
        DecodedJwt decodedJwt = jwtService.decode(jwt);
        // Read before the type check so the error message can name the user.
        String username = decodedJwt.getClaims().getSubject();
        // Refresh and email-link tokens are signed with the same key, so only the type claim keeps
        // them out of API calls.
        if (!decodedJwt.isOfType(TokenType.ACCESS)) {
            throw new BadCredentialsException(String.format(Constants.ErrorMessages.INVALID_JWT_CLAIM, username));
        }
        // The user is looked up in the token's tenant.
        multiTenancyService.setTenantByTenantIdStr(Optional.ofNullable(decodedJwt.getTenantId()));
        // Must come after the tenant switch, since the lookup runs in whatever tenant is current.
        UserAccount user = userAccountDetailsService.loadEnabledUser(username);
        // The session holds the raw token, and its MFA flag is taken from the token rather than
        // from the user.
        return new JwtAuthenticatedSession(jwt, user, decodedJwt.getTenantId(), Optional.empty(), decodedJwt.requiresMfa());
    }
}
