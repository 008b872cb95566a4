package portal.domain.policy;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.Optional;
import java.util.Set;

import portal.domain.TeamAssignmentRequest;

/**
 * The body of a policy create or update, and of the calls that apply or detach applications and
 * enable or disable mods and rules; each call reads only its own fields.
 */
public class PolicyRequest implements TeamAssignmentRequest {

    /**
     * Checked on create only, where a name is mandatory.
     */
    public interface CreatePolicyValidation {
    }

    @NotBlank(groups = CreatePolicyValidation.class)
    @Size(max = 128)
    private String name;

    @Size(max = 4000)
    private String description;

    private Integer teamId;

    private Set<Integer> applicationsToApply;

    private Set<Integer> applicationsToDetach;

    private Set<Integer> modsToEnable;

    private Set<Integer> modsToDisable;

    private Set<Integer> rulesToEnable;

    private Set<Integer> rulesToDisable;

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

    @Override
    public Optional<Integer> getTeamId() {
        return Optional.ofNullable(teamId);
    }

    public void setTeamId(Integer teamId) {
        this.teamId = teamId;
    }

    public Optional<Set<Integer>> getApplicationsToApply() {
        return Optional.ofNullable(applicationsToApply);
    }

    public void setApplicationsToApply(Set<Integer> applicationsToApply) {
        this.applicationsToApply = applicationsToApply;
    }

    public Optional<Set<Integer>> getApplicationsToDetach() {
        return Optional.ofNullable(applicationsToDetach);
    }

    public void setApplicationsToDetach(Set<Integer> applicationsToDetach) {
        this.applicationsToDetach = applicationsToDetach;
    }

    public Optional<Set<Integer>> getModsToEnable() {
        return Optional.ofNullable(modsToEnable);
    }

    public void setModsToEnable(Set<Integer> modsToEnable) {
        this.modsToEnable = modsToEnable;
    }

    public Optional<Set<Integer>> getModsToDisable() {
        return Optional.ofNullable(modsToDisable);
    }

    public void setModsToDisable(Set<Integer> modsToDisable) {
        this.modsToDisable = modsToDisable;
    }

    public Optional<Set<Integer>> getRulesToEnable() {
        return Optional.ofNullable(rulesToEnable);
    }

    public void setRulesToEnable(Set<Integer> rulesToEnable) {
        this.rulesToEnable = rulesToEnable;
    }

    public Optional<Set<Integer>> getRulesToDisable() {
        return Optional.ofNullable(rulesToDisable);
    }

    public void setRulesToDisable(Set<Integer> rulesToDisable) {
        this.rulesToDisable = rulesToDisable;
    }
}
