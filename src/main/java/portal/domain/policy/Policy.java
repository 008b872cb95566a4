/*
 * JPA entity for a policy, audited by Envers and also serialized straight to JSON under two views.
 * Fields marked Restricted appear in both views, while the rest, such as the creation date, appear
 * only under the class-wide Detailed view, and null values are left out. A policy is linked to its
 * applications and mods from their side, owns one lazily loaded rules file, and belongs to a team
 * that Envers does not track. The named entity graphs let a query fetch the rules file, or the
 * applications and team, in the same load.
 */
package portal.domain.policy;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonView;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedAttributeNode;
import jakarta.persistence.NamedEntityGraph;
import jakarta.persistence.NamedEntityGraphs;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;

import portal.core.config.Constants;
import portal.domain.BaseEntity;
import portal.domain.Views;
import portal.domain.application.Application;
import portal.domain.file.File;
import portal.domain.mod.ArmrMod;
import portal.domain.team.Team;
import portal.domain.team.TeamEntity;

@NamedEntityGraphs(value = {
        @NamedEntityGraph(
                name = "policyWithRulesFile",
                attributeNodes = @NamedAttributeNode(value = "rulesFile")),
        @NamedEntityGraph(
                name = "policyWithApplicationsAndTeam",
                attributeNodes = {
                        @NamedAttributeNode(value = "applications"),
                        @NamedAttributeNode(value = "team")
                })
})
@Entity
@Audited
@Table(name = "policy")
@JsonView(Views.Detailed.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Policy extends BaseEntity<Integer> implements TeamEntity {

	private static final long serialVersionUID = -2893339446701458092L;

	// With allocationSize 1, every new id takes one call to policy_policy_id_seq and no block of
	// ids is held in memory.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "policy_seq_gen")
	@SequenceGenerator(name = "policy_seq_gen", sequenceName = "policy_policy_id_seq", allocationSize = 1)
	@Column(name = "policy_id")
	@JsonView(Views.Restricted.class)
	private Integer id;

	@JsonView(Views.Restricted.class)
	private String name;

	@JsonView(Views.Restricted.class)
	private String description;

	// Both timestamps default to the moment the object is built, including when it is built from
	// another policy or from a request.
	@Column(name = "creation_date")
	@JsonFormat(pattern = Constants.UI_DATE_TIME_PATTERN)
	private ZonedDateTime creationDate = ZonedDateTime.now();

	@Column(name = "last_updated")
	@JsonFormat(pattern = Constants.UI_DATE_TIME_PATTERN)
	@JsonView(Views.Restricted.class)
	private ZonedDateTime lastUpdated = ZonedDateTime.now();

	// Unlike mods, this set has no initial value and stays null until set or loaded, which is why
	// the getter wraps it in an Optional.
	@JsonIgnore
	@OneToMany(mappedBy = "policy")
	private Set<Application> applications;

	@JsonIgnore
	@OneToMany(mappedBy = "policy")
	private List<ArmrMod> mods = new ArrayList<>();

	// Cascade ALL carries persist, merge and remove on the policy through to its rules file.
	@JsonIgnore
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@JoinColumn(name = "rules_file_id")
	private File rulesFile;

	// Changes to the team are not written to the audit history, and the team is kept out of JSON;
	// only its id is exposed, through getTeamId.
	@ManyToOne
	@JoinColumn(name = "team_id")
	@NotAudited
	@JsonIgnore
	private Team team;

	public Policy() {
	}

	// Copies only name and description; the id, team, rules file and applications stay unset, so
	// the copy is a separate new entity.
	public Policy(Policy policy) {
		this.name = policy.name;
		this.description = policy.description;
	}

	public Policy(PolicyRequest request) {
		this.name = request.getName();
		this.description = request.getDescription();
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

	public ZonedDateTime getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(ZonedDateTime creationDate) {
		this.creationDate = creationDate;
	}

	public ZonedDateTime getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(ZonedDateTime lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public Optional<Set<Application>> getApplications() {
		return Optional.ofNullable(applications);
	}

	public void setApplications(Set<Application> applications) {
		this.applications = applications;
	}

	public List<ArmrMod> getMods() {
		return mods;
	}

	public void setMods(List<ArmrMod> mods) {
		this.mods = mods;
	}

	public File getRulesFile() {
		return rulesFile;
	}

	public void setRulesFile(File rulesFile) {
		this.rulesFile = rulesFile;
	}

	@Override
	public Team getTeam() {
		return team;
	}

	// Lets JSON carry the team as a plain id; with no team this returns null, and NON_NULL then
	// drops the field.
	@JsonView(Views.Restricted.class)
	public Integer getTeamId() {
		if (team != null) {
			return team.getId();
		}

		return null;
	}

	public void setTeam(Team team) {
		this.team = team;
	}

	// Each pair starts with ", ", e.g. ", name=Default, description=null, creationDate=...,
	// lastUpdated=...", and the id and relations are left out.
	@Override
	public String toStringHook() {
		StringBuilder sb = new StringBuilder();
		sb.append(", name=").append(getName());
		sb.append(", description=").append(getDescription());
		sb.append(", creationDate=").append(getCreationDate());
		sb.append(", lastUpdated=").append(getLastUpdated());

		return sb.toString();
	}
}
