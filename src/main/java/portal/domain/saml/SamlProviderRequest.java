package portal.domain.saml;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

/**
 * Body of the SAML provider create and update calls: a provider is created from a name, IdP
 * metadata and its enabled flag; an update only changes the enabled flag.
 */
public class SamlProviderRequest {

    public interface CreateSamlProviderValidation {
    }

    public interface UpdateSamlProviderValidation {
    }

    @NotBlank(groups = CreateSamlProviderValidation.class)
    @Size(max = 256)
    private String name;

    @NotBlank(groups = CreateSamlProviderValidation.class)
    private String metadata;

    @NotNull(groups = {CreateSamlProviderValidation.class, UpdateSamlProviderValidation.class})
    private Boolean enabled;

    public String getName() {
        return name;
    }

    public String getMetadata() {
        return metadata;
    }

    /**
     * A missing enabled value reads as false.
     */
    public boolean isEnabled() {
        return Boolean.TRUE.equals(enabled);
    }
}
