package portal.domain.login;

import io.jsonwebtoken.ExpiredJwtException;

import java.time.Instant;
import java.util.Optional;

import org.springframework.http.ResponseCookie;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Service;

import portal.core.auth.DecodedJwt;
import portal.core.auth.JwtService;
import portal.core.auth.TokenType;
import portal.core.config.Constants;
import portal.domain.multitenancy.MultiTenancyService;
import portal.domain.useraccount.UserAccount;

/**
 * Starts the session of a signed-in user (by password or SAML), and extends it on refresh: each
 * time a new access token and a new refresh cookie, both valid for the idle timeout and never past
 * the session's absolute expiry.
 */
@Service
public class LoginSuccessHandler {

    private final JwtService jwtService;
    private final MultiTenancyService multiTenancyService;
    private final UserAccountDetailsService userAccountDetailsService;

    public LoginSuccessHandler(JwtService jwtService, MultiTenancyService multiTenancyService,
                               UserAccountDetailsService userAccountDetailsService) {
        this.jwtService = jwtService;
        this.multiTenancyService = multiTenancyService;
        this.userAccountDetailsService = userAccountDetailsService;
    }

    public LoginResponse login(UserAccount user) {
        // A password or SAML sign-in starts a new absolute expiry. refresh carries the old one
        // over, so refreshing never lengthens a session past it.
        return startOrExtend(user, jwtService.newAbsoluteExpiration());
    }

    /**
     * Throws an {@link org.springframework.security.core.AuthenticationException} or a
     * {@link io.jsonwebtoken.JwtException} when the refresh token is bad, expired or its user is
     * gone or disabled.
     */
    public LoginResponse refresh(String refreshToken) {
        DecodedJwt decodedJwt;
        try {
            decodedJwt = jwtService.decode(refreshToken);
        } catch (ExpiredJwtException e) {
            // The claims of an expired token can still be read. If the absolute expiry has also
            // passed, the session reached its maximum length; otherwise it was idle too long. Each
            // case has its own message.
            boolean pastAbsoluteExpiration = !Instant.now().isBefore(new DecodedJwt(e.getClaims()).getAbsoluteExpiration());
            throw new BadCredentialsException(pastAbsoluteExpiration
                    ? Constants.ErrorMessages.MAX_TIMEOUT : Constants.ErrorMessages.IDLE_TIMEOUT, e);
        }
        String username = decodedJwt.getClaims().getSubject();
        // Only refresh tokens pass; an access token presented as the refresh cookie is rejected.
        if (!decodedJwt.isOfType(TokenType.REFRESH)) {
            throw new BadCredentialsException(String.format(Constants.ErrorMessages.INVALID_JWT_CLAIM, username));
        }
        // The tenant comes from the token, so the user is reloaded from the tenant it signed in
        // to.
        multiTenancyService.setTenantByTenantIdStr(Optional.ofNullable(decodedJwt.getTenantId()));
        // Reloading rejects users deleted or disabled since the token was issued.
        UserAccount user = userAccountDetailsService.loadEnabledUser(username);
        return startOrExtend(user, decodedJwt.getAbsoluteExpiration());
    }

    private LoginResponse startOrExtend(UserAccount user, Instant absoluteExpiration) {
        String refreshToken = jwtService.tokenFor(user, TokenType.REFRESH, absoluteExpiration);
        // Sent back only to the refresh endpoint, never readable by scripts.
        String refreshCookie = ResponseCookie.from(Constants.Security.REFRESH_COOKIE_NAME, refreshToken)
                .path(Constants.Security.TOKEN_REFRESH_ENDPOINT)
                .httpOnly(true)
                .secure(true)
                .sameSite("Strict")
                .build()
                .toString();
        // The access token gets the same absolute expiry as the refresh token.
        return new LoginResponse(jwtService.tokenFor(user, TokenType.ACCESS, absoluteExpiration), Optional.of(refreshCookie));
    }
}
