package portal.domain.mod;

import jakarta.validation.constraints.NotBlank;

/**
 * The body of a mod test, create or update: the mod's ARMR text, which names the mod and holds its
 * rules. The names in it are checked against the Constants.Armr name rules when it is read.
 */
public class ArmrModRequest {

    /**
     * Checked when a text is only parsed.
     */
    public interface ParseModValidation {
    }

    /**
     * Checked for each mod of a create batch.
     */
    public interface CreateModValidation {
    }

    /**
     * Checked when a mod's text is replaced.
     */
    public interface UpdateModValidation {
    }

    @NotBlank(groups = {ParseModValidation.class, CreateModValidation.class, UpdateModValidation.class})
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
