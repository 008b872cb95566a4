package portal.domain.systemsetting;

/**
 * Whether new ARMR is pushed to the agents enabled or disabled.
 */
public enum ArmrPushPolicy {
    /**
     * Newly pushed ARMR starts enabled on the agents.
     */
    ON_ENABLED,
    ON_DISABLED
}
