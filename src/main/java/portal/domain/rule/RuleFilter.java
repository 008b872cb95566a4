package portal.domain.rule;

/**
 * Query parameters for listing rule summaries; the policy comes from the path.
 */
public class RuleFilter {

    /**
     * Must name an existing policy, else listing throws not-found.
     */
    private Integer policyId;

    public Integer getPolicyId() {
        return policyId;
    }

    public void setPolicyId(Integer policyId) {
        this.policyId = policyId;
    }
}
