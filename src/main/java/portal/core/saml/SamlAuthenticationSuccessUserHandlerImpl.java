/*
 * Resolves the local UserAccount for a SAML login, and both paths start with findExistingSamlUser.
 * That method does a case-insensitive lookup among non-deleted accounts and rejects a match that
 * is not a SAML account or is disabled. The creation path then overwrites email, names and role
 * from assertion attributes, optionally replaces team roles from a configured groups attribute,
 * and saves the account. Because the class is transactional, the lookup and the save of one call
 * share a transaction.
 */
package portal.core.saml;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.saml2.provider.service.authentication.Saml2ResponseAssertionAccessor;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import portal.core.config.Constants;
import portal.core.exception.InvalidAccountException;
import portal.core.security.authority.mapping.AuthorityMapping;
import portal.core.security.authority.mapping.AuthorityMappingRepository;
import portal.domain.systemsetting.SamlSettings;
import portal.domain.team.Team;
import portal.domain.useraccount.AuthenticationType;
import portal.domain.useraccount.UserAccount;
import portal.domain.useraccount.UserAccountRepository;
import portal.domain.useraccount.UserRole;

@Component
@Transactional
class SamlAuthenticationSuccessUserHandlerImpl
    implements SamlAuthenticationSuccessUserHandler {

  private static final Logger logger =
      LoggerFactory.getLogger(SamlAuthenticationSuccessUserHandlerImpl.class);

  /**
   * Fixed attribute names read from the assertion; only the groups attribute name comes from
   * SamlSettings.
   */
  private static final String EMAIL = "email";
  private static final String FIRST_NAME = "firstName";
  private static final String LAST_NAME = "lastName";
  private static final String USER_ROLE = "userRole";

  private final UserAccountRepository userAccountRepository;
  private final SamlUserRoleResolver userRoleResolver;
  private final AuthorityMappingRepository authorityMappingRepository;

  public SamlAuthenticationSuccessUserHandlerImpl(
      UserAccountRepository userAccountRepository,
      SamlUserRoleResolver userRoleResolver,
      AuthorityMappingRepository authorityMappingRepository) {
    this.userAccountRepository = userAccountRepository;
    this.userRoleResolver = userRoleResolver;
    this.authorityMappingRepository = authorityMappingRepository;
  }

  @Override
  public UserAccount getPreconfiguredUser(String username) {
    logger.debug("Logging in preconfigured user using SAML: " + username);

    if (username == null) {
      String errorMessage = "loadUserByUsernameNoAuth failed, username is required.";
      logger.error(errorMessage);
      throw new UsernameNotFoundException(errorMessage);
    }

    // A match that is not SAML-typed or is disabled throws inside findExistingSamlUser before this
    // Optional is unwrapped.
    return findExistingSamlUser(username)
        .orElseThrow(
            () ->
                new UsernameNotFoundException(
                    String.format(Constants.ErrorMessages.USERNAME_NOT_FOUND, username)));
  }

  @Override
  public UserAccount getCreatedUser(
      String username,
      Saml2ResponseAssertionAccessor saml2ResponseAssertionAccessor,
      SamlSettings samlSettings) {
    logger.debug("Logging in new/updated user using SAML: " + username);

    // orElse evaluates newSamlUser eagerly even when an account is found; the unused new object is
    // never saved and is dropped. Validation exceptions from an existing account propagate before
    // any update.
    UserAccount samlUser =
        findExistingSamlUser(username).orElse(newSamlUser(username));
    return updateUserWithLatestSamlAttributes(samlUser, saml2ResponseAssertionAccessor, samlSettings);
  }

  private UserAccount updateUserWithLatestSamlAttributes(
      UserAccount user,
      Saml2ResponseAssertionAccessor saml2ResponseAssertionAccessor,
      SamlSettings samlSettings) {
    // Each login overwrites these fields with whatever the current assertion carries.
    user.setEmail(saml2ResponseAssertionAccessor.getFirstAttribute(EMAIL));
    user.setFirstName(saml2ResponseAssertionAccessor.getFirstAttribute(FIRST_NAME));
    user.setLastName(saml2ResponseAssertionAccessor.getFirstAttribute(LAST_NAME));
    user.setRole(userRoleResolver.resolve(
        saml2ResponseAssertionAccessor.getFirstAttribute(USER_ROLE), samlSettings));

    String samlGroupsAttribute = samlSettings.getGroupsAttribute();
    // Team roles are only replaced when a groups attribute is configured. If it is configured but
    // absent from the assertion, resetTeamRoles receives an empty map.
    if (samlGroupsAttribute != null) {
      user.resetTeamRoles(resolveUserTeamRoles(saml2ResponseAssertionAccessor, samlGroupsAttribute));
    }

    // The instance returned by save is the one handed back, not necessarily the argument.
    return userAccountRepository.save(user);
  }

  private Map<Team, UserRole> resolveUserTeamRoles(
      Saml2ResponseAssertionAccessor saml2ResponseAssertionAccessor,
      String samlGroupsAttribute) {
    List<String> groups = saml2ResponseAssertionAccessor.getAttribute(samlGroupsAttribute);
    logger.debug("Groups attribute '{}' has value {}", samlGroupsAttribute, groups);
    // Each group name is matched case-insensitively against SAML-type mappings that have a team,
    // and groups without such a mapping contribute nothing. When several groups map to the same
    // team, their roles are combined by mergeTeamRoles.
    return groups == null
        ? Collections.emptyMap()
        : groups.stream()
            .flatMap(
                g ->
                    authorityMappingRepository
                        .findOneByNameIgnoreCaseAndTeamNotNullAndType(g, AuthenticationType.SAML)
                        .stream())
            .collect(
                Collectors.toMap(
                    AuthorityMapping::getTeam,
                    AuthorityMapping::getRole,
                    SamlAuthenticationSuccessUserHandlerImpl::mergeTeamRoles));
  }

  /**
   * Prefers an editor role. If only role2 is an editor, role2 wins; if both or neither are, role1
   * is kept, so the earlier group's role stands.
   */
  private static UserRole mergeTeamRoles(UserRole role1, UserRole role2) {
    return Stream.of(role1, role2).filter(UserRole::isEditor).findFirst().orElse(role1);
  }

  /**
   * Not persisted here; the account is saved only after its attributes are filled in.
   */
  private UserAccount newSamlUser(String username) {
    UserAccount user = new UserAccount();
    user.setAuthenticationType(AuthenticationType.SAML);
    user.setUsername(username);
    return user;
  }

  private Optional<UserAccount> findExistingSamlUser(String username) {
    Optional<UserAccount> optionalExistingSamlUser = userAccountRepository.findByUsernameIgnoreCaseAndDeletedFalse(username);
    optionalExistingSamlUser.ifPresent(user -> checkValidSamlUser(user));
    return optionalExistingSamlUser;
  }

  /**
   * The authentication type is checked before the enabled flag, so a disabled non-SAML account
   * reports the wrong-type error.
   */
  private static void checkValidSamlUser(UserAccount user) {
    if (user.getAuthenticationType() != AuthenticationType.SAML) {
      throw new InvalidAccountException(String.format(Constants.ErrorMessages.INVALID_AUTH_TYPE, user.getUsername()));
    }
    if (!user.isEnabled()) {
      throw new DisabledException(String.format(Constants.ErrorMessages.USER_DISABLED, user.getUsername()));
    }
  }
}
