/*
 * Spring Data CRUD and paging for teams, keyed by their Integer id.
 */
package portal.domain.team;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TeamRepository extends JpaRepository<Team, Integer> {
}
