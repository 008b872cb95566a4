/*
 * Maps an application row to a JPA entity that Envers audits, except for its team link. Jackson
 * serializes it under the class-level Detailed view, with selected fields also tagged Restricted,
 * and leaves out null properties. The application key, the policy and the team are never
 * serialized directly. Policy and team appear only as ids through getPolicyId and getTeamId.
 * Policy assignment has two paths: updatePolicy enforces that the policy belongs to the same team,
 * while setPolicy does not.
 */
package portal.domain.application;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonView;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Objects;

import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;

import portal.domain.BaseEntity;
import portal.domain.Views;
import portal.domain.discovery.DiscoveryEnabled;
import portal.domain.policy.Policy;
import portal.domain.team.Team;
import portal.domain.team.TeamEntity;
import portal.domain.team.TeamMismatchException;

@Entity
@Table(name = "application")
@JsonView(Views.Detailed.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Audited
public class Application extends BaseEntity<Integer> implements TeamEntity {

    private static final long serialVersionUID = 7913746611369054632L;

    /**
     * With allocationSize 1, each insert draws its own value from application_application_id_seq,
     * so ids follow the database sequence one per row.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "application_seq_gen")
    @SequenceGenerator(name = "application_seq_gen", sequenceName = "application_application_id_seq", allocationSize = 1)
    @Column(name = "application_id")
    @JsonView(Views.Restricted.class)
    private Integer id;

    /**
     * Bean validation rejects a null name or one longer than 128 characters.
     */
    @NotNull
    @Size(max = 128)
    @Column(name = "name")
    @JsonView(Views.Restricted.class)
    private String name;

    @Column(name = "description")
    @JsonView(Views.Restricted.class)
    private String description;

    /**
     * Stored as the enum constant's name, so renaming a constant leaves existing rows unreadable
     * as that value.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(name = "operating_system_code")
    @JsonView(Views.Restricted.class)
    private OperatingSystem operatingSystem;

    @Enumerated(EnumType.STRING)
    @Column(name = "database_code")
    @JsonView(Views.Restricted.class)
    private Database database;

    /**
     * Excluded from JSON entirely; callers read it only through getApplicationKey in Java.
     */
    @JsonIgnore
    @Column(name = "application_key")
    private String applicationKey;

    @NotNull
    @Column(name = "app_key_enabled")
    private boolean appKeyEnabled = false;

    private Boolean deleted = false;

    /**
     * Loaded eagerly with every application. It stays out of JSON, which exposes only the id via
     * getPolicyId.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "policy_id")
    @JsonIgnore
    private Policy policy;

    @Column(name = "purge_interval_in_hours")
    @JsonView(Views.Restricted.class)
    private Integer purgeIntervalInHours;

    /**
     * Defaults to ENABLED only for instances built in Java; loaded rows take the stored value.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "discovery_enabled")
    @JsonView(Views.Restricted.class)
    private DiscoveryEnabled discoveryEnabled = DiscoveryEnabled.ENABLED;

    /**
     * Not audited, so team changes do not appear in revision history. It is also hidden from JSON
     * apart from getTeamId.
     */
    @ManyToOne
    @JoinColumn(name = "team_id")
    @NotAudited
    @JsonIgnore
    private Team team;

    public Application() {
    }

    public Application(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Application(Integer id, String name, Policy policy) {
        this.id = id;
        this.name = name;
        this.policy = policy;
    }

    public Application(Integer id, String name, OperatingSystem operatingSystem, Database database) {
        this(id, name);
        this.operatingSystem = operatingSystem;
        this.database = database;
    }

    /**
     * Copies only name, description, operating system and database. The id, key, policy and team
     * stay unset, and the flags keep their field defaults.
     */
    public Application(ApplicationRequest request) {
        name = request.getName();
        description = request.getDescription();
        operatingSystem = request.getOperatingSystem();
        database = request.getDatabase();
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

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

    public String getApplicationKey() {
        return applicationKey;
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    public boolean isAppKeyEnabled() {
        return appKeyEnabled;
    }

    public void setAppKeyEnabled(boolean appKeyEnabled) {
        this.appKeyEnabled = appKeyEnabled;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Returns null when no policy is set, and NON_NULL then omits policyId from the JSON.
     */
    @JsonView(Views.Restricted.class)
    public Integer getPolicyId() {
        return policy != null ? policy.getId() : null;
    }

    public Policy getPolicy() {
        return policy;
    }

    /**
     * A null policy clears the link without any check. Otherwise the teams must be equal by
     * Objects.equals: with the application on team 5 and the policy on team 7 it throws
     * TeamMismatchException, while two null teams count as a match.
     */
    public void updatePolicy(Policy policy) {
        if (policy != null && !Objects.equals(team, policy.getTeam())) {
            throw new TeamMismatchException("Application/Policy team mismatch");
        }

        this.policy = policy;
    }

    /**
     * Assigns without the team check that updatePolicy performs.
     */
    public void setPolicy(Policy policy) {
        this.policy = policy;
    }

    public Integer getPurgeIntervalInHours() {
        return purgeIntervalInHours;
    }

    public void setPurgeIntervalInHours(Integer purgeIntervalInHours) {
        this.purgeIntervalInHours = purgeIntervalInHours;
    }

    public DiscoveryEnabled getDiscoveryEnabled() {
        return discoveryEnabled;
    }

    public void setDiscoveryEnabled(DiscoveryEnabled discoveryEnabled) {
        this.discoveryEnabled = discoveryEnabled;
    }

    @Override
    public Team getTeam() {
        return team;
    }

    /**
     * Like getPolicyId, returns null and is omitted from JSON when no team is set.
     */
    @JsonView(Views.Restricted.class)
    public Integer getTeamId() {
        return team != null ? team.getId() : null;
    }

    public void setTeam(Team team) {
        this.team = team;
    }

    /**
     * Yields ", name=" followed by the name; string concatenation prints a null name as "null".
     */
    @Override
    public String toStringHook() {
        return ", name=" + name;
    }
}
