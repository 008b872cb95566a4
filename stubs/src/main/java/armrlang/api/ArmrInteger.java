/*
 * Stand-in for the ARMR rules language library's (armrlang, the product maker's own, not to be had)
 * integer value, as far as the rules wizard sets and compares limits with it.
 */
package armrlang.api;

/**
 * A whole number of the rules language.
 */
public final class ArmrInteger {

    private final long value;

    public ArmrInteger(long value) {
        this.value = value;
    }

    public ArmrBoolean isGreaterThan(ArmrInteger other) {
        return new ArmrBoolean(value > other.value);
    }

    public long longValue() {
        return value;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
