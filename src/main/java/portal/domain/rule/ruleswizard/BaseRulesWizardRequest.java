package portal.domain.rule.ruleswizard;

import armrlang.api.ArmrList;
import armrlang.api.ArmrRule;
import armrlang.api.ArmrString;
import armrlang.api.core.ArmrAction;
import armrlang.api.core.ArmrActionType;
import armrlang.api.core.ArmrVersion;
import armrlang.java.ArmrPrimitives;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.springframework.beans.BeanUtils;

import portal.core.config.Constants;

/**
 * A rules wizard form: the rule's name, the ARMR version (written "2.5") and action type it is
 * built for, and the fields of its type. It builds the ARMR rule, and is filled back from a stored
 * rule for editing.
 */
public abstract class BaseRulesWizardRequest<T extends ArmrRule> {

    /**
     * Fixed per subclass through the constructor.
     */
    private final RulesWizardType type;

    @NotBlank
    private String name;

    @NotNull
    private ArmrVersion version;

    @NotNull
    private ArmrActionType actionType;

    protected BaseRulesWizardRequest(RulesWizardType type) {
        this.type = type;
    }

    /**
     * The wizard request filled back from a rule of a mod written for the given version. A rule
     * that no wizard type reads is an IllegalArgumentException with RULES_WIZARD_TYPE_NOT_FOUND.
     */
    public static BaseRulesWizardRequest<?> fromArmrRule(ArmrRule rule, ArmrVersion version) {
        RulesWizardType type = RulesWizardType.forRule(rule).orElseThrow(() -> new IllegalArgumentException(
                String.format(Constants.ErrorMessages.RULES_WIZARD_TYPE_NOT_FOUND, rule.getName())));
        // Each request class needs a no-argument constructor, or BeanUtils throws.
        BaseRulesWizardRequest<?> request = BeanUtils.instantiateClass(type.getRequestClass());
        // Fields are set directly, skipping setName, so the stored name is kept exactly as in the
        // mod.
        request.name = ArmrPrimitives.toJavaString(rule.getName());
        request.version = version;
        request.actionType = rule.getAction().getType();
        // Type-specific fields are filled last, after the common ones.
        request.populate(rule);
        return request;
    }

    @SuppressWarnings("unchecked")
    private void populate(ArmrRule rule) {
        // The cast holds because forRule picked the type whose rule class matches this rule. A
        // mismatched rule would only surface as ClassCastException inside the subclass.
        populateFromArmrRule((T) rule);
    }

    public abstract T buildRule(String modName);

    protected abstract void populateFromArmrRule(T rule);

    public RulesWizardType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Leading and trailing white space is dropped, as an ARMR name cannot keep it.
     */
    public void setName(String name) {
        // A null name stays null so @NotBlank reports it; "  a b " becomes "a b".
        this.name = name != null ? name.strip() : null;
    }

    @JsonSerialize(using = ToStringSerializer.class)
    public ArmrVersion getVersion() {
        return version;
    }

    /**
     * Reads "major.minor"; other text is an IllegalArgumentException.
     */
    public void setVersion(String version) {
        // A null version stays null so @NotNull reports it.
        this.version = version != null ? ArmrVersion.parse(version) : null;
    }

    public ArmrActionType getActionType() {
        return actionType;
    }

    public void setActionType(ArmrActionType actionType) {
        this.actionType = actionType;
    }

    /**
     * The action of a wizard rule: one of the request's action type, with nothing more set.
     */
    protected ArmrAction createDefaultArmrAction() {
        return new ArmrAction(actionType);
    }

    protected ArmrList<ArmrString> listOfStringsToArmrListOfArmrStrings(List<String> strings) {
        // Order is kept; a null list throws NullPointerException.
        return ArmrPrimitives.newArmrList(strings.stream().map(ArmrPrimitives::newArmrString).toList());
    }

    protected List<String> armrListToListOfStrings(ArmrList<ArmrString> list) {
        // The result cannot be changed and keeps the ARMR list's order.
        return ArmrPrimitives.toJavaList(list).stream().map(ArmrPrimitives::toJavaString).toList();
    }
}
