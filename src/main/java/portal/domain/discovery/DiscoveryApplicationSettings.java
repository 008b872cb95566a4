/*
 * Request body with two application id lists that DiscoveryService loads and applies, enabling
 * first and disabling second; @NotNull rejects a list sent as an explicit JSON null.
 */
package portal.domain.discovery;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * The applications whose discovery flag is switched on and off; a list left out is empty.
 */
public class DiscoveryApplicationSettings {

    @NotNull
    private List<Integer> applicationIdsToEnable = new ArrayList<>();

    @NotNull
    private List<Integer> applicationIdsToDisable = new ArrayList<>();

    public List<Integer> getApplicationIdsToEnable() {
        return applicationIdsToEnable;
    }

    public void setApplicationIdsToEnable(List<Integer> applicationIdsToEnable) {
        this.applicationIdsToEnable = applicationIdsToEnable;
    }

    public List<Integer> getApplicationIdsToDisable() {
        return applicationIdsToDisable;
    }

    public void setApplicationIdsToDisable(List<Integer> applicationIdsToDisable) {
        this.applicationIdsToDisable = applicationIdsToDisable;
    }
}
