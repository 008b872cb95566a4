/*
 * Stand-in for the ARMR rules language library's (armrlang, the product maker's own, not to be had)
 * marshal rule, the rule type the XXE rules wizard builds and reads back.
 */
package armrlang.api.marshal;

import armrlang.api.ArmrRule;
import armrlang.api.ArmrString;
import armrlang.api.core.ArmrAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A rule of type "marshal": guards XML unmarshalling against external entities. Its settings are
 * the action, each allowed URI, and the two reference limits when set.
 */
public final class ArmrMarshal extends ArmrRule {

    public static final String TYPE = "marshal";

    private final ArmrAction action;
    private final ExternalXmlEntityConfig externalXmlEntityConfig;

    public ArmrMarshal(ArmrString name, ArmrString modName, ArmrAction action, ExternalXmlEntityConfig config) {
        super(name, modName);
        this.action = action;
        this.externalXmlEntityConfig = config;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public ArmrAction getAction() {
        return action;
    }

    public ExternalXmlEntityConfig getExternalXmlEntityConfig() {
        return externalXmlEntityConfig;
    }

    @Override
    public List<Map.Entry<String, String>> getSettings() {
        List<Map.Entry<String, String>> settings = new ArrayList<>();
        settings.add(Map.entry("action", action.getType().name().toLowerCase()));
        externalXmlEntityConfig.getUris().items().forEach(uri -> settings.add(Map.entry("uri", uri.toString())));
        if (externalXmlEntityConfig.getReferenceLimit().longValue() >= 0) {
            settings.add(Map.entry("reference-limit", externalXmlEntityConfig.getReferenceLimit().toString()));
        }
        if (externalXmlEntityConfig.getReferenceExpansionLimit().longValue() >= 0) {
            settings.add(Map.entry("reference-expansion-limit",
                    externalXmlEntityConfig.getReferenceExpansionLimit().toString()));
        }
        return settings;
    }
}
