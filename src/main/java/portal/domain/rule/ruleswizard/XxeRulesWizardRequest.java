/*
 * Wizard request for an external XML entity rule. buildRule turns its paths and two reference
 * limits into an ArmrMarshal rule, and populateFromArmrRule reads a stored rule back into the same
 * fields for editing. Both directions treat a limit below zero as absent, so a limit round-trips
 * only when it is null or zero and up.
 */
package portal.domain.rule.ruleswizard;

import armrlang.api.ArmrInteger;
import armrlang.api.core.ArmrActionType;
import armrlang.api.core.ArmrVersion;
import armrlang.api.marshal.ArmrMarshal;
import armrlang.api.marshal.ExternalXmlEntityConfig;
import armrlang.java.ArmrPrimitives;
import armrlang.java.builder.ArmrExternalXmlEntityConfigBuilder;
import armrlang.java.builder.ArmrMarshalBuilder;

import java.util.List;

public class XxeRulesWizardRequest extends BaseRulesWizardRequest<ArmrMarshal> {

    /**
     * Compared against stored limits; a stored limit counts as set only when it is greater than
     * -1.
     */
    private static final ArmrInteger MINUS_ONE = ArmrPrimitives.newArmrInteger(-1);

    private List<String> paths;
    private Integer referenceLimit;
    private Integer referenceExpansionLimit;

    public XxeRulesWizardRequest() {
        super(RulesWizardType.XXE);
    }

    @Override
    public ArmrMarshal buildRule(String modName) {
        // The name, version, action type and default action all come from the base request class.
        ArmrMarshalBuilder builder = new ArmrMarshalBuilder()
                .addRuleName(ArmrPrimitives.newArmrString(getName()))
                .addAction(createDefaultArmrAction())
                .addExternalXmlEntityConfig(createXxeConfiguration(getVersion(), getActionType()));

        return builder.createArmrRule(ArmrPrimitives.newArmrString(modName));
    }

    private ExternalXmlEntityConfig createXxeConfiguration(ArmrVersion version, ArmrActionType actionType) {
        ArmrExternalXmlEntityConfigBuilder builder = new ArmrExternalXmlEntityConfigBuilder(version, actionType);

        // A null or empty list leaves the builder's URIs unset rather than setting an empty list.
        if (paths != null && paths.size() > 0) {
            builder.setUris(listOfStringsToArmrListOfArmrStrings(paths));
        }

        // Negative limits are dropped here: for example, -5 is never passed on, while 0 is kept as
        // a real limit.
        if (referenceLimit != null && referenceLimit >= 0) {
            builder.setReferenceLimit(ArmrPrimitives.newArmrInteger(referenceLimit));
        }

        if (referenceExpansionLimit != null && referenceExpansionLimit >= 0) {
            builder.setReferenceExpansionLimit(ArmrPrimitives.newArmrInteger(referenceExpansionLimit));
        }

        return builder.createArmrObject();
    }

    @Override
    protected void populateFromArmrRule(ArmrMarshal rule) {
        // paths is always replaced, while each limit below is copied only when the stored value
        // exceeds -1. Otherwise the field keeps whatever value it had, which is null on a new
        // instance.
        paths = armrListToListOfStrings(rule.getExternalXmlEntityConfig().getUris());

        if (ArmrPrimitives.toJavaBoolean(rule.getExternalXmlEntityConfig().getReferenceLimit().isGreaterThan(MINUS_ONE))) {
            referenceLimit = ArmrPrimitives.toJavaInt(rule.getExternalXmlEntityConfig().getReferenceLimit());
        }

        if (ArmrPrimitives.toJavaBoolean(rule.getExternalXmlEntityConfig().getReferenceExpansionLimit().isGreaterThan(MINUS_ONE))) {
            referenceExpansionLimit = ArmrPrimitives.toJavaInt(rule.getExternalXmlEntityConfig().getReferenceExpansionLimit());
        }
    }

    public List<String> getPaths() {
        return paths;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }

    public Integer getReferenceLimit() {
        return referenceLimit;
    }

    public void setReferenceLimit(Integer referenceLimit) {
        this.referenceLimit = referenceLimit;
    }

    public Integer getReferenceExpansionLimit() {
        return referenceExpansionLimit;
    }

    public void setReferenceExpansionLimit(Integer referenceExpansionLimit) {
        this.referenceExpansionLimit = referenceExpansionLimit;
    }
}
