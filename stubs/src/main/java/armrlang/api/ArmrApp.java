/*
 * Stand-in for the ARMR rules language library (armrlang, the product maker's own, not to be had):
 * one parsed mod text, as the portal stores, checks and prints mods.
 */
package armrlang.api;

import armrlang.api.core.ArmrVersion;
import armrlang.java.InvalidArmrAppException;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A mod: its name, the language version it is written for, its metadata (key/value pairs, in
 * order) and its rules (in order).
 */
public final class ArmrApp {

    private final ArmrString name;
    private final ArmrVersion version;
    private final Map<String, String> metadata;
    private final List<ArmrRule> rules;

    public ArmrApp(ArmrString name, ArmrVersion version, Map<String, String> metadata, List<ArmrRule> rules) {
        this.name = Objects.requireNonNull(name, "name");
        this.version = Objects.requireNonNull(version, "version");
        this.metadata = Collections.unmodifiableMap(new LinkedHashMap<>(metadata));
        this.rules = List.copyOf(rules);
    }

    public ArmrString getName() {
        return name;
    }

    public ArmrVersion getVersion() {
        return version;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public List<ArmrRule> getRules() {
        return rules;
    }

    /**
     * Checks what the syntax cannot: the version lies within min..max (both included), rule names
     * are unique in the mod, and every rule was built for this mod.
     */
    public void check(ArmrVersion min, ArmrVersion max) throws InvalidArmrAppException {
        if (version.compareTo(min) < 0 || version.compareTo(max) > 0) {
            throw new InvalidArmrAppException(String.format("Mod '%s' is written for ARMR version %s; accepted versions are %s to %s.",
                    name, version, min, max));
        }
        Set<ArmrString> seen = new HashSet<>();
        for (ArmrRule rule : rules) {
            if (!seen.add(rule.getName())) {
                throw new InvalidArmrAppException(String.format("Mod '%s' has more than one rule named '%s'.", name, rule.getName()));
            }
            if (!rule.getModName().equals(name)) {
                throw new InvalidArmrAppException(String.format("Rule '%s' was built for mod '%s', not for mod '%s'.",
                        rule.getName(), rule.getModName(), name));
            }
        }
    }
}
