package portal.domain.useraccount;

import java.util.List;

/**
 * A user's role on one team, with the permissions it grants there.
 */
public record TeamRoleWithPermissions(Integer teamId, Integer userAccountId, UserRole role, List<Permission> permissions) {
}
