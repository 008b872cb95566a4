/*
 * Stand-in for org.springframework.security.saml2.provider.service.web.authentication.
 * Saml2WebSsoAuthenticationFilter of Spring Security's spring-security-saml2-service-provider module
 * (which needs OpenSAML 5, not served here). Handles the HTTP-POST binding only.
 */
package org.springframework.security.saml2.provider.service.web.authentication;

import static org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher.pathPattern;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.http.HttpMethod;
import org.springframework.security.core.Authentication;
import org.springframework.security.saml2.core.Saml2Error;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticationException;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticationToken;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;

/**
 * Takes a SAML response posted to the assertion consumer path (a pattern with
 * "{registrationId}"): finds the registration the path names, decodes the base64 "SAMLResponse"
 * form field and hands both to the authentication manager.
 */
public class Saml2WebSsoAuthenticationFilter extends AbstractAuthenticationProcessingFilter {

    private final RelyingPartyRegistrationRepository relyingPartyRegistrationRepository;
    private final PathPatternRequestMatcher requestMatcher;

    public Saml2WebSsoAuthenticationFilter(RelyingPartyRegistrationRepository relyingPartyRegistrationRepository,
                                           String filterProcessesUrl) {
        this(relyingPartyRegistrationRepository, pathPattern(HttpMethod.POST, filterProcessesUrl));
    }

    private Saml2WebSsoAuthenticationFilter(RelyingPartyRegistrationRepository relyingPartyRegistrationRepository,
                                            PathPatternRequestMatcher requestMatcher) {
        super(requestMatcher);
        this.relyingPartyRegistrationRepository = relyingPartyRegistrationRepository;
        this.requestMatcher = requestMatcher;
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) {
        String registrationId = requestMatcher.matcher(request).getVariables().get("registrationId");
        RelyingPartyRegistration registration = relyingPartyRegistrationRepository.findByRegistrationId(registrationId);
        if (registration == null) {
            throw failure("relying_party_registration_not_found", "No relying party registration found");
        }
        String samlResponse = request.getParameter("SAMLResponse");
        if (samlResponse == null) {
            throw failure("invalid_response", "No SAMLResponse in the request");
        }
        String xml;
        try {
            xml = new String(Base64.getMimeDecoder().decode(samlResponse), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            throw failure("invalid_response", "SAMLResponse is not base64: " + ex.getMessage());
        }
        return getAuthenticationManager().authenticate(new Saml2AuthenticationToken(registration, xml));
    }

    private static Saml2AuthenticationException failure(String code, String description) {
        return new Saml2AuthenticationException(new Saml2Error(code, description));
    }
}
