package portal.domain.login;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import java.util.List;
import java.util.Optional;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import portal.core.config.Constants;
import portal.domain.multitenancy.MultiTenancyService;
import portal.domain.saml.SamlProviderService;
import portal.domain.useraccount.UserAccount;

/**
 * The only ways to obtain a token: sign in with a password, list the SAML providers to sign in
 * with, and exchange the refresh cookie for a new access token.
 */
@RestController
@RequestMapping(value = "/api/auth", produces = APPLICATION_JSON_VALUE)
public class LoginController {
    /**
     * Carries the tenant id as a string; a missing header selects the shared schema.
     */
    private static final String ORG_ID_HEADER_NAME = "X-OrgId";

    private final AuthenticationManager authenticationManager;
    private final LoginSuccessHandler loginSuccessHandler;
    private final SamlProviderService samlProviderService;
    private final MultiTenancyService multiTenancyService;

    public LoginController(AuthenticationManager authenticationManager, LoginSuccessHandler loginSuccessHandler,
                           SamlProviderService samlProviderService, MultiTenancyService multiTenancyService) {
        this.authenticationManager = authenticationManager;
        this.loginSuccessHandler = loginSuccessHandler;
        this.samlProviderService = samlProviderService;
        this.multiTenancyService = multiTenancyService;
    }

    /**
     * In multi-tenant mode the X-OrgId header names the tenant whose user signs in; without it, the
     * shared schema. Wrong password, unknown or disabled user, unknown organization: 401 with an
     * empty body.
     */
    @PostMapping("/login")
    public ResponseEntity<LoginResponse> login(@RequestBody LoginRequest request,
                                               @RequestHeader(name = ORG_ID_HEADER_NAME, required = false) String orgId) {
        // The tenant is set before authenticating, so the user is looked up in that tenant.
        multiTenancyService.setTenantByTenantIdStr(Optional.ofNullable(orgId));
        Authentication authentication = authenticationManager.authenticate(
                UsernamePasswordAuthenticationToken.unauthenticated(request.username(), request.password()));
        // The cast holds because the principal is the UserAccount that UserAccountDetailsService
        // loaded.
        return withRefreshCookie(loginSuccessHandler.login((UserAccount) authentication.getPrincipal()));
    }

    /**
     * The tokens of the enabled SAML providers of the tenant that X-OrgId names, each the
     * registration id of its SSO path.
     */
    @PostMapping("/login/options")
    public List<String> loginOptions(@RequestHeader(name = ORG_ID_HEADER_NAME, required = false) String orgId) {
        // The tenant is set first, so the providers listed are that tenant's own.
        multiTenancyService.setTenantByTenantIdStr(Optional.ofNullable(orgId));
        return samlProviderService.samlProviders();
    }

    /**
     * The refresh cookie is sent only to this path. Each call replaces it with a new one, while
     * the session's absolute expiry stays the same.
     */
    @PostMapping("/refresh")
    public ResponseEntity<LoginResponse> refresh(
            @CookieValue(name = Constants.Security.REFRESH_COOKIE_NAME, required = false) String refreshToken) {
        // A missing cookie fails as bad credentials, not as a missing parameter, so the client
        // sees the same 401 as for a bad token.
        if (refreshToken == null) {
            throw new BadCredentialsException(Constants.ErrorMessages.SESSION_NOT_FOUND);
        }
        return withRefreshCookie(loginSuccessHandler.refresh(refreshToken));
    }

    private ResponseEntity<LoginResponse> withRefreshCookie(LoginResponse loginResponse) {
        // Calling get() without a check holds, because both login and refresh always produce a
        // cookie.
        return ResponseEntity.ok()
                .header(HttpHeaders.SET_COOKIE, loginResponse.getRefreshCookie().get())
                .body(loginResponse);
    }
}
