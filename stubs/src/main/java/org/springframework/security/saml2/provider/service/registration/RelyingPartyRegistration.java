/*
 * Stand-in for org.springframework.security.saml2.provider.service.registration.
 * RelyingPartyRegistration of Spring Security's spring-security-saml2-service-provider module
 * (which needs OpenSAML 5, not served here). Only the builder steps the project calls and what the
 * SSO filter and the authentication provider read.
 */
package org.springframework.security.saml2.provider.service.registration;

/**
 * This service provider's registration with one identity provider (the asserting party).
 */
public final class RelyingPartyRegistration {

    private final String registrationId;
    private final String entityId;
    private final String assertionConsumerServiceLocation;
    private final AssertingPartyMetadata assertingPartyMetadata;

    private RelyingPartyRegistration(Builder builder) {
        this.registrationId = builder.registrationId;
        this.entityId = builder.entityId;
        this.assertionConsumerServiceLocation = builder.assertionConsumerServiceLocation;
        this.assertingPartyMetadata = builder.assertingPartyMetadata;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    /**
     * This service provider's entity id (a template such as "{baseUrl}/saml2/{registrationId}").
     */
    public String getEntityId() {
        return entityId;
    }

    public String getAssertionConsumerServiceLocation() {
        return assertionConsumerServiceLocation;
    }

    public AssertingPartyMetadata getAssertingPartyMetadata() {
        return assertingPartyMetadata;
    }

    /**
     * What the identity provider's metadata says about it.
     */
    public static final class AssertingPartyMetadata {

        private final String entityId;
        private final String singleSignOnServiceLocation;

        AssertingPartyMetadata(String entityId, String singleSignOnServiceLocation) {
            this.entityId = entityId;
            this.singleSignOnServiceLocation = singleSignOnServiceLocation;
        }

        public String getEntityId() {
            return entityId;
        }

        public String getSingleSignOnServiceLocation() {
            return singleSignOnServiceLocation;
        }
    }

    /**
     * Started by RelyingPartyRegistrations.fromMetadata with the asserting party filled in.
     */
    public static final class Builder {

        private final AssertingPartyMetadata assertingPartyMetadata;
        private String registrationId;
        private String entityId;
        private String assertionConsumerServiceLocation;

        Builder(AssertingPartyMetadata assertingPartyMetadata) {
            this.assertingPartyMetadata = assertingPartyMetadata;
        }

        public Builder registrationId(String registrationId) {
            this.registrationId = registrationId;
            return this;
        }

        public Builder entityId(String entityId) {
            this.entityId = entityId;
            return this;
        }

        public Builder assertionConsumerServiceLocation(String assertionConsumerServiceLocation) {
            this.assertionConsumerServiceLocation = assertionConsumerServiceLocation;
            return this;
        }

        public RelyingPartyRegistration build() {
            return new RelyingPartyRegistration(this);
        }
    }
}
