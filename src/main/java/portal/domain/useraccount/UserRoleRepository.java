package portal.domain.useraccount;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Tests find roles here by fixed ids 2 and 3.
 */
public interface UserRoleRepository extends JpaRepository<UserRole, Integer> {
}
