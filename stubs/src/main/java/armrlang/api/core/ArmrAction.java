/*
 * Stand-in for the ARMR rules language library's (armrlang, the product maker's own, not to be had)
 * rule action, as far as the rules wizard adds one to a rule.
 */
package armrlang.api.core;

import java.util.Objects;

/**
 * The action of a rule, of one action type.
 */
public final class ArmrAction {

    private final ArmrActionType type;

    public ArmrAction(ArmrActionType type) {
        this.type = Objects.requireNonNull(type, "type");
    }

    public ArmrActionType getType() {
        return type;
    }
}
