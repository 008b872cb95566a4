/*
 * Stand-in for the ARMR rules language library (armrlang, the product maker's own, not to be had):
 * a rule of a type this stand-in does not model, kept as read.
 */
package armrlang.api;

import armrlang.api.core.ArmrAction;

import java.util.List;
import java.util.Map;

/**
 * A rule whose settings are kept exactly as read, in order, and printed back the same.
 */
public final class ArmrRawRule extends ArmrRule {

    private final String type;
    private final List<Map.Entry<String, String>> settings;

    public ArmrRawRule(String type, ArmrString name, ArmrString modName, List<Map.Entry<String, String>> settings) {
        super(name, modName);
        this.type = type;
        this.settings = List.copyOf(settings);
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public ArmrAction getAction() {
        return null;
    }

    @Override
    public List<Map.Entry<String, String>> getSettings() {
        return settings;
    }
}
