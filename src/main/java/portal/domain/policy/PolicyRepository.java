package portal.domain.policy;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Policies by id, and by name for the duplicate check.
 */
public interface PolicyRepository extends JpaRepository<Policy, Integer> {

    Optional<Policy> findTopByNameIgnoreCase(String name);
}
