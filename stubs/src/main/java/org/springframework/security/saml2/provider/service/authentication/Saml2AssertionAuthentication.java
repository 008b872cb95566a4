/*
 * Stand-in for org.springframework.security.saml2.provider.service.authentication.
 * Saml2AssertionAuthentication of Spring Security's spring-security-saml2-service-provider module
 * (which needs OpenSAML 5, not served here).
 */
package org.springframework.security.saml2.provider.service.authentication;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * A successful SAML sign-in: the principal named by the assertion's NameID, and the assertion's
 * attributes as credentials.
 */
public class Saml2AssertionAuthentication extends AbstractAuthenticationToken {

    private static final long serialVersionUID = 1L;

    private final Object principal;
    private final Saml2ResponseAssertionAccessor assertion;

    public Saml2AssertionAuthentication(Object principal, Saml2ResponseAssertionAccessor assertion,
                                        Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.principal = principal;
        this.assertion = assertion;
        setAuthenticated(true);
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }

    @Override
    public Saml2ResponseAssertionAccessor getCredentials() {
        return assertion;
    }
}
