/*
 * Builds a Spring Security filter chain that handles only POST /api/iast/v1/events, placed at
 * order 150 among the portal's chains. Requests reaching it need the AGENT_USER authority,
 * credentials arrive through HTTP Basic and are checked by the application-key authentication
 * provider, no session is created and CSRF checks are off. In multi-tenant mode a tenancy access
 * filter is also placed before basic authentication; the mode is read once, when the bean is
 * built.
 */
package portal.core.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.CsrfConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

import portal.domain.agent.auth.IastAgentMultiTenancyV1AccessFilter;
import portal.domain.iast.application.ApplicationKeyAuthenticationProvider;
import portal.domain.multitenancy.MultiTenancyService;

@Configuration
public class IastAgentV1ApiSecurityConfig {

	@Autowired
	private MultiTenancyService multiTenancyService;

	@Autowired
	private ApplicationKeyAuthenticationProvider applicationKeyAuthenticationProvider;

	@Bean
	@Order(Constants.Security.ConfigOrder.IAST_AGENT_V1_CONFIG)
	SecurityFilterChain iastAgentV1APISecurityConfig(HttpSecurity http) throws Exception {
		// securityMatchers limits the chain to this one request, so denyAll applies only to
		// requests already matched, and every other request is left to the other chains.
		http
			.securityMatchers(authz -> authz
				.requestMatchers(HttpMethod.POST, "/api/iast/v1/events"))
			.authorizeHttpRequests(authorize -> authorize
				.requestMatchers(HttpMethod.POST, "/api/iast/v1/events").hasAuthority(Constants.Security.AGENT_AUTHORITY)
				.anyRequest().denyAll()
			)
			.sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
			.csrf(CsrfConfigurer::disable)
			.authenticationProvider(applicationKeyAuthenticationProvider);

		// Putting the tenancy filter before BasicAuthenticationFilter makes it run before
		// credentials are checked; the mode is evaluated here only, so changing it needs a new
		// bean.
		if (multiTenancyService.isMultiTenantMode()) {
			http.addFilterBefore(new IastAgentMultiTenancyV1AccessFilter(multiTenancyService),
					BasicAuthenticationFilter.class);
		}

		// Enables HTTP Basic so the Authorization header's credentials reach the application-key
		// provider.
		http.httpBasic(Customizer.withDefaults());

		return http.build();
	}

}
