/*
 * Stand-in for org.springframework.security.saml2.Saml2Exception of Spring Security's
 * spring-security-saml2-service-provider module (which needs OpenSAML 5, not served here).
 * Only what the project uses: thrown by RelyingPartyRegistrations.fromMetadata.
 */
package org.springframework.security.saml2;

/**
 * Unchecked error of the SAML support: unreadable or unsuitable SAML XML.
 */
public class Saml2Exception extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike Spring Security's Saml2Exception, there is no constructor taking only a cause.
     */
    public Saml2Exception(String message) {
        super(message);
    }

    public Saml2Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
