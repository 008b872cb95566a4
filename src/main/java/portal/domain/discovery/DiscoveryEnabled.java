package portal.domain.discovery;

/**
 * Whether API discovery runs for an application.
 */
public enum DiscoveryEnabled {
    /**
     * A stored system setting other than DISABLED reads as ENABLED.
     */
    ENABLED,
    DISABLED
}
