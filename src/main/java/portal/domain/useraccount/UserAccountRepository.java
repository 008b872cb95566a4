/*
 * Loads user accounts. The one finder matches the username ignoring case, skips deleted accounts,
 * and fetches what the userAccountWithRoleAndPermissionsAndTeams entity graph names.
 */
package portal.domain.useraccount;

import java.util.Optional;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;

public interface UserAccountRepository extends JpaRepository<UserAccount, Integer> {

    @EntityGraph("userAccountWithRoleAndPermissionsAndTeams")
    Optional<UserAccount> findByUsernameIgnoreCaseAndDeletedFalse(String username);
}
