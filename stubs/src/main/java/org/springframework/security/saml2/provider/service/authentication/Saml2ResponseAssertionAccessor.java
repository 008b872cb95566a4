/*
 * Stand-in for org.springframework.security.saml2.provider.service.authentication.
 * Saml2ResponseAssertionAccessor of Spring Security's spring-security-saml2-service-provider module
 * (which needs OpenSAML 5, not served here): the attribute reads the project makes.
 */
package org.springframework.security.saml2.provider.service.authentication;

import java.util.List;

/**
 * Reads the attributes of the assertion of a SAML response.
 */
public interface Saml2ResponseAssertionAccessor {

    /**
     * The first value of the named attribute, or null when the attribute is absent.
     */
    <A> A getFirstAttribute(String name);

    /**
     * The values of the named attribute, or null when the attribute is absent.
     */
    <A> List<A> getAttribute(String name);
}
