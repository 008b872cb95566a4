/*
 * Turns a SAML-authenticated username into a UserAccount, either by finding an existing account or
 * by creating or updating one from assertion attributes.
 */
package portal.core.saml;

import org.springframework.security.saml2.provider.service.authentication.Saml2ResponseAssertionAccessor;

import portal.domain.systemsetting.SamlSettings;
import portal.domain.useraccount.UserAccount;

public interface SamlAuthenticationSuccessUserHandler {

  UserAccount getPreconfiguredUser(String username);

  UserAccount getCreatedUser(
      String username,
      Saml2ResponseAssertionAccessor saml2ResponseAssertionAccessor,
      SamlSettings samlSettings);
}
