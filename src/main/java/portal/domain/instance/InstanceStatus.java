package portal.domain.instance;

/**
 * Where an agent instance stands with the portal.
 */
public enum InstanceStatus {
    /**
     * The instance runs with the rules it was last sent.
     */
    ACTIVE,
    /**
     * Its application or rules changed, so it must fetch its rules again.
     */
    RULES_UPDATE_PENDING
}
