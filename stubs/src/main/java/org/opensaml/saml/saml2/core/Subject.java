/*
 * Stand-in for OpenSAML 5's org.opensaml.saml.saml2.core.Subject (not served here), as far as
 * SamlConfig's assertion elements decrypter reads it.
 */
package org.opensaml.saml.saml2.core;

import java.util.List;

/**
 * The Subject element of an assertion.
 */
public interface Subject {

    /**
     * OpenSAML's Subject also gives the NameID and BaseID. This one gives only the confirmations.
     */
    List<SubjectConfirmation> getSubjectConfirmations();
}
