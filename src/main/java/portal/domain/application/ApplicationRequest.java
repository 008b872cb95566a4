/*
 * Request body for applications, bound from JSON and checked by Bean Validation: name must be
 * non-blank and at most 128 characters and operating system must be present. Team, policy, purge
 * interval and discovery flag come back as Optionals so callers can tell a value that was not sent
 * from one that was; description and database are plain nullable getters.
 */
package portal.domain.application;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Optional;

import portal.domain.TeamAssignmentRequest;
import portal.domain.discovery.DiscoveryEnabled;

/**
 * The body of an application create or update; team, policy, purge interval and discovery flag
 * may be left out.
 */
public class ApplicationRequest implements TeamAssignmentRequest {

    @NotBlank
    @Size(max = 128)
    private String name;

    private String description;

    /**
     * Bound from the enum constant's name in JSON; any other string fails Jackson's default enum
     * binding.
     */
    @NotNull
    private OperatingSystem operatingSystem;

    /**
     * Not required, unlike operating system, so it may stay null.
     */
    private Database database;

    private Integer teamId;

    private Integer policyId;

    private Integer purgeIntervalInHours;

    /**
     * When not sent, getDiscoveryEnabled is empty rather than ENABLED; any default is left to the
     * caller.
     */
    private DiscoveryEnabled discoveryEnabled;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public OperatingSystem getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(OperatingSystem operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public Database getDatabase() {
        return database;
    }

    public void setDatabase(Database database) {
        this.database = database;
    }

    @Override
    public Optional<Integer> getTeamId() {
        return Optional.ofNullable(teamId);
    }

    public void setTeamId(Integer teamId) {
        this.teamId = teamId;
    }

    public Optional<Integer> getPolicyId() {
        return Optional.ofNullable(policyId);
    }

    public void setPolicyId(Integer policyId) {
        this.policyId = policyId;
    }

    public Optional<Integer> getPurgeIntervalInHours() {
        return Optional.ofNullable(purgeIntervalInHours);
    }

    public void setPurgeIntervalInHours(Integer purgeIntervalInHours) {
        this.purgeIntervalInHours = purgeIntervalInHours;
    }

    public Optional<DiscoveryEnabled> getDiscoveryEnabled() {
        return Optional.ofNullable(discoveryEnabled);
    }

    public void setDiscoveryEnabled(DiscoveryEnabled discoveryEnabled) {
        this.discoveryEnabled = discoveryEnabled;
    }
}
