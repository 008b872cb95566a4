/*
 * Stand-in for org.springframework.security.saml2.core.Saml2ResponseValidatorResult of Spring
 * Security's spring-security-saml2-service-provider module (which needs OpenSAML 5, not served here).
 * Unlike the library's immutable result, concat adds the error to this result and returns it, so
 * SamlConfig's call that ignores the return value still keeps the error.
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
     * A new result without errors; each call gives its own instance, since concat changes it.
     */
    public static Saml2ResponseValidatorResult success() {
        return new Saml2ResponseValidatorResult();
    }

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
     * Adds the error to this result and returns this result.
     */
    public Saml2ResponseValidatorResult concat(Saml2Error error) {
        errors.add(error);
        return this;
    }
}
