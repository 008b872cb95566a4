/*
 * Stand-in for org.springframework.security.saml2.provider.service.authentication.
 * Saml2AuthenticationException of Spring Security's spring-security-saml2-service-provider module
 * (which needs OpenSAML 5, not served here).
 */
package org.springframework.security.saml2.provider.service.authentication;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.saml2.core.Saml2Error;

/**
 * A refused SAML sign-in, with the SAML error that refused it.
 */
public class Saml2AuthenticationException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    private final Saml2Error error;

    public Saml2AuthenticationException(Saml2Error error) {
        super(error.toString());
        this.error = error;
    }

    public Saml2Error getSaml2Error() {
        return error;
    }
}
