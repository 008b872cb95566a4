/*
 * Stand-in for the ARMR rules language library's (armrlang, the product maker's own, not to be had)
 * string value, as far as the portal builds names with it.
 */
package armrlang.api;

import java.util.Objects;

/**
 * A string value of the rules language; toString gives the plain text.
 */
public final class ArmrString {

    private final String value;

    public ArmrString(String value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ArmrString string && value.equals(string.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
