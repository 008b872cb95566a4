/*
 * Stand-in for OpenSAML 5's org.opensaml.saml.saml2.core.Assertion (not served here), as far as
 * SamlConfig's assertion elements decrypter reads it.
 */
package org.opensaml.saml.saml2.core;

/**
 * A SAML 2.0 assertion.
 */
public interface Assertion {

    /**
     * Null when the assertion has no Subject element.
     */
    Subject getSubject();
}
