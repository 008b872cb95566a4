package portal.core.auth;

import io.jsonwebtoken.Claims;

import java.time.Instant;

import portal.core.config.Constants;

/**
 * The verified claims of a token, with readers for the claims the portal adds.
 */
public class DecodedJwt {

    private final Claims claims;

    public DecodedJwt(Claims claims) {
        this.claims = claims;
    }

    public Claims getClaims() {
        return claims;
    }

    /**
     * The tenant (organization) the token was issued in.
     */
    public String getTenantId() {
        return claims.get(Constants.Security.JWT_ORG_ID, String.class);
    }

    public boolean isOfType(TokenType tokenType) {
        // A token without the type claim matches no type and is refused.
        return tokenType.name().equals(claims.get(Constants.Security.TOKEN_TYPE, String.class));
    }

    /**
     * The end of the session the token belongs to; refreshing never moves it.
     */
    public Instant getAbsoluteExpiration() {
        return Instant.ofEpochSecond(claims.get(Constants.Security.JWT_ABSOLUTE_EXPIRATION, Long.class));
    }

    public boolean requiresMfa() {
        // An absent claim reads as false, so such tokens need no MFA.
        return Boolean.TRUE.equals(claims.get(Constants.Security.JWT_REQUIRES_MFA, Boolean.class));
    }
}
