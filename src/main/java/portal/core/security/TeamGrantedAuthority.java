package portal.core.security;

import java.util.Objects;

import org.springframework.security.core.GrantedAuthority;

/** Instance of this class is used as granted authority and represents team permission */
public record TeamGrantedAuthority(TeamPermission teamPermission) implements GrantedAuthority {

  /**
   * Both hasAuthority checks and the delegate evaluator rely on the permission being non-null.
   */
  public TeamGrantedAuthority {
    Objects.requireNonNull(teamPermission);
  }

  @Override
  public String getAuthority() {
    // Returning null keeps team authorities from matching any string authority in plain
    // hasAuthority checks. Team evaluators match them by their record value instead.
    return null;
  }
}
