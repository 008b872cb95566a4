/*
 * Stores SAML identity providers and hands each one out as an HMAC-signed JWT whose subject is the
 * provider id and which carries the current tenant, with its dots swapped out. The token lookup
 * reverses the swap, verifies the signature, switches to the token's tenant and loads the
 * provider. New providers need a name that is unique ignoring case and metadata that parses.
 */
package portal.domain.saml;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.saml2.Saml2Exception;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrations;
import org.springframework.stereotype.Service;

import portal.core.auth.DecodedJwt;
import portal.core.config.Constants;
import portal.core.exception.DuplicatedEntityException;
import portal.core.exception.ErrorCode;
import portal.domain.BaseCrudService;
import portal.domain.UserActionLogger;
import portal.domain.multitenancy.MultiTenancyService;
import portal.domain.multitenancy.TenantIdentifierResolver;

@Service
public class SamlProviderService extends BaseCrudService<SamlProvider, SamlProviderRequest, SamlProviderRepository> {

    private static final Logger LOG = LoggerFactory.getLogger(SamlProviderService.class);

    private static final String TOKEN_SEPARATOR_REPLACEMENT = "9xq";
    private static final String TOKEN_SEPARATOR = ".";
    // Stands for the separator in a token that already holds the replacement; no token holds it.
    private static final String TOKEN_SEPARATOR_ESCAPE = "~";

    @Autowired
    private UserActionLogger<SamlProvider> logger;
    @Autowired
    private TenantIdentifierResolver tenantIdentifierResolver;
    @Autowired
    private MultiTenancyService multiTenancyService;

    private final SecretKey secretKey;

    @Autowired
    SamlProviderService(@Value("${portal.security.authentication.saml.secret:#{null}}") final String secret) {
        // The configured secret is Base64 text decoded into an HMAC-SHA key, and hmacShaKeyFor
        // rejects keys shorter than 256 bits. With no property set, the key is null.
        this.secretKey = secret != null ? Keys.hmacShaKeyFor(Decoders.BASE64.decode(secret)) : null;
    }

    public List<SamlProvider> loadAll() {
        final List<SamlProvider> providers = repository.findAll();
        providers.forEach(provider -> provider.setToken(obfuscatedProvider(provider)));
        return providers;
    }

    public SamlProvider create(final SamlProviderRequest request) {
        // Duplicate names are caught ignoring case, so an existing "Corp" blocks "CORP".
        if (repository.findOneByNameIgnoreCase(request.getName()).isPresent()) {
            throw new DuplicatedEntityException(ErrorCode.DUPLICATED_SAML_PROVIDER,
                    String.format(Constants.ErrorMessages.DUPLICATED_ENTITY, "SAML provider", request.getName()));
        }

        try (final InputStream source = new ByteArrayInputStream(request.getMetadata().getBytes())) {
            // The parsed registration is discarded, since the call only proves the metadata is
            // valid; a parse or stream failure becomes IllegalArgumentException.
            RelyingPartyRegistrations.fromMetadata(source);
        } catch (Saml2Exception | IOException ex) {
            throw new IllegalArgumentException(Constants.ErrorMessages.SAML_INVALID_IDP_METADATA, ex);
        }

        final SamlProvider saved = repository.save(new SamlProvider(request));
        logger.logEntityCreated(LOG, saved);
        // The token needs the id as its subject, so it can only be built after save has assigned
        // one.
        saved.setToken(obfuscatedProvider(saved));
        return saved;
    }

    @Override
    protected void updateFields(final SamlProvider existing, final SamlProviderRequest updated) {
        // Only the enabled flag is copied from the request; the name and metadata of an existing
        // provider stay as created.
        existing.setEnabled(updated.isEnabled());
    }

    public List<String> samlProviders() {
        // Unlike loadAll, only enabled providers are listed, and only their tokens are returned,
        // not the entities.
        final List<SamlProvider> providers = repository.findAllByEnabledTrue();
        return providers.stream().map(this::obfuscatedProvider).collect(Collectors.toList());
    }

    private String obfuscatedProvider(final SamlProvider provider) {
        final JwtBuilder jwtBuilder = Jwts.builder()
                .subject(provider.getId().toString())
                .claim(Constants.Security.JWT_ORG_ID, tenantIdentifierResolver.resolveCurrentTenantIdentifier())
                .signWith(secretKey);
        final String token = jwtBuilder.compact();
        // With no replacement text in the signed token, every dot becomes that text. If the text
        // already occurs, every dot becomes the escape instead, which the lookup uses to tell the
        // two forms apart.
        return token.replace(TOKEN_SEPARATOR,
                token.contains(TOKEN_SEPARATOR_REPLACEMENT) ? TOKEN_SEPARATOR_ESCAPE : TOKEN_SEPARATOR_REPLACEMENT);
    }

    public Optional<SamlProvider> findByObfuscatedToken(final String token) {
        try {
            // A tilde marks the escaped form, so only tildes turn back into dots; otherwise each
            // replacement text does. The signature is then checked on the restored token.
            final DecodedJwt decodedJwt = new DecodedJwt(Jwts.parser()
                    .verifyWith(secretKey)
                    .build()
                    .parseSignedClaims(token.contains(TOKEN_SEPARATOR_ESCAPE) ? token.replace(TOKEN_SEPARATOR_ESCAPE, TOKEN_SEPARATOR)
                            : token.replace(TOKEN_SEPARATOR_REPLACEMENT, TOKEN_SEPARATOR))
                    .getPayload());
            // The tenant from the token is set before findById; a token that fails verification
            // throws before any tenant change.
            multiTenancyService.setTenantByTenantIdStr(Optional.of(decodedJwt.getTenantId()));
            return repository.findById(Integer.valueOf(decodedJwt.getClaims().getSubject()));
        } catch (JwtException jwtException) {
            // Rejected tokens log at info, while any other failure, such as a subject that is not
            // an integer, logs a warning; both end in an empty result.
            LOG.info("Unable to parse provided obfuscated SAML token: {}", jwtException.toString());
        } catch (Exception ex) {
            LOG.warn("Unable to parse provided obfuscated SAML token", ex);
        }
        return Optional.empty();
    }
}
