package portal.domain.discovery;

import jakarta.validation.constraints.NotNull;

/**
 * Whether discovery is on: system wide (the DISCOVERY_ENABLED setting) or for one application.
 */
public class DiscoverySettings {

    /**
     * Validation rejects a request without this value; the no-argument constructor leaves it null
     * until the setter runs.
     */
    @NotNull
    private DiscoveryEnabled discoveryEnabled;

    public DiscoverySettings() {
    }

    public DiscoverySettings(DiscoveryEnabled discoveryEnabled) {
        this.discoveryEnabled = discoveryEnabled;
    }

    public DiscoveryEnabled getDiscoveryEnabled() {
        return discoveryEnabled;
    }

    public void setDiscoveryEnabled(DiscoveryEnabled discoveryEnabled) {
        this.discoveryEnabled = discoveryEnabled;
    }
}
