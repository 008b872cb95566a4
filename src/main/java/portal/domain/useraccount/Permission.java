/*
 * Maps each permission constant to a code string of the form resource:action, where a dot marks a
 * nested resource, as in agents.credentials:create. Because getCode carries @JsonValue, Jackson
 * writes that code in place of the constant name. The static toString(Object) lets callers holding
 * either a raw code String or a Permission get the code string, and fails fast on any other type.
 */
package portal.domain.useraccount;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Represents all possible permissions that can be assigned to a {@link UserRole}.
 */
public enum Permission {

    ACTUATORS_VIEW("actuators:view"),

    AGENTS_VIEW("agents:view"),
    AGENTS_EDIT("agents:edit"),
    AGENTS_DELETE("agents:delete"),

    // @formatter:off
    AGENTS_CREDENTIALS_CREATE ("agents.credentials:create"),
    AGENTS_CREDENTIALS_VIEW   ("agents.credentials:view"),
    AGENTS_CREDENTIALS_EDIT   ("agents.credentials:edit"),
    AGENTS_CREDENTIALS_DELETE ("agents.credentials:delete"),
    // @formatter:on

    APPLICATIONS_CREATE("applications:create"),
    APPLICATIONS_VIEW("applications:view"),
    APPLICATIONS_EDIT("applications:edit"),
    APPLICATIONS_DELETE("applications:delete"),

    /**
     * Still has a code and serializes to discovery:view like any other constant; the annotation
     * only flags its use.
     */
    @Deprecated
    DISCOVERY_VIEW("discovery:view"),

    EVENTS_VIEW("events:view"),

    POLICIES_CREATE("policies:create"),
    POLICIES_VIEW  ("policies:view"),
    POLICIES_EDIT  ("policies:edit"),
    POLICIES_DELETE("policies:delete"),

    // @formatter:off
    POLICIES_ARMR_CREATE("policies.armr:create"),
    POLICIES_ARMR_EDIT  ("policies.armr:edit"),
    POLICIES_ARMR_DELETE("policies.armr:delete"),
    // @formatter:on

    REPORTS_CREATE("reports:create"),

    SETTINGS_DISCOVERY_EDIT   ("settings.discovery:edit"),

    SETTINGS_EVENTS_VIEW      ("settings.events:view"),
    SETTINGS_EVENTS_EDIT      ("settings.events:edit"),

    SETTINGS_SAML_VIEW        ("settings.saml:view"),
    SETTINGS_SAML_EDIT        ("settings.saml:edit"),

    SETTINGS_SECURITY_VIEW    ("settings.security:view"),
    SETTINGS_SECURITY_EDIT    ("settings.security:edit"),

    SETTINGS_SERVER_VIEW      ("settings.server:view"),
    SETTINGS_SERVER_EDIT      ("settings.server:edit"),

    SETTINGS_WEBHOOKS_CREATE  ("settings.webhooks:create"),
    SETTINGS_WEBHOOKS_VIEW    ("settings.webhooks:view"),
    SETTINGS_WEBHOOKS_EDIT    ("settings.webhooks:edit"),
    SETTINGS_WEBHOOKS_DELETE  ("settings.webhooks:delete"),

    TEAMS_CREATE("teams:create"),
    TEAMS_VIEW("teams:view"),
    TEAMS_EDIT("teams:edit"),
    TEAMS_DELETE("teams:delete"),

    USERS_CREATE("users:create"),
    USERS_VIEW  ("users:view"),
    USERS_EDIT  ("users:edit"),
    USERS_DELETE("users:delete");

    /**
     * The external form used for JSON output and for authority strings; it is set once per
     * constant by the constructor.
     */
    private final String code;

    Permission(String code) {
        this.code = code;
    }

    @JsonValue
    public String getCode() {
        return code;
    }

    /**
     * Returns the string value for the specified permission <code>Object</code>.
     *
     * @param permission The permission object, expected to be either a <code>String</code> or
     *            a {@link Permission}
     */
    public static String toString(Object permission) {
        // A String is returned unchanged, with no check against the known codes. A Permission
        // yields its code, e.g. AGENTS_EDIT gives "agents:edit". Any other type throws
        // IllegalStateException. Since the switch has no case null, a null argument throws
        // NullPointerException.
        return switch (permission) {
            case String s -> s;
            case Permission p -> p.getCode();
            default -> throw new IllegalStateException(
                    "Invalid permission object of type: " + permission.getClass().getName());
        };
    }

}
