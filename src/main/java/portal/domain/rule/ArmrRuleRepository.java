package portal.domain.rule;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Rule summaries by the policy of their mod, and by name within a policy for the duplicate check.
 */
public interface ArmrRuleRepository extends JpaRepository<ArmrRuleSummary, Integer> {

    /**
     * Goes through each rule's mod to its policy; ordered by rule id.
     */
    List<ArmrRuleSummary> findByModPolicyIdOrderById(Integer policyId);

    /**
     * A list, so more than one match can be seen.
     */
    List<ArmrRuleSummary> findByModPolicyIdAndNameIgnoreCase(Integer policyId, String name);
}
