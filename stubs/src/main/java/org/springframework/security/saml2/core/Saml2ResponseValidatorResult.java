/*
 * Stand-in for org.springframework.security.saml2.core.Saml2ResponseValidatorResult of Spring
 * Security's spring-security-saml2-service-provider module (which needs OpenSAML 5, not served here).
 */
package org.springframework.security.saml2.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of validating a SAML response: the errors found, none on success.
 */
public final class Saml2ResponseValidatorResult {

    private final List<Saml2Error> errors = new ArrayList<>();

    private Saml2ResponseValidatorResult() {
    }

    /**
     * A result without errors.
     */
    public static Saml2ResponseValidatorResult success() {
        return new Saml2ResponseValidatorResult();
    }

    /**
     * Only the collection form. Spring Security also has failure(Saml2Error...) and concat of a
     * whole result.
     */
    public static Saml2ResponseValidatorResult failure(Collection<Saml2Error> errors) {
        Saml2ResponseValidatorResult result = new Saml2ResponseValidatorResult();
        result.errors.addAll(errors);
        return result;
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public Collection<Saml2Error> getErrors() {
        return Collections.unmodifiableList(errors);
    }

    /**
     * A new result with this result's errors and the given one; this result stays as it is.
     */
    public Saml2ResponseValidatorResult concat(Saml2Error error) {
        Saml2ResponseValidatorResult result = failure(errors);
        result.errors.add(error);
        return result;
    }
}
