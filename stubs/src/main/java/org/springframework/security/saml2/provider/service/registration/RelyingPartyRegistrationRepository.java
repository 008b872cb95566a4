/*
 * Stand-in for org.springframework.security.saml2.provider.service.registration.
 * RelyingPartyRegistrationRepository of Spring Security's spring-security-saml2-service-provider
 * module (which needs OpenSAML 5, not served here).
 */
package org.springframework.security.saml2.provider.service.registration;

/**
 * Finds the relying party registration that a registration id names.
 */
public interface RelyingPartyRegistrationRepository {

    /**
     * Null when no registration has this id.
     */
    RelyingPartyRegistration findByRegistrationId(String registrationId);
}
