/*
 * Stand-in for the ARMR rules language library's (armrlang, the product maker's own, not to be had)
 * rule: what every rule of a mod has, as the portal stores, prints and edits rules.
 */
package armrlang.api;

import armrlang.api.core.ArmrAction;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A rule of a mod: its type, its name, the name of the mod it was built for, and its settings in
 * the order the text form prints them.
 */
public abstract class ArmrRule {

    private final ArmrString name;
    private final ArmrString modName;

    protected ArmrRule(ArmrString name, ArmrString modName) {
        this.name = Objects.requireNonNull(name, "name");
        this.modName = Objects.requireNonNull(modName, "modName");
    }

    public ArmrString getName() {
        return name;
    }

    public ArmrString getModName() {
        return modName;
    }

    /**
     * The word after "rule" in the text form.
     */
    public abstract String getType();

    /**
     * Null for a rule type this stand-in keeps only as read.
     */
    public abstract ArmrAction getAction();

    /**
     * Setting lines (key, value) in print order.
     */
    public abstract List<Map.Entry<String, String>> getSettings();
}
