/*
 * Builds the API security filter chain with the SAML sign-in filter inside it, plus the password
 * encoder, the global password check and the AuthenticationManager bean. The chain lets through a
 * fixed list of paths and error dispatches, and requires an authenticated caller for every other
 * request. The bearer-token filter and the SAML filter are both inserted before
 * UsernamePasswordAuthenticationFilter. The password provider is registered on the global builder,
 * and the AuthenticationManager bean exposes the manager that AuthenticationConfiguration
 * assembles from that builder.
 */
package portal.core.config;

import jakarta.servlet.DispatcherType;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.authentication.configuration.GlobalAuthenticationConfigurerAdapter;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml5AuthenticationProvider;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.web.authentication.Saml2WebSsoAuthenticationFilter;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

import portal.core.auth.JwtAuthenticationFilter;
import portal.core.auth.JwtAuthenticationService;
import portal.core.auth.JwtHeaderTokenExtractor;
import portal.core.saml.SamlAuthenticationFailureHandler;
import portal.core.saml.SamlAuthenticationSuccessHandler;
import portal.domain.login.UserAccountDetailsService;

/**
 * The API chain, the catch-all after the other chains: stateless, signed in by the bearer token
 * that {@link JwtAuthenticationFilter} reads. Also the password check of user accounts, which the
 * login endpoint and the actuator chain's HTTP Basic share.
 */
@Configuration
public class ApiSecurityConfig {

    /**
     * The chain's position comes from Constants.Security.ConfigOrder.API_CONFIG. It sets no
     * securityMatcher, so it takes every request that reaches it, and any chain meant for specific
     * paths must have a lower order value.
     */
    @Bean
    @Order(Constants.Security.ConfigOrder.API_CONFIG)
    SecurityFilterChain apiSecurityFilterChain(HttpSecurity http, JwtAuthenticationService jwtAuthenticationService,
                                          JwtHeaderTokenExtractor tokenExtractor,
                                          RelyingPartyRegistrationRepository relyingPartyRegistrationRepository,
                                          OpenSaml5AuthenticationProvider openSaml5AuthenticationProvider,
                                          SamlAuthenticationSuccessHandler samlAuthSuccessHandler,
                                          SamlAuthenticationFailureHandler samlAuthFailureHandler) throws Exception {
        // Authorization rules are tried top to bottom and the first match wins, so new public
        // paths must go above anyRequest(); Spring rejects matchers added after it. With CSRF off,
        // no session and no request cache, a request is judged only by what it carries, and a
        // rejected request is not saved for replay.
        http
            .authorizeHttpRequests(authorize -> authorize
                // The error page of a failed request keeps that request's status.
                .dispatcherTypeMatchers(DispatcherType.ERROR).permitAll()
                // The paths JwtAuthenticationFilter excludes: used before a token exists.
                .requestMatchers(HttpMethod.POST, "/api/auth/login", "/api/auth/login/options", "/api/auth/refresh").permitAll()
                .requestMatchers(HttpMethod.GET, "/api/system-settings/ui-config").permitAll()
                .requestMatchers(HttpMethod.PUT, "/api/email-subscription", "/api/users/me/unlock/**").permitAll()
                .requestMatchers("/api/users/me/invalid-password/**", "/api/users/me/forgotten-password",
                        "/api/users/me/reset-password/**", "/api/users/me/create-password/**").permitAll()
                // SAML sign-in: the identity provider posts its response here.
                .requestMatchers(Constants.Security.Saml.SSO_PATH).permitAll()
                .anyRequest().authenticated())
            .csrf(csrf -> csrf.disable())
            .sessionManagement(sessionManagement -> sessionManagement.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
            .requestCache(requestCache -> requestCache.disable())
            // A missing token answers 401; a bad one is answered by the filter itself.
            .exceptionHandling(exceptionHandling -> exceptionHandling
                .authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED)))
            .addFilterBefore(new JwtAuthenticationFilter(jwtAuthenticationService, tokenExtractor),
                    UsernamePasswordAuthenticationFilter.class);
        // The SAML filter acts only on requests matching the SSO path. Other requests pass through
        // it unchanged.
        http.addFilterBefore(samlSsoFilter(relyingPartyRegistrationRepository, openSaml5AuthenticationProvider,
                samlAuthSuccessHandler, samlAuthFailureHandler), UsernamePasswordAuthenticationFilter.class);
        // All configuration has to be applied before build(), which turns the HttpSecurity into
        // the finished chain.
        return http.build();
    }

    /**
     * SAML sign-in on Constants.Security.Saml.SSO_PATH, with SamlConfig's provider and handlers. Not a
     * bean, so that it runs in this chain only.
     */
    private static Saml2WebSsoAuthenticationFilter samlSsoFilter(RelyingPartyRegistrationRepository relyingPartyRegistrationRepository,
                                                                 OpenSaml5AuthenticationProvider openSaml5AuthenticationProvider,
                                                                 SamlAuthenticationSuccessHandler samlAuthSuccessHandler,
                                                                 SamlAuthenticationFailureHandler samlAuthFailureHandler) {
        // The constructor requires the path to contain a {registrationId} variable. The filter
        // resolves that id through the repository passed in.
        Saml2WebSsoAuthenticationFilter filter = new Saml2WebSsoAuthenticationFilter(relyingPartyRegistrationRepository,
                Constants.Security.Saml.SSO_PATH);
        // A manager holding only the OpenSAML provider. SAML responses are therefore never offered
        // to the password provider, and a response it rejects does not fall through to another
        // provider.
        filter.setAuthenticationManager(new ProviderManager(openSaml5AuthenticationProvider));
        // After success, the handler writes the response and the filter does not pass the request
        // further down the chain.
        filter.setAuthenticationSuccessHandler(samlAuthSuccessHandler);
        // Gets the AuthenticationException of any rejected SAML response.
        filter.setAuthenticationFailureHandler(samlAuthFailureHandler);
        return filter;
    }

    @Bean
    PasswordEncoder passwordEncoder() {
        // Stored passwords must be BCrypt hashes. A stored value in another format does not match
        // any password.
        return new BCryptPasswordEncoder();
    }

    /**
     * Makes the global authentication manager check user account passwords, whatever other
     * authentication providers are beans.
     */
    @Bean
    static GlobalAuthenticationConfigurerAdapter userAccountAuthentication(
            ObjectProvider<UserAccountDetailsService> userDetailsService, ObjectProvider<PasswordEncoder> passwordEncoder) {
        // The ObjectProviders delay looking up the user details service and the encoder until the
        // global manager is configured.
        return new GlobalAuthenticationConfigurerAdapter() {
            @Override
            public void configure(AuthenticationManagerBuilder auth) {
                // The provider loads the account through UserAccountDetailsService and checks the
                // given password against the stored hash with the encoder.
                DaoAuthenticationProvider provider = new DaoAuthenticationProvider(userDetailsService.getObject());
                provider.setPasswordEncoder(passwordEncoder.getObject());
                auth.authenticationProvider(provider);
            }
        };
    }

    @Bean
    AuthenticationManager authenticationManager(AuthenticationConfiguration authenticationConfiguration) throws Exception {
        // Returns the global manager that holds the password provider above, not the SAML one, for
        // injection into code such as the login endpoint.
        return authenticationConfiguration.getAuthenticationManager();
    }
}
