/*
 * Stand-in for OpenSAML 5's org.opensaml.saml.saml2.core.SubjectConfirmationData (not served here):
 * the InResponseTo attribute that SamlConfig clears and the authentication provider checks.
 */
package org.opensaml.saml.saml2.core;

/**
 * A SubjectConfirmationData element of a SubjectConfirmation.
 */
public interface SubjectConfirmationData {

    /**
     * Only InResponseTo is offered. OpenSAML's also has NotOnOrAfter, Recipient and Address.
     */
    String getInResponseTo();

    void setInResponseTo(String inResponseTo);
}
