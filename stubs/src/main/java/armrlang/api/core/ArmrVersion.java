/*
 * Stand-in for the ARMR rules language library's (armrlang, the product maker's own, not to be had)
 * language version, as far as the portal bounds and reads versions.
 */
package armrlang.api.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A language version major.minor; the parts compare as numbers, so 2.12 comes after 2.2.
 */
public final class ArmrVersion implements Comparable<ArmrVersion> {

    private static final Pattern FORM = Pattern.compile("(\\d{1,4})\\.(\\d{1,4})");

    private final int major;
    private final int minor;

    public ArmrVersion(int major, int minor) {
        if (major < 0 || minor < 0) {
            throw new IllegalArgumentException("An ARMR version has no negative parts: " + major + "." + minor);
        }
        this.major = major;
        this.minor = minor;
    }

    /**
     * Reads the form major.minor, e.g. "2.5"; anything else is an IllegalArgumentException.
     */
    public static ArmrVersion parse(String text) {
        Matcher matcher = text == null ? null : FORM.matcher(text.trim());
        if (matcher == null || !matcher.matches()) {
            throw new IllegalArgumentException("An ARMR version reads major.minor, e.g. 2.5, not '" + text + "'");
        }
        return new ArmrVersion(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
    }

    @Override
    public int compareTo(ArmrVersion other) {
        return major != other.major ? Integer.compare(major, other.major) : Integer.compare(minor, other.minor);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ArmrVersion version && compareTo(version) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * major + minor;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
