package portal.domain.mod;

/**
 * Query parameters for listing mods; the policy comes from the path.
 */
public class ArmrModFilter {

    private Integer policyId;

    public Integer getPolicyId() {
        return policyId;
    }

    public void setPolicyId(Integer policyId) {
        this.policyId = policyId;
    }
}
