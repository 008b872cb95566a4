/*
 * Defines a security filter chain that applies only to actuator endpoints, and ACTUATOR_CONFIG
 * sets its order relative to other chains. The health endpoint is open to anyone. Every other
 * endpoint needs the ACTUATORS_VIEW permission code as an authority, with credentials sent through
 * HTTP Basic. CSRF is off and no HTTP session is created, so credentials must come with each
 * request.
 */
package portal.core.config;

import org.springframework.boot.security.autoconfigure.actuate.web.servlet.EndpointRequest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;

import portal.domain.useraccount.Permission;

@Configuration
public class ActuatorSecurityConfig {

    @Bean
    @Order(Constants.Security.ConfigOrder.ACTUATOR_CONFIG)
    protected SecurityFilterChain configure(HttpSecurity http) throws Exception {
        return http.securityMatcher(EndpointRequest.toAnyEndpoint())
                .authorizeHttpRequests(requests ->
                        requests
                                .requestMatchers(EndpointRequest.to("health"))
                                .permitAll()
                                .anyRequest()
                                .hasAuthority(Permission.ACTUATORS_VIEW.getCode())
                )
                .httpBasic(httpBasic -> httpBasic.realmName("MC Actuator"))
                .csrf(csrf -> csrf.disable())
                .sessionManagement(sessionManagement -> sessionManagement
                        .sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .build();
    }
}
