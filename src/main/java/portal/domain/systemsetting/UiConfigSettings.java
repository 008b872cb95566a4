package portal.domain.systemsetting;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Represents the core UI config settings.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record UiConfigSettings(boolean isMultiTenantMode, boolean isLdapEnabled,
                               boolean enableIAST, String apiVersion, String theme) {
}
