/*
 * Defines the SAML login beans. A success handler is assembled from the system settings, a
 * user-mode handler and the shared login handler. A failure handler redirects each listed
 * exception type to its own error page. An OpenSAML 5 provider is set up to tolerate a mismatched
 * or absent InResponseTo, while every other default response and assertion check is kept.
 */
package portal.core.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.saml2.core.Saml2Error;
import org.springframework.security.saml2.core.Saml2ResponseValidatorResult;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml5AuthenticationProvider;

import portal.core.exception.InvalidAccountException;
import portal.core.saml.SamlAuthenticationFailureHandler;
import portal.core.saml.SamlAuthenticationSuccessHandler;
import portal.core.saml.SamlAuthenticationSuccessUserHandler;
import portal.domain.login.LoginSuccessHandler;
import portal.domain.systemsetting.SystemSettingService;

@Configuration
public class SamlConfig {

    /**
     * Only passes the three collaborators through.
     */
    @Bean
    public SamlAuthenticationSuccessHandler samlAuthSuccessHandler(SystemSettingService systemSettingService,
                                                                   SamlAuthenticationSuccessUserHandler samlAuthenticationSuccessUserModeHandler,
                                                                   LoginSuccessHandler loginSuccessHandler) {
        return new SamlAuthenticationSuccessHandler(systemSettingService, samlAuthenticationSuccessUserModeHandler, loginSuccessHandler);
    }

    @Bean
    public SamlAuthenticationFailureHandler samlAuthFailureHandler() {
        // The keys are canonical class names, so the mapping is matched by exception type name and
        // not by the instance.
        Map<String, String> mappings = new HashMap<>();
        mappings.put(DisabledException.class.getCanonicalName(), "/error/saml/user-disabled");
        mappings.put(UsernameNotFoundException.class.getCanonicalName(), "/error/saml/user-not-found");
        mappings.put(InvalidAccountException.class.getCanonicalName(), "/error/saml/user-invalid");
        SamlAuthenticationFailureHandler samlAuthenticationFailureHandler = new SamlAuthenticationFailureHandler();
        samlAuthenticationFailureHandler.setExceptionMappings(mappings);
        // Target for any failure whose exception is not one of the three mapped types.
        samlAuthenticationFailureHandler.setDefaultFailureUrl("/error/saml/auth-failed");
        // No HTTP session is created just to carry the failure details to the error page.
        samlAuthenticationFailureHandler.setAllowSessionCreation(false);
        return samlAuthenticationFailureHandler;
    }

    /**
     * Ignores "invalid_in_response_to" validation errors on the response, and strips the "inResponseTo"
     * attribute from the Subject::SubjectConfirmations::SubjectConfirmationData elements of the assertion.
     */
    @Bean
    public OpenSaml5AuthenticationProvider openSaml5AuthenticationProvider() {
        OpenSaml5AuthenticationProvider provider = new OpenSaml5AuthenticationProvider();
        // Runs the default response checks first; a result without errors is returned unchanged.
        provider.setResponseValidator(token -> {
            Saml2ResponseValidatorResult result = OpenSaml5AuthenticationProvider.ResponseValidator.withDefaults().convert(token);
            if (!result.hasErrors()) {
                return result;
            }
            // Rebuilt from success, so only the `invalid_in_response_to` errors are dropped. With
            // errors [invalid_in_response_to, invalid_signature] the result still fails with
            // invalid_signature; with only invalid_in_response_to it succeeds.
            Saml2ResponseValidatorResult newResult = Saml2ResponseValidatorResult.success();
            for (Saml2Error error : result.getErrors()) {
                if (!error.getErrorCode().equals("invalid_in_response_to")) {
                    newResult = newResult.concat(error);
                }
            }
            return newResult;
        });
        // Stripped before the default assertion checks, after the default decryption of the assertion's elements.
        OpenSaml5AuthenticationProvider.AssertionValidator assertionValidator = OpenSaml5AuthenticationProvider.AssertionValidator.withDefaults();
        // The default validator is built once and reused for every assertion.
        provider.setAssertionValidator(token -> {
            // Without a subject or a confirmation list there is nothing to strip, so the defaults
            // run as they are.
            if (token.getAssertion().getSubject() == null || token.getAssertion().getSubject().getSubjectConfirmations() == null) {
                return assertionValidator.convert(token);
            }
            // Mutates the assertion in place before validation, so the default
            // subject-confirmation check finds no InResponseTo to compare with the request id.
            token.getAssertion().getSubject().getSubjectConfirmations().forEach(subjectConfirmation -> {
                if (subjectConfirmation.getSubjectConfirmationData() != null) {
                    subjectConfirmation.getSubjectConfirmationData().setInResponseTo(null);
                }
            });
            return assertionValidator.convert(token);
        });
        return provider;
    }

}
