/*
 * Stand-in for org.springframework.security.saml2.provider.service.authentication.
 * Saml2AuthenticationToken of Spring Security's spring-security-saml2-service-provider module
 * (which needs OpenSAML 5, not served here): what the SSO filter hands to the authentication manager.
 */
package org.springframework.security.saml2.provider.service.authentication;

import java.util.Collections;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;

/**
 * A posted SAML response (decoded XML) not yet authenticated, with the registration it was posted to.
 */
public class Saml2AuthenticationToken extends AbstractAuthenticationToken {

    private static final long serialVersionUID = 1L;

    private final transient RelyingPartyRegistration relyingPartyRegistration;
    private final String saml2Response;

    public Saml2AuthenticationToken(RelyingPartyRegistration relyingPartyRegistration, String saml2Response) {
        super(Collections.emptyList());
        this.relyingPartyRegistration = relyingPartyRegistration;
        this.saml2Response = saml2Response;
    }

    public RelyingPartyRegistration getRelyingPartyRegistration() {
        return relyingPartyRegistration;
    }

    public String getSaml2Response() {
        return saml2Response;
    }

    @Override
    public Object getCredentials() {
        return saml2Response;
    }

    @Override
    public Object getPrincipal() {
        return null;
    }
}
