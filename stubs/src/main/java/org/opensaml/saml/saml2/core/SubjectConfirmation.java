/*
 * Stand-in for OpenSAML 5's org.opensaml.saml.saml2.core.SubjectConfirmation (not served here), as
 * far as SamlConfig's assertion elements decrypter reads it.
 */
package org.opensaml.saml.saml2.core;

/**
 * A SubjectConfirmation element of a Subject.
 */
public interface SubjectConfirmation {

    /**
     * Null when the element has no SubjectConfirmationData.
     */
    SubjectConfirmationData getSubjectConfirmationData();
}
