/*
 * Wraps a UserAccount as a Spring Security Authentication, so its authorities, principal and name
 * all come from that account. It carries no credentials or details. It reports itself
 * authenticated whenever an account is present.
 */
package portal.domain.agent.auth;

import java.util.Collection;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

import portal.domain.useraccount.UserAccount;

public class AgentOnboardingAuthentication implements Authentication {
    private final UserAccount userAccount;

    public AgentOnboardingAuthentication(UserAccount userAccount) {
        this.userAccount = userAccount;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return userAccount.getAuthorities();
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
        return userAccount;
    }

    /**
     * True exactly when an account was supplied to the constructor, so a null account yields an
     * unauthenticated object.
     */
    @Override
    public boolean isAuthenticated() {
        return userAccount != null;
    }

    /**
     * Ignores its argument, so the authenticated state can only come from whether the account is
     * null.
     */
    @Override
    public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
    }

    @Override
    public String getName() {
        return userAccount.getUsername();
    }
}
