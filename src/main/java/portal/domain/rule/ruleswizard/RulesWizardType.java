package portal.domain.rule.ruleswizard;

import armrlang.api.ArmrRule;
import armrlang.api.marshal.ArmrMarshal;

import java.util.Arrays;
import java.util.Optional;

/**
 * The rule types the rules wizard builds: the request class that builds each, and the ARMR rule
 * class it reads back.
 */
public enum RulesWizardType {
    /**
     * forRule takes the first constant whose rule class matches, so a subclass's rule class must
     * come before its superclass's.
     */
    XXE(XxeRulesWizardRequest.class, ArmrMarshal.class);

    private final Class<? extends BaseRulesWizardRequest<?>> requestClass;
    private final Class<? extends ArmrRule> ruleClass;

    RulesWizardType(Class<? extends BaseRulesWizardRequest<?>> requestClass, Class<? extends ArmrRule> ruleClass) {
        this.requestClass = requestClass;
        this.ruleClass = ruleClass;
    }

    public Class<? extends BaseRulesWizardRequest<?>> getRequestClass() {
        return requestClass;
    }

    /**
     * The wizard type that reads the given rule, if any.
     */
    public static Optional<RulesWizardType> forRule(ArmrRule rule) {
        // isInstance is false for null, so a null rule gives an empty result.
        return Arrays.stream(values()).filter(type -> type.ruleClass.isInstance(rule)).findFirst();
    }
}
