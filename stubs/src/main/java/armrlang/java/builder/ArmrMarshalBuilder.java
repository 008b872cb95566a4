/*
 * Stand-in for the ARMR rules language library's (armrlang, the product maker's own, not to be had)
 * builder of marshal rules, as the XXE rules wizard and ArmrParser use it.
 */
package armrlang.java.builder;

import armrlang.api.ArmrString;
import armrlang.api.core.ArmrAction;
import armrlang.api.marshal.ArmrMarshal;
import armrlang.api.marshal.ExternalXmlEntityConfig;

/**
 * Builds an ArmrMarshal; the name, the action and the external XML entity settings are required.
 */
public class ArmrMarshalBuilder {

    private ArmrString name;
    private ArmrAction action;
    private ExternalXmlEntityConfig externalXmlEntityConfig;

    public ArmrMarshalBuilder addRuleName(ArmrString name) {
        this.name = name;
        return this;
    }

    public ArmrMarshalBuilder addAction(ArmrAction action) {
        this.action = action;
        return this;
    }

    public ArmrMarshalBuilder addExternalXmlEntityConfig(ExternalXmlEntityConfig externalXmlEntityConfig) {
        this.externalXmlEntityConfig = externalXmlEntityConfig;
        return this;
    }

    /**
     * Fails with IllegalStateException when a required part was not added.
     */
    public ArmrMarshal createArmrRule(ArmrString modName) {
        if (name == null || name.toString().isBlank() || action == null || externalXmlEntityConfig == null) {
            throw new IllegalStateException("A marshal rule needs a name, an action and its external XML entity settings");
        }
        return new ArmrMarshal(name, modName, action, externalXmlEntityConfig);
    }
}
