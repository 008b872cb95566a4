/*
 * Request body bound from JSON and checked by Bean Validation: the name must be non-blank and at
 * most 128 characters, while team and enabled are nullable and handed out as Optionals, so an
 * absent value reads as empty rather than null.
 */
package portal.domain.accesskey;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.Optional;

import portal.domain.TeamAssignmentRequest;

/**
 * The body of an access key create, update or toggle; toggle reads only the enabled flag.
 */
public class AccessKeyRequest implements TeamAssignmentRequest {

    @NotBlank
    @Size(max = 128)
    private String name;

    private Integer teamId;

    private Boolean enabled;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Optional<Integer> getTeamId() {
        return Optional.ofNullable(teamId);
    }

    public void setTeamId(Integer teamId) {
        this.teamId = teamId;
    }

    public Optional<Boolean> getEnabled() {
        return Optional.ofNullable(enabled);
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
