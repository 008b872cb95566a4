/*
 * Turns a SAML registration id into a relying-party registration, built on each call from the
 * stored provider's IdP metadata. When the token matches no provider, or a disabled one, it
 * returns null, which the SAML filters treat as an unknown registration.
 */
package portal.core.saml;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrations;
import org.springframework.stereotype.Component;

import portal.core.config.Constants;
import portal.domain.saml.SamlProvider;
import portal.domain.saml.SamlProviderService;

/**
 * The registration behind "/saml2/sso/{registrationId}": the enabled SAML provider whose obfuscated
 * token is the registration id, built from its IdP metadata.
 */
@Component
public class SamlRelyingPartyRegistrationRepository implements RelyingPartyRegistrationRepository {

  private final SamlProviderService samlProviderService;

  public SamlRelyingPartyRegistrationRepository(SamlProviderService samlProviderService) {
    this.samlProviderService = samlProviderService;
  }

  @Override
  public RelyingPartyRegistration findByRegistrationId(String registrationId) {
    // The registration id is the token itself, so the SSO path leads back to this same provider.
    // The entity id and the assertion consumer location are the same constants for every provider.
    // The metadata is read as UTF-8 bytes.
    return samlProviderService
        .findByObfuscatedToken(registrationId)
        .filter(SamlProvider::isEnabled)
        .map(
            provider ->
                RelyingPartyRegistrations.fromMetadata(
                        new ByteArrayInputStream(provider.getMetadata().getBytes(StandardCharsets.UTF_8)))
                    .registrationId(registrationId)
                    .entityId(Constants.Security.Saml.ENTITY_PATTERN)
                    .assertionConsumerServiceLocation(Constants.Security.Saml.SSO_URL)
                    .build())
        .orElse(null);
  }
}
