package portal.core.security;

import java.io.Serializable;
import java.util.Objects;

import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

import portal.domain.useraccount.Permission;

/**
 * For some security expressions the hasAuthority() and hasPermission() forms may be
 * used interchangeably, e.g., to check whether the user has a certain role.
 *
 * For the above cases, this proxy implementation "bypasses" the team and perform straight
 * equality comparison between authorities and the requested permission.
 */
public class AuthorityPermissionEvaluatorProxy implements PermissionEvaluator {

  private final PermissionEvaluator delegate;

  public AuthorityPermissionEvaluatorProxy(PermissionEvaluator delegate) {
    this.delegate = delegate;
  }

  @Override
  public boolean hasPermission(Authentication authentication, Object targetDomainObject, Object permission) {
    // The delegate is consulted only when no plain authority matches the permission.
    return hasAuthorityPermission(authentication, permission)
        || delegate.hasPermission(authentication, targetDomainObject, permission);
  }

  @Override
  public boolean hasPermission(
      Authentication authentication, Serializable targetId, String targetType, Object permission) {
    return hasAuthorityPermission(authentication, permission)
        || delegate.hasPermission(authentication, targetId, targetType, permission);
  }

  /**
   * A Permission is compared by its code, and any other permission object is compared as is. The
   * team and target are ignored, so holding the matching authority grants access everywhere.
   */
  private boolean hasAuthorityPermission(Authentication authentication, Object permission) {
    return authentication.getAuthorities().stream()
        .map(GrantedAuthority::getAuthority)
        .anyMatch(a -> Objects.equals(a, permission instanceof Permission p ? p.getCode() : permission));
  }
}
