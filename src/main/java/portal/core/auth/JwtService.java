package portal.core.auth;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import portal.core.config.Constants;
import portal.domain.multitenancy.TenantIdentifierResolver;
import portal.domain.systemsetting.SystemSettingCode;
import portal.domain.systemsetting.SystemSettingService;
import portal.domain.useraccount.UserAccount;

/**
 * Signs and reads the portal's tokens. The secret is the base64 property
 * {@code portal.security.jwt.secret}; lifetimes are the TOKEN_IDLE_TIMEOUT_PERIOD and
 * TOKEN_ABS_TIMEOUT_PERIOD system settings, in minutes.
 */
@Service
public class JwtService {

    /**
     * Replaces the dots of a token put in a link; not a base64url character, so the replacement
     * can be undone without ambiguity.
     */
    private static final String OBFUSCATED_SEPARATOR = "~";
    /**
     * A plain dot is fine here because String.replace matches it literally, not as a regex.
     */
    private static final String TOKEN_SEPARATOR = ".";

    private final SecretKey secretKey;
    private final SystemSettingService systemSettingService;
    private final TenantIdentifierResolver tenantIdentifierResolver;

    public JwtService(@Value("${portal.security.jwt.secret}") String secret,
                      SystemSettingService systemSettingService,
                      TenantIdentifierResolver tenantIdentifierResolver) {
        // Keys.hmacShaKeyFor refuses keys shorter than 256 bits, so a short secret stops startup.
        this.secretKey = Keys.hmacShaKeyFor(Decoders.BASE64.decode(secret));
        this.systemSettingService = systemSettingService;
        this.tenantIdentifierResolver = tenantIdentifierResolver;
    }

    /**
     * The absolute expiry of a session that starts now.
     */
    public Instant newAbsoluteExpiration() {
        // Example: a 480-minute setting gives a session that ends eight hours from now.
        return Instant.now().plus(timeout(SystemSettingCode.TOKEN_ABS_TIMEOUT_PERIOD));
    }

    /**
     * A token of the given type for the user in the current tenant. It expires after the idle
     * timeout, but never after the session's absolute expiry.
     */
    public String tokenFor(UserAccount user, TokenType tokenType, Instant absoluteExpiration) {
        Instant now = Instant.now();
        Instant idleExpiration = now.plus(timeout(SystemSettingCode.TOKEN_IDLE_TIMEOUT_PERIOD));
        // Example: with a 30-minute idle timeout and the session ending in 10 minutes, the token
        // expires in 10 minutes.
        Instant expiration = idleExpiration.isBefore(absoluteExpiration) ? idleExpiration : absoluteExpiration;
        // Every token made here carries requires-MFA false and the session's absolute expiry, so
        // refreshing can copy it forward.
        return Jwts.builder()
                .subject(user.getUsername())
                .claim(Constants.Security.JWT_ORG_ID, tenantIdentifierResolver.resolveCurrentTenantIdentifier())
                .claim(Constants.Security.TOKEN_TYPE, tokenType.name())
                .claim(Constants.Security.JWT_REQUIRES_MFA, false)
                .claim(Constants.Security.JWT_ABSOLUTE_EXPIRATION, absoluteExpiration.getEpochSecond())
                .issuedAt(Date.from(now))
                .expiration(Date.from(expiration))
                .signWith(secretKey)
                .compact();
    }

    /**
     * Verifies the signature and expiry of a token; a bad one throws a {@link io.jsonwebtoken.JwtException}.
     */
    public DecodedJwt decode(String token) {
        // Checks only signature and expiry; the type and tenant claims are for the caller to
        // check.
        return new DecodedJwt(Jwts.parser()
                .verifyWith(secretKey)
                .build()
                .parseSignedClaims(token)
                .getPayload());
    }

    /**
     * A token naming the user, without expiry, for a link in an email, with its dots replaced by
     * {@link #OBFUSCATED_SEPARATOR}.
     */
    public String obfuscatedTokenFor(UserAccount subscriber, TokenType tokenType) {
        // No expiration is set, so the token is accepted until the secret changes. Callers must
        // turn "~" back into dots before decode.
        return Jwts.builder()
                .subject(subscriber.getUsername())
                .claim(Constants.Security.JWT_ORG_ID, tenantIdentifierResolver.resolveCurrentTenantIdentifier())
                .claim(Constants.Security.TOKEN_TYPE, tokenType.name())
                .signWith(secretKey)
                .compact()
                .replace(TOKEN_SEPARATOR, OBFUSCATED_SEPARATOR);
    }

    private Duration timeout(SystemSettingCode code) {
        // The setting is in minutes, e.g. "30" gives 30 minutes; a non-numeric value throws
        // NumberFormatException.
        return Duration.ofMinutes(systemSettingService.getValue(code)
                .map(Long::parseLong)
                .orElseThrow(() -> new IllegalStateException("System setting " + code + " is missing")));
    }
}
