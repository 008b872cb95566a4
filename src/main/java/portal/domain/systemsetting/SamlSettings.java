/*
 * Holds the SAML user provisioning configuration as a JSON and Bean Validation model: a
 * provisioning mode, a default role id, a map of role mappings and the name of a groups attribute.
 * Null fields are left out of JSON output. The cross-field rule lives in isValid, which ties the
 * default role id to the chosen mode.
 */
package portal.domain.systemsetting;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotNull;

import java.util.Map;

/**
 * Domain model for the SAML user provisioning settings.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SamlSettings {

    @NotNull
    private SamlUserProvisioningMode userProvisioningMode;

    private Integer defaultRoleId;

    private Map<String, String> roleMappings;

    private String groupsAttribute;

    public SamlSettings() {
    }

    /**
     * Only the mode is set here, so isValid passes for USERS_PRECONFIGURED but fails for
     * USERS_CREATED until a positive default role id is supplied.
     */
    public SamlSettings(SamlUserProvisioningMode userProvisioningMode) {
        this.userProvisioningMode = userProvisioningMode;
    }

    @JsonIgnore
    @AssertTrue
    public boolean isValid() {
        // Valid for USERS_PRECONFIGURED whatever the other fields hold, or for USERS_CREATED with
        // a role id above zero. For example, USERS_CREATED with defaultRoleId 0 or null fails, and
        // so does a null mode. @AssertTrue makes a validator reject the object on false, while
        // @JsonIgnore keeps this flag out of JSON.
        return userProvisioningMode == SamlUserProvisioningMode.USERS_PRECONFIGURED
                || (userProvisioningMode == SamlUserProvisioningMode.USERS_CREATED
                        && defaultRoleId != null && defaultRoleId > 0);
    }

    public SamlUserProvisioningMode getUserProvisioningMode() {
        return userProvisioningMode;
    }

    public void setUserProvisioningMode(SamlUserProvisioningMode userProvisioningMode) {
        this.userProvisioningMode = userProvisioningMode;
    }

    public Integer getDefaultRoleId() {
        return defaultRoleId;
    }

    public void setDefaultRoleId(Integer defaultRoleId) {
        this.defaultRoleId = defaultRoleId;
    }

    public Map<String, String> getRoleMappings() {
        return roleMappings;
    }

    public void setRoleMappings(Map<String, String> roleMappings) {
        this.roleMappings = roleMappings;
    }

    public String getGroupsAttribute() {
        return groupsAttribute;
    }

    public void setGroupsAttribute(String groupsAttribute) {
        this.groupsAttribute = groupsAttribute;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append("[userProvisioningMode=").append(userProvisioningMode);
        sb.append(", defaultRoleId=").append(defaultRoleId);
        sb.append(", groupsAttribute=").append(groupsAttribute);
        sb.append(", roleMappings=").append(roleMappings).append("]");

        return sb.toString();
    }
}
