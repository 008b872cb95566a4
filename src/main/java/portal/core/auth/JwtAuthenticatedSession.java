/*
 * Carries the result of a JWT login as a Spring Security Authentication, with the access token as
 * credentials, the user account as principal, and a tenant id and an optional refresh token
 * alongside. While MFA is pending it exposes only the single MFA-required authority instead of the
 * account's own, so authorization rules can restrict the session until MFA completes. All state is
 * fixed at construction and never changes.
 */
package portal.core.auth;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

import portal.core.config.Constants;
import portal.domain.useraccount.UserAccount;

public class JwtAuthenticatedSession implements Authentication {

    private static final long serialVersionUID = -3972576237942231155L;
    private final String accessToken;
    private final UserAccount userAccount;
    private final String tenantId;
    private final Optional<String> refreshToken;
    private final boolean requiresMfa;


    public JwtAuthenticatedSession(String accessToken, UserAccount userAccount, String tenantId, Optional<String> refreshToken, boolean requiresMfa) {
        this.accessToken = accessToken;
        this.userAccount = userAccount;
        this.tenantId = tenantId;
        this.refreshToken = refreshToken;
        this.requiresMfa = requiresMfa;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // When requiresMfa is true the account's authorities are never returned, even if the
        // account holds them.
        if (requiresMfa) {
            return Collections.singletonList(new SimpleGrantedAuthority(Constants.Security.REQUIRES_MFA_AUTHORITY));
        } else {
            return userAccount.getAuthorities();
        }
    }

    @Override
    public Object getCredentials() {
        return accessToken;
    }

    @Override
    public Object getDetails() {
        return null;
    }

    @Override
    public Object getPrincipal() {
        return userAccount;
    }

    @Override
    public boolean isAuthenticated() {
        // Status comes only from whether an account is present, so a session still awaiting MFA
        // reports itself as authenticated.
        return userAccount != null;
    }

    @Override
    public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
        // do nothing
    }

    @Override
    public String getName() {
        // Throws NullPointerException if the session was built with a null account.
        return userAccount.getUsername();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Optional<String> getRefreshToken() {
        return refreshToken;
    }

    public UserAccount getUserAccount() {
        return userAccount;
    }

    public String getTenantId() {
        return tenantId;
    }
}
