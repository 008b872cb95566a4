/*
 * Spring Security authentication for an agent that has proved it holds an application key. It is
 * marked authenticated as soon as it is built and carries the single agent authority. The
 * ApplicationKey is its principal, which is how AgentController receives the caller's key. The
 * secret is not kept, so credentials are null.
 */
package portal.domain.iast.application;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

import portal.core.config.Constants;

public class ApplicationKeyAuthenicationToken implements Authentication {
	private static final long serialVersionUID = 7142162223460757720L;

	private final Collection<GrantedAuthority> authorities;

	private ApplicationKey applicationKey;

	private boolean authenticated = false;

	public ApplicationKeyAuthenicationToken(ApplicationKey applicationKey) {
		this.authorities = Set.of((GrantedAuthority & Serializable) () -> Constants.Security.AGENT_AUTHORITY);
		this.applicationKey = applicationKey;
		this.authenticated = true;
	}

	@Override
	public String getName() {
		// Gives, for application 7 and key 12, "application:7:key:12".
		return "application:" + applicationKey.getApplication().getId() + ":key:" + applicationKey.getId();
	}

	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() {
		return authorities;
	}

	@Override
	public Object getCredentials() {
		return null;
	}

	@Override
	public Object getDetails() {
		return null;
	}

	@Override
	public Object getPrincipal() {
		return applicationKey;
	}

	@Override
	public boolean isAuthenticated() {
		return this.authenticated;
	}

	@Override
	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}
}
