/*
 * Only when portal.multitenancy.enabled is true, registers a chain that covers exactly three POST
 * admin endpoints and permits them without any authentication check in this chain. Other methods
 * or paths under /admin/api do not match here and fall through to later chains. The request cache
 * and CSRF are disabled and sessions are stateless, and ADMIN_CONFIG decides precedence over other
 * chains.
 */
package portal.core.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
@ConditionalOnProperty(name = "portal.multitenancy.enabled", havingValue = "true")
public class AdminSecurityConfig {

    @Bean
    @Order(Constants.Security.ConfigOrder.ADMIN_CONFIG)
    public SecurityFilterChain adminApiSecurityConfig(HttpSecurity http) throws Exception {
        // Matching requires both method and path, so GET /admin/api/tenants or POST
        // /admin/api/tenants/1 is not covered by this chain.
        return http.securityMatchers(matchers -> matchers
                .requestMatchers(HttpMethod.POST, "/admin/api/tenants")
                .requestMatchers(HttpMethod.POST, "/admin/api/organizations")
                .requestMatchers(HttpMethod.POST, "/admin/api/organizations/armr"))
                .authorizeHttpRequests(authorize -> authorize.anyRequest().permitAll())
                .requestCache(requestCache -> requestCache.disable())
                .csrf(csrf -> csrf.disable())
                .sessionManagement(sessionManagement -> sessionManagement.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .build();
    }
}
