/*
 * Stand-in for the ARMR rules language library's (armrlang, the product maker's own, not to be had)
 * parser. The real language is not known here: this stand-in reads its own small text form, below.
 */
package armrlang.java;

import armrlang.api.ArmrApp;
import armrlang.api.ArmrRawRule;
import armrlang.api.ArmrRule;
import armrlang.api.ArmrString;
import armrlang.api.core.ArmrAction;
import armrlang.api.core.ArmrActionType;
import armrlang.api.core.ArmrVersion;
import armrlang.api.marshal.ArmrMarshal;
import armrlang.java.builder.ArmrExternalXmlEntityConfigBuilder;
import armrlang.java.builder.ArmrMarshalBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the text of one mod. The form, line by line (each line is trimmed first, so indentation is
 * free; blank lines and lines starting with '#' are skipped):
 * <pre>
 * mod &lt;mod name&gt;                  first line; one mod per text
 * version &lt;major&gt;.&lt;minor&gt;          once, before the first rule
 * meta &lt;key&gt; = &lt;value&gt;            the mod's metadata, any number, before the first rule
 * rule &lt;type&gt; &lt;rule name&gt;         starts a rule; any number of rules
 *     &lt;setting&gt; &lt;value&gt;            the rule's settings, up to the next rule line
 * </pre>
 * Names and values run to the end of their line; keys, types and settings are words of letters,
 * digits and '-', starting with a letter. Rule type {@code marshal} ({@link ArmrMarshal}) has the
 * settings {@code action log|block} (required), {@code uri <uri>} (any number, kept in order),
 * {@code reference-limit <n>} and {@code reference-expansion-limit <n>} (n &gt;= 0, at most once each).
 * Rules of any other type keep their settings as read. Example:
 * <pre>
 * mod Shop guards
 * version 2.5
 * meta owner = web team
 * rule marshal No remote entities
 *     action block
 *     uri file:///etc/app/schemas/
 *     reference-limit 10
 * </pre>
 * A text that breaks the form fails with {@link InvalidArmrSyntaxError} naming the line at fault;
 * {@link ArmrApp#check} then checks what the form cannot, and {@link ArmrPrinter} writes it back.
 */
public final class ArmrParser {

    private static final String WORD = "[A-Za-z][A-Za-z0-9-]*";
    private static final Pattern MOD = Pattern.compile("mod\\s+(\\S.*)");
    private static final Pattern VERSION = Pattern.compile("version\\s+(\\S+)");
    private static final Pattern META = Pattern.compile("meta\\s+(" + WORD + ")\\s*=\\s*(.*)");
    private static final Pattern RULE = Pattern.compile("rule\\s+(" + WORD + ")\\s+(\\S.*)");
    private static final Pattern SETTING = Pattern.compile("(" + WORD + ")(?:\\s+(.*))?");
    private static final Pattern LIMIT = Pattern.compile("\\d{1,9}");

    private final String[] lines;
    private ArmrString modName;
    private ArmrVersion version;
    private final Map<String, String> metadata = new LinkedHashMap<>();
    private final List<ArmrRule> rules = new ArrayList<>();

    // The rule being read: its line, type, name, and settings with their lines.
    private int ruleLine;
    private String ruleType;
    private ArmrString ruleName;
    private final List<Map.Entry<String, String>> settings = new ArrayList<>();
    private final List<Integer> settingLines = new ArrayList<>();

    private ArmrParser(String text) {
        this.lines = text == null ? new String[0] : text.split("\\R", -1);
    }

    public static ArmrApp parse(String text) throws InvalidArmrSyntaxError {
        return new ArmrParser(text).read();
    }

    private ArmrApp read() {
        for (int i = 0; i < lines.length; i++) {
            int number = i + 1;
            String line = lines[i].strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String keyword = line.split("\\s+", 2)[0];
            if (modName == null) {
                modName = new ArmrString(match(MOD, line, number, "A mod text starts with 'mod <name>'").group(1));
            } else if (keyword.equals("mod")) {
                throw new InvalidArmrSyntaxError(number, "Only one mod per text; the mod was named on an earlier line.");
            } else if (keyword.equals("rule")) {
                startRule(line, number);
            } else if (ruleType != null) {
                Matcher setting = match(SETTING, line, number, "A setting reads '<setting> <value>'");
                settings.add(Map.entry(setting.group(1), setting.group(2) == null ? "" : setting.group(2)));
                settingLines.add(number);
            } else {
                readHeader(keyword, line, number);
            }
        }
        if (modName == null) {
            throw new InvalidArmrSyntaxError(Math.max(lines.length, 1), "The text holds no mod; it starts with 'mod <name>'.");
        }
        if (version == null) {
            throw new InvalidArmrSyntaxError(lines.length, "The mod has no 'version' line.");
        }
        endRule();
        return new ArmrApp(modName, version, metadata, rules);
    }

    private void readHeader(String keyword, String line, int number) {
        if (keyword.equals("version")) {
            if (version != null) {
                throw new InvalidArmrSyntaxError(number, "The version is given twice.");
            }
            version = toVersion(match(VERSION, line, number, "A version line reads 'version <major>.<minor>'").group(1), number);
        } else if (keyword.equals("meta")) {
            Matcher meta = match(META, line, number, "A metadata line reads 'meta <key> = <value>'");
            if (metadata.putIfAbsent(meta.group(1), meta.group(2)) != null) {
                throw new InvalidArmrSyntaxError(number, "Metadata '" + meta.group(1) + "' is given twice.");
            }
        } else {
            throw new InvalidArmrSyntaxError(number, "Expected 'version', 'meta' or 'rule', not '" + keyword + "'.");
        }
    }

    private void startRule(String line, int number) {
        if (version == null) {
            throw new InvalidArmrSyntaxError(number, "The 'version' line must come before the first rule.");
        }
        Matcher rule = match(RULE, line, number, "A rule line reads 'rule <type> <name>'");
        endRule();
        ruleLine = number;
        ruleType = rule.group(1);
        ruleName = new ArmrString(rule.group(2));
    }

    private void endRule() {
        if (ruleType != null) {
            rules.add(ruleType.equals(ArmrMarshal.TYPE) ? readMarshal() : new ArmrRawRule(ruleType, ruleName, modName, settings));
        }
        ruleType = null;
        settings.clear();
        settingLines.clear();
    }

    private ArmrMarshal readMarshal() {
        ArmrActionType actionType = null;
        List<ArmrString> uris = new ArrayList<>();
        Integer referenceLimit = null;
        Integer referenceExpansionLimit = null;
        for (int i = 0; i < settings.size(); i++) {
            String key = settings.get(i).getKey();
            String value = settings.get(i).getValue();
            int number = settingLines.get(i);
            switch (key) {
                case "action" -> {
                    if (actionType != null || !(value.equals("log") || value.equals("block"))) {
                        throw new InvalidArmrSyntaxError(number, "A marshal rule has one action, 'log' or 'block'.");
                    }
                    actionType = ArmrActionType.valueOf(value.toUpperCase());
                }
                case "uri" -> {
                    if (value.isEmpty()) {
                        throw new InvalidArmrSyntaxError(number, "A 'uri' line needs the URI.");
                    }
                    uris.add(new ArmrString(value));
                }
                case "reference-limit" -> referenceLimit = toLimit(key, value, referenceLimit, number);
                case "reference-expansion-limit" -> referenceExpansionLimit = toLimit(key, value, referenceExpansionLimit, number);
                default -> throw new InvalidArmrSyntaxError(number, "A marshal rule has no setting '" + key + "'.");
            }
        }
        if (actionType == null) {
            throw new InvalidArmrSyntaxError(ruleLine, "Marshal rule '" + ruleName + "' has no 'action' line.");
        }
        ArmrExternalXmlEntityConfigBuilder config = new ArmrExternalXmlEntityConfigBuilder(version, actionType)
                .setUris(ArmrPrimitives.newArmrList(uris));
        if (referenceLimit != null) {
            config.setReferenceLimit(ArmrPrimitives.newArmrInteger(referenceLimit));
        }
        if (referenceExpansionLimit != null) {
            config.setReferenceExpansionLimit(ArmrPrimitives.newArmrInteger(referenceExpansionLimit));
        }
        return new ArmrMarshalBuilder().addRuleName(ruleName).addAction(new ArmrAction(actionType))
                .addExternalXmlEntityConfig(config.createArmrObject()).createArmrRule(modName);
    }

    private static Integer toLimit(String key, String value, Integer previous, int number) {
        if (previous != null || !LIMIT.matcher(value).matches()) {
            throw new InvalidArmrSyntaxError(number, "'" + key + "' is given once, as a whole number of at least 0.");
        }
        return Integer.valueOf(value);
    }

    private static ArmrVersion toVersion(String text, int number) {
        try {
            return ArmrVersion.parse(text);
        } catch (IllegalArgumentException e) {
            throw new InvalidArmrSyntaxError(number, e.getMessage() + ".");
        }
    }

    private static Matcher match(Pattern pattern, String line, int number, String expected) {
        Matcher matcher = pattern.matcher(line);
        if (!matcher.matches()) {
            throw new InvalidArmrSyntaxError(number, expected + ", not '" + line + "'.");
        }
        return matcher;
    }
}
