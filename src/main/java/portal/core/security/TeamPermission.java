/*
 * Pairs a team id with a permission code string, and record equality over both is what permission
 * checks compare. A null code is rejected.
 */
package portal.core.security;

import java.util.Objects;

import portal.domain.useraccount.Permission;

public record TeamPermission(int teamId, String permission) {

  public TeamPermission {
    Objects.requireNonNull(permission);
  }

  public TeamPermission(int teamId, Permission permission) {
    this(teamId, permission.getCode());
  }

  public TeamPermission(int teamId, Object permission) {
    this(teamId, Permission.toString(permission));
  }
}
