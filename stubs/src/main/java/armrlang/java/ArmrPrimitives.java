/*
 * Stand-in for the ARMR rules language library's (armrlang, the product maker's own, not to be had)
 * conversions between Java values and language values.
 */
package armrlang.java;

import armrlang.api.ArmrBoolean;
import armrlang.api.ArmrInteger;
import armrlang.api.ArmrList;
import armrlang.api.ArmrString;
import armrlang.api.core.ArmrVersion;

import java.util.List;

/**
 * Makes language values from Java values and reads them back.
 */
public final class ArmrPrimitives {

    private ArmrPrimitives() {
    }

    public static ArmrInteger newArmrInteger(int value) {
        return new ArmrInteger(value);
    }

    public static ArmrString newArmrString(String value) {
        return new ArmrString(value);
    }

    public static ArmrVersion newArmrVersion(int major, int minor) {
        return new ArmrVersion(major, minor);
    }

    public static <T> ArmrList<T> newArmrList(List<T> items) {
        return new ArmrList<>(items);
    }

    public static boolean toJavaBoolean(ArmrBoolean value) {
        return value.booleanValue();
    }

    /**
     * Fails with ArithmeticException for a value outside the int range.
     */
    public static int toJavaInt(ArmrInteger value) {
        return Math.toIntExact(value.longValue());
    }

    public static String toJavaString(ArmrString value) {
        return value.toString();
    }

    public static <T> List<T> toJavaList(ArmrList<T> value) {
        return value.items();
    }
}
