/*
 * Stand-in for the ARMR rules language library's (armrlang, the product maker's own, not to be had)
 * printer: writes a mod in the text form that ArmrParser documents and reads.
 */
package armrlang.java;

import armrlang.api.ArmrApp;
import armrlang.api.ArmrRule;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Writes a mod back in the text form of {@link ArmrParser}, so that parsing the output gives the
 * same mod and printing that again gives the same text.
 */
public final class ArmrPrinter {

    private static final Pattern LINE_BREAK = Pattern.compile("\\R");

    private ArmrPrinter() {
    }

    /**
     * Fails with IllegalArgumentException for a name or value that cannot stand on one line as
     * read: empty, holding a line break, or starting or ending with white space.
     */
    public static String print(ArmrApp app) {
        StringBuilder out = new StringBuilder();
        out.append("mod ").append(oneLine(app.getName().toString())).append('\n');
        out.append("version ").append(app.getVersion()).append('\n');
        app.getMetadata().forEach((key, value) -> {
            out.append("meta ").append(key).append(" =");
            if (!value.isEmpty()) {
                out.append(' ').append(oneLine(value));
            }
            out.append('\n');
        });
        for (ArmrRule rule : app.getRules()) {
            out.append("rule ").append(rule.getType()).append(' ').append(oneLine(rule.getName().toString())).append('\n');
            for (Map.Entry<String, String> setting : rule.getSettings()) {
                out.append("    ").append(setting.getKey());
                if (!setting.getValue().isEmpty()) {
                    out.append(' ').append(oneLine(setting.getValue()));
                }
                out.append('\n');
            }
        }
        return out.toString();
    }

    private static String oneLine(String value) {
        if (value.isEmpty() || !value.strip().equals(value) || LINE_BREAK.matcher(value).find()) {
            throw new IllegalArgumentException("'" + value + "' cannot be written on one ARMR line as it is.");
        }
        return value;
    }
}
