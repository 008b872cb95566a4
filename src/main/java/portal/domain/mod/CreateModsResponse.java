package portal.domain.mod;

import com.fasterxml.jackson.annotation.JsonView;

import java.util.List;

import portal.domain.Views;

/**
 * The answer to a mods create request: the saved mods, with their ids and rules.
 */
public class CreateModsResponse {

    @JsonView(Views.Restricted.class)
    private final List<ArmrMod> mods;

    public CreateModsResponse(List<ArmrMod> mods) {
        this.mods = mods;
    }

    public List<ArmrMod> getMods() {
        return mods;
    }
}
