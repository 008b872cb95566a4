package portal.core.saml;

import java.util.Map;

import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.stereotype.Component;

import portal.domain.systemsetting.SamlSettings;
import portal.domain.useraccount.UserRole;
import portal.domain.useraccount.UserRoleRepository;

/**
 * Picks the role of a SAML-created user: the role id that the SAML role mappings give for the
 * user's role attribute, else the default role id of the SAML settings.
 */
@Component
public class SamlUserRoleResolver {

  private final UserRoleRepository userRoleRepository;

  public SamlUserRoleResolver(UserRoleRepository userRoleRepository) {
    this.userRoleRepository = userRoleRepository;
  }

  public UserRole resolve(String roleAttribute, SamlSettings samlSettings) {
    Map<String, String> roleMappings = samlSettings.getRoleMappings();
    // A null attribute, no mappings or an unmapped value falls through to the default role.
    String mappedRoleId =
        roleAttribute != null && roleMappings != null ? roleMappings.get(roleAttribute) : null;
    // Mapped ids are strings, e.g. "admins" to "3" gives role 3; a non-numeric id throws
    // NumberFormatException.
    Integer roleId =
        mappedRoleId != null ? Integer.valueOf(mappedRoleId) : samlSettings.getDefaultRoleId();
    // A missing role is a settings fault: the login fails with the generic SAML error page.
    if (roleId == null) {
      throw new AuthenticationServiceException("No SAML default role is set");
    }
    // An id that names no role fails the login as well, so no user is created without a role.
    return userRoleRepository
        .findById(roleId)
        .orElseThrow(
            () -> new AuthenticationServiceException(
                String.format("SAML role id '%d' doesn't exist.", roleId)));
  }
}
