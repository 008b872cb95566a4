/*
 * Stand-in for org.springframework.security.saml2.core.Saml2Error of Spring Security's
 * spring-security-saml2-service-provider module (which needs OpenSAML 5, not served here).
 */
package org.springframework.security.saml2.core;

import java.io.Serializable;

/**
 * One SAML validation error: a code (such as "invalid_in_response_to") and a description.
 */
public class Saml2Error implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String errorCode;
    private final String description;

    /**
     * Unlike Spring Security, a null or empty error code is not rejected here.
     */
    public Saml2Error(String errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "[" + errorCode + "] " + description;
    }
}
