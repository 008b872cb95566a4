/*
 * Gathers the portal's shared constants as fields of one interface and its nested interfaces, so
 * every field is implicitly public, static and final and every nested interface is implicitly
 * static. The groups cover date patterns, header names, String.format error templates, audit
 * templates with {} placeholders, email template locations, webhook bodies, sort keys,
 * Elasticsearch field and index-name parts, JWT claim keys, filter chain order values and event
 * extension keys. Several groups must stay in step with one another, as noted where they occur.
 * The only values computed rather than written out are the two trimmed date patterns and the
 * objects built through ArmrPrimitives.
 */
package portal.core.config;

import armrlang.api.ArmrString;
import armrlang.api.core.ArmrVersion;
import armrlang.java.ArmrPrimitives;

public interface Constants {
    String UI_DATE_PATTERN = "yyyy-MM-dd";
    /**
     * The quoted 'T' is a literal separator, and X prints the zone as an ISO 8601 offset, with Z
     * standing for UTC.
     */
    String UI_DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ssX";
    /**
     * Unlike the UI pattern, this one carries milliseconds and a space before Z, which prints the
     * offset as +HHMM, so neither pattern parses the other's output.
     */
    String ES_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS Z";
    /**
     * Stops at the hour, so any two instants in the same hour format to the same string.
     */
    String HOURLY_PATTERN = "yyyy-MM-dd HH";
    String PORTAL_VERSION = "portal.version";

    String SYSTEM = "System";

    /**
     * Takes a text then an integer, e.g. "node" and 3 give node-3; a non-integer second argument
     * makes String.format throw IllegalFormatConversionException.
     */
    String INSTANCE_DEFAULT_NAME_PATTERN = "%s-%d";

    /**
     * HTTP header names are case-insensitive, so the mixed case of one name and the lower case of
     * the other do not affect matching.
     */
    interface Http {
        String ERROR_ID_HEADER_NAME = "X-WTK-ErrorId";
        String PROXY_HEADER_NAME = "x-wtk-proxy";
    }

    /**
     * A %d slot needs an integer-type argument while %s accepts any object, so RECORD_NOT_FOUND
     * needs a numeric id and GENERIC_NOT_FOUND takes any id; entries without a specifier can be
     * used as they stand.
     */
    interface ErrorMessages {
        String RECORD_NOT_FOUND = "Record with id '%d' doesn't exist.";
        String GENERIC_NOT_FOUND = "Record with id '%s' doesn't exist.";
        /**
         * Argument order is the file name, then the instance id.
         */
        String FILE_FOR_INSTANCE_NOT_FOUND = "File '%s' for instanceId '%d' doesn't exist.";
        String USERNAME_NOT_FOUND = "Username '%s' doesn't exist.";
        String ACCOUNT_LOCKED = "Username '%s' account locked.";
        String INSTANCE_WITHOUT_APP = "Instance '%d' is not assigned to an application yet.";
        String APP_WITHOUT_POLICY = "Application '%d' does not contain a Policy.";
        String NO_SUCH_ALGORITHM_MD5 = "Error generating the MD5 checksum.";
        String APP_CANNOT_BE_DELETED = "Application '%d' has assigned instances and cannot be deleted.";
        String WRONG_PASSWORD = "Your current password is different than the one submitted.";
        String NO_ACCOUNT_PASSWORD = "User '%s' attempting to login before setting a password.";
        String MFA_INVALID_OTP = "User '%s' entered invalid MFA OTP.";
        String INVALID_JWT_CLAIM = "User '%s' provided a JWT with an invalid claim.";
        String USERNAME_EXISTS = "Username '%s' already exists.";
        String EMAIL_EXISTS = "Email '%s' already exists.";
        String MISSING_DATE = "Both fromDate and toDate are required.";
        String IDLE_TIMEOUT = "The session has timed out due to inactivity.";
        String MAX_TIMEOUT = "The session has reached max time limit.";
        String INSTANCE_DELETED = "Instance is deleted.";
        String INVALID_UNIT = "Unit is required";
        String FILE_READING_ERROR = "File '%s' could not be read.";
        /**
         * Entity kind first, then its name, e.g. "Team" and "ops" give A Team with the name 'ops'
         * already exists.
         */
        String DUPLICATED_ENTITY = "A %s with the name '%s' already exists.";
        String RULE_NOT_FOUND_IN_MOD = "The specified rule '%d' was found, but the rule was not found in the Mod ARMR.";
        /**
         * Ends with a colon and a space, as does ELASTICSEARCH_TEMPLATE_NOT_CREATED, so text
         * concatenated after the formatted result follows the colon.
         */
        String FAILED_READING_SUBJECT = "Failed reading subject from file %s: ";
        String EMAIL_ADDRESS_UNSET = "Unable to send email to user without an email address";
        String SUBJECT_FILE_NOT_FOUND = "Subject file could not be found at %s";
        String EVENT_ALERT_NOT_SENT = "Event alert %s could not be sent.";
        String EVENT_ALERT_EMAIL_NOT_SENT = "Event alert %s email could not be sent to %s.";
        String EVENT_ALERT_ERROR_NOT_SENT = "Event alert error could not be sent.";
        String EVENT_ALERT_ERROR_EMAIL_NOT_SENT = "Event alert error email could not be sent to %s.";
        String INVALID_INSTANCE_ID = "Instance id %d does not match logged user id";
        String SESSION_NOT_FOUND = "Session not found. Please login again.";
        String LDAP_USER_NOT_FOUND = "Username '%s' not found in LDAP server.";
        String INVALID_ACCOUNT_OPERATION = "Operation is only valid for users with password stored in database: '%s'";
        String USER_DISABLED = "Account for '%s' is disabled.";
        String INVALID_AUTH_TYPE = "Invalid account type for user: %s";
        String SAML_USER_PROVISIONING_MODE_MISSING = "System setting for SAML user provisioning mode is missing";
        String SAML_INVALID_IDP_METADATA = "Invalid IdP metadata";
        String UNKNOWN_FIELD = "Field '%s' is not recognised.";
        String UNKNOWN_SORT_PARAM = "Parameter '%s' is not recognised.";
        String ELASTICSEARCH_URL_EMPTY = "Elasticsearch URL is empty, please add a valid value for 'elasticsearch.cluster.urls'";
        String ELASTICSEARCH_CLUSTER_UNREACHABLE = "Elasticsearch cluster unreachable.";
        String ELASTICSEARCH_TEMPLATE_NOT_CREATED = "Could not create template '%s': ";
        String RULES_NOT_SENT_INSTANCE_STATUS = "Instance '%d' cannot receive rules due to its status.";
        String UNRECOGNISED_INSTANCE = "Instance '%d' reported by event '%s' is not recognised.";
        /**
         * The braces are literal to String.format, so an event text abc gives Event '{abc}';
         * INVALID_CEF_VERSION takes the event first, then the version.
         */
        String INVALID_CEF_EVENT = "Event '{%s}' has an invalid format and will be ignored.";
        String INVALID_CEF_VERSION = "Event '{%s}' has an invalid CEF version '{%s}'.";
        String LIFECYCLE_EVENT = "Event '{%s}' is a %s event.";
        String RULES_WIZARD_TYPE_NOT_FOUND = "Unable to create a Rules Wizard request from rule: '{%s}'";
        String UNKNOWN_ARMR_PATTERN_MATCHER = "Unable to deserialize ARMR pattern matcher: %s";
        /**
         * The 128 here is written out, not read from Armr.ARMR_MAX_NAME_LENGTH, so changing the
         * limit means editing both.
         */
        String ARMR_NAME_TOO_LONG = "The maximum length of a %s name is 128 characters.";

        /**
         * The character comes first, then the kind of name, e.g. "|" and "rule" give The '|'
         * character is not allowed in rule name.
         */
        String ARMR_NAME_INVALID_CHARACTER = "The '%s' character is not allowed in %s name.";
        String RULES_WIZARD_INVALID_RULE_TYPE = "Invalid request to edit patch: %d ";
        /**
         * The mod or rule id comes first and the policy id second, in this and the next template.
         */
        String INCORRECT_POLICY_FOR_MOD = "Mod '%d' does not belong in Policy '%d'";
        String INCORRECT_POLICY_FOR_RULE = "Rule '%d' does not belong in Policy '%d'";
        String EVENT_ALERT_UNSUBSCRIBE_EMAIL_ERROR = "Error sending event alert unsubscribe email to %s.";
        String ARMR_PUSH_EMAIL_NOT_SENT = "ARMR push email could not be sent to %s.";
        String TEAM_NOT_FOUND = "Team with id '%d' doesn't exist.";
    }

    interface WebSocketTopics {
        String BASE_URI = "/websocket";
        String BASE_TOPIC_URI = "/topic";
        /**
         * These repeat /topic as literal text instead of building on BASE_TOPIC_URI, so editing
         * that prefix alone leaves them unchanged; "abc" formats to /topic/abc/environment.
         */
        String ENVIRONMENT_REPORT_TOPIC = "/topic/%s/environment";
        String NOTIFICATION_TOPIC_URI = "/topic/%s/notifications/";
    }

    interface Templates {
        /**
         * As strings these fit after a TEMPLATE_FILES base name: event-alert plus .html gives
         * event-alert.html.
         */
        String TEXT_FILENAME_SUFFIX = ".txt";
        String HTML_FILENAME_SUFFIX = ".html";
    }
    /**
     * Placeholders are {} rather than % specifiers, so String.format leaves them untouched; each
     * template's count of {} is the number of arguments it expects, filled left to right.
     */
    interface AuditMessages {
        String ENTITY_CREATED = "'{}' created by '{}'.";
        String ENTITY_UPDATED = "'{}' updated by '{}'.";
        String ENTITY_DELETED = "'{}' deleted by '{}'.";

        /**
         * Arguments in order: the entity, its new values, then who changed it.
         */
        String ENTITY_UPDATED_WITH_NEW_VALUES = "'{}' updated to '{}' by '{}'.";

        String ARMR_RULE_CREATED = "'{}' created for '{}' by '{}'.";
        String ARMR_RULE_UPDATED = "'{}' updated for '{}' by '{}'.";
        String ARMR_RULE_DELETED = "'{}' deleted for '{}' by '{}'.";

        String INSTANCE_REJECTED = "'{}' rejected by '{}'.";
        String INSTANCE_ASSIGNED = "'{}' assigned to '{}' by '{}'.";
        String INSTANCE_UNASSIGNED = "'{}' unassigned from '{}' by '{}'.";
        String INSTANCE_UNDELETED = "'{}' undeleted by '{}'.";

        String APPLICATION_KEY_UPDATED = "Key for '{}' updated by '{}'.";

        String MAIL_SERVER_SETTINGS_DELETED = "Mail server settings deleted by '{}'.";

        /**
         * Arguments in order: mod, application, policy, then who attached it.
         */
        String MOD_ASSIGNED = "ARMR mod '{}' attached to application '{}' through policy '{}' by '{}'.";
    }
    /**
     * The groups differ in form: EventAlert, EventAlertError and EventAlertUnsubscribe give FOLDER
     * without a trailing slash, those three and Otp give SUBJECT_FILE without an extension, and
     * the rest end FOLDER with / and use _subject.txt, so no single way of joining folder, base
     * name and subject suffix fits all of them.
     */
    interface Emails {
        String UNSUBSCRIBE_PATH = "/email-unsubscribe/";

        interface EventAlert {
            String FOLDER = "email/en/event-alert";
            String TEMPLATE_FILES = "event-alert";
            String SUBJECT_FILE = "_subject";
            /**
             * Contains the inline expression [(${severity})], which only a template engine
             * resolves; taken as plain text it shows those characters literally.
             */
            String FALLBACK_SUBJECT = "Event notification for [(${severity})]";
            String EVENT_SEARCH_PATH = "/events/search";
        }

        interface EventAlertError {
            String FOLDER = "email/en/event-alert-error";
            String TEMPLATE_FILES = "event-alert-error";
            String SUBJECT_FILE = "_subject";
            String FALLBACK_SUBJECT = "Notification error for [(${severity})] severity events";
        }

        interface EventAlertUnsubscribe {
            String FOLDER = "email/en/event-alert-unsubscribe";
            String TEMPLATE_FILES = "event-alert-unsubscribe";
            String SUBJECT_FILE = "_subject";
            String FALLBACK_SUBJECT = "Your administrator has unsubscribed you from event alerts";
        }

        interface ForgottenPassword {
            String FOLDER = "email/en/forgotten-password/";
            String TEMPLATE_FILES = "forgotten-password";
            String SUBJECT_FILE = "_subject.txt";
            String RESET_PASS_PATH = "/reset-password/";
            String FALLBACK_SUBJECT = "Forgotten Password";
        }

        interface TestEmail {
            String FOLDER = "email/en/test-mail-server/";
            String TEMPLATE_FILES = "test-mail-server";
            String SUBJECT_FILE = "_subject.txt";
            String FALLBACK_SUBJECT = "Test successful";
        }

        interface Onboarding {
            String FOLDER = "email/en/onboarding/";
            String TEMPLATE_FILES = "onboarding";
            String SUBJECT_FILE = "_subject.txt";
            String CREATE_PASSWORD_PATH = "/create-password/";
            String FALLBACK_SUBJECT = "Your Portal Account";
        }

        interface Unlock {
            String FOLDER = "email/en/unlock/";
            String TEMPLATE_FILES = "unlock";
            String SUBJECT_FILE = "_subject.txt";
            String UNLOCK_ACCOUNT_PATH = "/unlock-account/";
            String FALLBACK_SUBJECT = "Unlock your Account";
        }

        interface Otp {
            String FOLDER = "email/en/otp/";
            String TEMPLATE_FILES = "otp";
            String SUBJECT_FILE = "_subject";
            String FALLBACK_SUBJECT = "Your One Time Password";
        }

        interface ArmrPush {
            String FOLDER = "email/en/armr-push/";
            String TEMPLATE_FILES = "armr-push";
            String SUBJECT_FILE = "_subject.txt";
            String FALLBACK_SUBJECT = "New ARMR applied";
        }
    }

    interface Webhooks {
        interface EventAlert {
            String TITLE_VALUE = "Event notification";
            String RULE_PARAM = "${rule}";
            String APP_NAME_PARAM = "${app_name}";
            String LINK_PARAM = "${link}";
            /**
             * The tokens here must match RULE_PARAM, APP_NAME_PARAM and LINK_PARAM character for
             * character for replacement to fill them; replacing ${rule} with R1 gives Event
             * triggered by rule 'R1'.
             */
            String BODY_VALUE = "Event triggered by rule '${rule}' occurred in application '${app_name}'. For further details, go to ${link}";
        }

        interface EventAlertError {
            String TITLE_VALUE = "Event notification error";
            String SEVERITY_PARAM = "${severity}";
            String ERROR_PARAM = "${error}";
            /**
             * Uses the same ${severity} and ${error} tokens as SEVERITY_PARAM and ERROR_PARAM.
             */
            String BODY_VALUE = "The notification task for ${severity} severity events failed with the error: ${error}";
        }

        interface Test {
            String TITLE_VALUE = "Webhook test title";
            String BODY_VALUE = "Webhook test body";
        }
    }

    interface EventSort {
        String NODE_ID = "nodeId";
        /**
         * The constant name and its value differ: the key is date, not triggeredDate.
         */
        String TRIGGERED_DATE = "date";
        String ACTION = "action";
        String RULE_NAME = "ruleName";
        String MOD_NAME = "modName";
        String OCCURRENCES = "occurrences";
        String SEVERITY = "severity";
        String ARMR_VERSION = "armrVersion";
        String EVENT_TYPE = "eventType";
        String TRIGGER = "trigger";
        String RULE_TYPE = "ruleType";
        String REQUEST_PATH = "requestPath";
        String REQUEST_METHOD = "requestMethod";
    }

    interface EventAlertSort {
        String MOD = "mod";
        String RULE = "rule";
        String ACTION = "action";
        String SEVERITY = "severity";
        String OCCURRENCES = "occurrences";
        String END_DATE = "endDate";
    }

    interface EncodingAlgorithms {
        String BCRYPT = "bcrypt";
        String SHA256 = "sha256";
    }

    interface Elasticsearch {
        /**
         * The underscore is a Java digit separator, so the value is 10000.
         */
        int MAX_BUCKET_SIZE = 10_000;

        /**
         * These are nested keys of an index template body; joined with dots, index and
         * default_pipeline give index.default_pipeline, the flat form in
         * Settings.DEFAULT_PIPELINE.
         */
        interface Template {
            String SETTINGS = "settings";
            String INDEX = "index";
            String DEFAULT_PIPELINE = "default_pipeline";
        }

        /**
         * KEYWORD_TYPE and KEYWORD_FIELD_NAME both hold keyword but name a field type and a
         * subfield; SEPARATOR joins field and subfield, so chain + . + keyword gives
         * chain.keyword, the value of Event.CHAIN_KEYWORD.
         */
        interface Mappings {
            String TYPE_NAME = "type";
            String FORMAT_NAME = "format";
            String FIELDS_NAME = "fields";
            String PROPERTIES_NAME = "properties";
            String DATE_TYPE = "date";
            String TEXT_TYPE = "text";
            String INTEGER_TYPE = "integer";
            String KEYWORD_TYPE = "keyword";
            String KEYWORD_FIELD_NAME = "keyword";
            String SEPARATOR = ".";

        }

        interface Settings {
            String SHARDS = "index.number_of_shards";
            String REPLICAS = "index.number_of_replicas";
            String DEFAULT_PIPELINE = "index.default_pipeline";
            String REFRESH_INTERVAL = "index.refresh_interval";
            String CODEC = "index.codec";
            /**
             * BEST_COMPRESSION is a value for CODEC rather than a key, and
             * DESTRUCTIVE_REQUIRES_NAME is a cluster setting, not an index one.
             */
            String BEST_COMPRESSION = "best_compression";
            String DESTRUCTIVE_REQUIRES_NAME = "action.destructive_requires_name";
        }

        interface Common {
            String WILDCARD = "*";

            interface Sort {
                /**
                 * Elasticsearch accepts _first and _last as a sort's missing option, placing
                 * documents without the field at the start or the end.
                 */
                String FIRST = "_first";
                String LAST = "_last";
            }
        }

        interface Discovery {

            String TEMPLATE_NAME = "discovery-template";

            String CONTROLLER_METHOD_DESCRIPTOR = "controllerMethod.methodDescriptor";

            interface IndexName {
                /**
                 * Discovery index names use _ while event index names use -, and api_discovery
                 * already contains an underscore, so splitting a discovery index name on _ also
                 * splits the prefix.
                 */
                String SEPARATOR = "_";
                String DEFAULT_DISCOVERY_PREFIX = "api_discovery";
            }

            interface Aggregations {
                String ENDPOINT_COMPOSITE = "endpointComposite";
                String CONTROLLER_METHODS = "controllerMethods";
                String METHODS = "methods";
                String NODES = "nodes";
                String TOP_EVENT = "topEvent";
                String ENDPOINT_COUNT = "endpointCount";
            }
        }

        /**
         * The .keyword paths address the keyword subfield, used for exact matching, sorting and
         * aggregations, while REQUEST_PATH addresses the field itself.
         */
        interface Event {

            String TEMPLATE_NAME = "events-template";

            String CHAIN = "chain";

            String CHAIN_KEYWORD = "chain.keyword";

            String MOD_VERSION = "modVersion";

            String MESSAGE = "message";

            String ARMR_MODEL = "metadata.ruleType.keyword";

            /**
             * The metadata paths end in the keys defined under Events.Extensions (outcome, act,
             * httpRequestUri, httpRequestMethod), so renaming one side means renaming the other.
             */
            String OUTCOME = "metadata.outcome.keyword";

            String ACTION = "metadata.act.keyword";

            String REQUEST_PATH = "metadata.httpRequestUri";

            String REQUEST_PATH_KEYWORD = "metadata.httpRequestUri.keyword";

            String REQUEST_METHOD_KEYWORD = "metadata.httpRequestMethod.keyword";

            interface IndexName {
                String DEFAULT_EVENT_PREFIX = "event";
                String DATE_PATTERN = "yyyy.MM.dd";
                /**
                 * Trims three characters: yyyy.MM.dd has length 10, so substring(0, 7) gives
                 * yyyy.MM, and the next line's substring(0, 4) gives yyyy; each trim assumes a dot
                 * and two letters at the end, so DATE_PATTERN must keep that shape.
                 */
                String DATE_MONTH_PATTERN = DATE_PATTERN.substring(0, DATE_PATTERN.length() - 3);
                String DATE_YEAR_PATTERN = DATE_MONTH_PATTERN.substring(0, DATE_MONTH_PATTERN.length() - 3);
                String DATE_MATH_SKIP_OPERATOR = "-";
                /**
                 * Elasticsearch reads an index name wrapped in < and > as a date math expression;
                 * SEPARATOR joins prefix and date, giving event-yyyy.MM.dd in pattern form.
                 */
                String DATE_MATH_OPEN = "<";
                String DATE_MATH_CLOSE = ">";
                String SEPARATOR = "-";
            }

            interface Pipeline {
                String EVENT_PIPELINE_NAME = "event_pipeline";
                String EVENT_CEF_PARSER_PIPELINE_NAME = "event_cef_parser_pipeline";
                String EVENT_CHAIN_PIPELINE_NAME = "event_chain_pipeline";
                String EVENT_TRIGGER_PIPELINE_NAME = "event_trigger_pipeline";
                String EVENT_RULE_TYPE_PIPELINE_NAME = "event_ruleType_pipeline";
            }

            interface Aggregations {
                String CHAINS = "chains";
                String TOP_EVENT = "topEvent";
                String MODS = "mods";
                String RULES = "rules";
                String TRIGGERS = "triggers";
                String NODES = "nodes";
                String SEVERITIES = "severities";
                String ACTIONS = "actions";
                String RULE_TYPES = "ruleTypes";
                String UNIQUE_RULES_COUNT = "uniqueRulesCount";
                String TRIGGERS_COUNT = "triggersCount";
                /**
                 * Unlike its neighbours, this holds the text Unknown rather than an aggregation
                 * name.
                 */
                String MISSING_AGGREGATION_VALUE = "Unknown";
                String ENDPOINTS = "endpoints";
                String UNIQUE_ENDPOINTS_COUNT = "uniqueEndpointsCount";
            }
        }
    }

    interface RulesWizard {
        /**
         * One %s slot, e.g. "Login" gives Mod for Login.
         */
        String MOD_NAME_PATTERN = "Mod for %s";
    }

    interface Armr {
        /**
         * Built from the integer pairs (2, 2) and (2, 12) once, when the interface is initialised.
         */
        ArmrVersion MIN_ARMR_VERSION = ArmrPrimitives.newArmrVersion(2, 2);
        ArmrVersion MAX_ARMR_VERSION = ArmrPrimitives.newArmrVersion(2, 12);
        ArmrString INVALID_NAME_CHARACTER = ArmrPrimitives.newArmrString("|");
        int ARMR_MAX_NAME_LENGTH = 128;
    }

    interface Security {
        /**
         * Short claim names stored inside each token; changing one means claims in tokens issued
         * earlier are no longer found under the new name.
         */
        String JWT_ORG_ID = "oid";
        String JWT_ABSOLUTE_EXPIRATION = "aex";
        String JWT_REQUIRES_MFA = "mfa";
        String JWT_USER_SEED = "uts";

        String REFRESH_COOKIE_NAME = "session_refresh";
        String AUTH_HEADER_NAME = "Authorization";

        String TOKEN_REFRESH_ENDPOINT = "/api/auth/refresh";
        String TOKEN_TYPE = "emt";

        String REQUIRES_MFA_AUTHORITY = "UI_REQUIRES_MFA";
        String AGENT_AUTHORITY = "AGENT_USER";

        interface Agent {
            String ORG_ID_HEADER_NAME = "X-WTK-OrgId";
            String AUTH_HEADER_NAME = "X-WTK-Auth";
            String AUTH_TOKEN_HEADER_NAME = "X-WTK-Token";
        }

        interface ConfigOrder {
            int UI_STATIC_RESOURCES_CONFIG = 98;
            int AGENT_V1_CONFIG = 99;
            int AGENT_V2_CONFIG = 100;
            int IAST_AGENT_V1_CONFIG = 150;
            int ACTUATOR_CONFIG = 200;
            int ADMIN_CONFIG = 300;
            int API_CONFIG = 400;
        }

        interface Saml {
            /**
             * {baseUrl} and {registrationId} stay as literal template variables; SSO_URL becomes
             * {baseUrl}/saml2/sso/{registrationId} and ENTITY_PATTERN
             * {baseUrl}/saml2/{registrationId}.
             */
            String SSO_PATH = "/saml2/sso/{registrationId}";
            String SSO_URL = "{baseUrl}" + SSO_PATH;
            String ENTITY_PATH = "/saml2/{registrationId}";
            String ENTITY_PATTERN = "{baseUrl}" + ENTITY_PATH;
        }
    }

    interface Events {

        interface Extensions {

            interface Outcome {
                String KEY = "outcome";

                interface Values {
                    String SUCCESS = "success";
                    String FAILURE = "failure";
                }
            }

            interface SecurityFeature {
                String KEY = "securityFeature";
            }

            interface Action {
                String KEY = "act";
            }

            interface Request {
                String PATH = "httpRequestUri";
                String METHOD = "httpRequestMethod";
            }
        }
    }

    interface Logging {
        String ORG_ID = "orgId";
    }

}
