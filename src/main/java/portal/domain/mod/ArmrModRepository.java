package portal.domain.mod;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Mods by policy, and by name within a policy for the duplicate check.
 */
public interface ArmrModRepository extends JpaRepository<ArmrMod, Integer> {

    List<ArmrMod> findByPolicyIdOrderById(Integer policyId);

    Optional<ArmrMod> findTopByPolicyIdAndNameIgnoreCase(Integer policyId, String name);
}
