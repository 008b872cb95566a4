/*
 * Lists the keys that identify individual system settings, grouped by prefix such as PASS_,
 * TOKEN_, LOGIN_PROTECTION_, EMAIL_SERVER_ and SAML_.
 */
package portal.domain.systemsetting;

/**
 * Enumerates the codes (or keys) for the various system settings.
 */
public enum SystemSettingCode {

    LB_UI_HOST,
    LB_UI_PORT,
    LB_AGENT_HOST,
    LB_AGENT_PORT,
    PASS_EXP_PERIOD,
    PASS_EXP_REMINDER_PERIOD,
    PASS_UNIQUE_HISTORY_COUNT,
    PASS_VALIDATION_TYPE,
    PASS_MIN_LENGTH,
    PASS_UPPERCASE_REQUIRED,
    PASS_LOWERCASE_REQUIRED,
    PASS_NUMERIC_REQUIRED,
    PASS_SPECIAL_REQUIRED,
    PASS_REG_EX,
    TOKEN_ABS_TIMEOUT_PERIOD,
    TOKEN_IDLE_TIMEOUT_PERIOD,
    LOGIN_PROTECTION_ENABLED,
    LOGIN_PROTECTION_ATTEMPTS,
    LOGIN_PROTECTION_LOCKOUT,
    MFA_ENABLED,
    EMAIL_SERVER_HOST,
    EMAIL_SERVER_PORT,
    EMAIL_SERVER_USERNAME,
    EMAIL_SERVER_PASSWORD,
    EMAIL_SERVER_FROM_NAME,
    EMAIL_SERVER_FROM_ADDRESS,
    EMAIL_SERVER_ENABLED,
    LDAP_SERVER_URL,
    PURGE_INTERVAL_DAYS,
    EVENTS_BATCH_SIZE,
    DISCOVERY_ENABLED,
    LATEST_MIGRATION,
    /**
     * The four SAML_ keys share their names with the four fields of SamlSettings: mode, default
     * role id, role mappings and groups attribute.
     */
    SAML_USER_PROVISIONING_MODE,
    SAML_DEFAULT_ROLE_ID,
    SAML_ROLE_MAPPINGS,
    SAML_GROUPS_ATTRIBUTE,
    ARMR_PUSH_POLICY

}
