/*
 * Stand-in for the ARMR rules language library's (armrlang, the product maker's own, not to be had)
 * boolean value: the result of comparing two ArmrIntegers.
 */
package armrlang.api;

/**
 * A boolean value of the rules language; ArmrPrimitives.toJavaBoolean reads it.
 */
public final class ArmrBoolean {

    private final boolean value;

    public ArmrBoolean(boolean value) {
        this.value = value;
    }

    public boolean booleanValue() {
        return value;
    }
}
