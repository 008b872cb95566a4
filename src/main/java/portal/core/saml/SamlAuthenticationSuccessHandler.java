/*
 * Completes a SAML login by reading the provisioning mode from system settings and obtaining a
 * UserAccount for the asserted username. In one mode it looks up a preconfigured account; in the
 * other it creates or updates an account from the assertion. It then logs that account in through
 * LoginSuccessHandler and adds the refresh cookie to the response. The inherited redirect runs
 * last, after the cookie header has been added.
 */
package portal.core.saml;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.AuthenticatedPrincipal;
import org.springframework.security.core.Authentication;
import org.springframework.security.saml2.provider.service.authentication.Saml2AssertionAuthentication;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;

import portal.core.config.Constants;
import portal.domain.login.LoginResponse;
import portal.domain.login.LoginSuccessHandler;
import portal.domain.systemsetting.SamlSettings;
import portal.domain.systemsetting.SamlUserProvisioningMode;
import portal.domain.systemsetting.SystemSettingService;
import portal.domain.useraccount.UserAccount;

public class SamlAuthenticationSuccessHandler extends SimpleUrlAuthenticationSuccessHandler {

  private final SystemSettingService systemSettingService;
  private final SamlAuthenticationSuccessUserHandler samlAuthenticationSuccessUserHandler;
  private final LoginSuccessHandler loginSuccessHandler;

  public SamlAuthenticationSuccessHandler(
      SystemSettingService systemSettingService,
      SamlAuthenticationSuccessUserHandler samlAuthenticationSuccessUserHandler,
      LoginSuccessHandler loginSuccessHandler) {
    super("/"); // Default redirect URL on success

    this.samlAuthenticationSuccessUserHandler = samlAuthenticationSuccessUserHandler;
    this.systemSettingService = systemSettingService;
    this.loginSuccessHandler = loginSuccessHandler;
  }

  @Override
  public void onAuthenticationSuccess(
      HttpServletRequest request, HttpServletResponse response, Authentication authentication)
      throws IOException, ServletException {
    // Settings are read on every successful login rather than once at construction, so the current
    // provisioning mode decides each login.
    SamlSettings samlSettings = systemSettingService.loadSamlSettings();
    SamlUserProvisioningMode samlUserProvisioningMode = samlSettings.getUserProvisioningMode();
    // Assumes the authentication came from the SAML2 login flow; any other Authentication type
    // fails here with a ClassCastException.
    Saml2AssertionAuthentication saml2AssertionAuthentication =
        (Saml2AssertionAuthentication) authentication;
    AuthenticatedPrincipal principal =
        (AuthenticatedPrincipal) saml2AssertionAuthentication.getPrincipal();
    String username = principal.getName();

    UserAccount user =
        switch (samlUserProvisioningMode) {
          // A pattern switch on an enum throws NullPointerException for null unless it has a null
          // case, so this turns a missing mode into an IllegalStateException with a specific
          // message.
          case null ->
              throw new IllegalStateException(
                  Constants.ErrorMessages.SAML_USER_PROVISIONING_MODE_MISSING);
          case USERS_PRECONFIGURED -> samlAuthenticationSuccessUserHandler.getPreconfiguredUser(username);
          // The assertion itself is passed as the attribute accessor, so its attributes drive the
          // account update.
          case USERS_CREATED ->
              samlAuthenticationSuccessUserHandler.getCreatedUser(
                  username,
                  saml2AssertionAuthentication.getCredentials(),
                  samlSettings);
        };
    // addHeader appends rather than replaces, so other Set-Cookie headers already on the response
    // are kept.
    LoginResponse loginResponse = loginSuccessHandler.login(user);
    response.addHeader("Set-Cookie", loginResponse.getRefreshCookie().get());
    // The superclass sends the redirect, so any header added after this call may not reach the
    // client.
    super.onAuthenticationSuccess(request, response, authentication);
  }
}
