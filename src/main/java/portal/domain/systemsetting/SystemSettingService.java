/*
 * Works as a key-value store over SystemSettingRepository. getValue and setValue read and write
 * one setting as text, and each load method gathers several codes into one typed object, parsing
 * the text on the way. Nothing is cached, so each load reads every code it needs from the
 * repository. Malformed stored text surfaces as a runtime exception from the load methods.
 */
package portal.domain.systemsetting;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and writes the stored system settings, and groups them into the settings objects callers use.
 */
@Service
public class SystemSettingService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final SystemSettingRepository systemSettingRepository;

    public SystemSettingService(SystemSettingRepository systemSettingRepository) {
        this.systemSettingRepository = systemSettingRepository;
    }

    /**
     * Empty when no row exists and also when the row holds null, because Optional.map turns a null
     * result into empty; storing null therefore reads back as unset.
     */
    public Optional<String> getValue(SystemSettingCode code) {
        return systemSettingRepository.findById(code).map(SystemSetting::getValue);
    }

    @Transactional
    public void setValue(SystemSettingCode code, String value) {
        // Changes the existing row if there is one and otherwise creates it; a null value is saved
        // as a row, not deleted.
        SystemSetting setting = systemSettingRepository.findById(code).orElseGet(() -> new SystemSetting(code, value));
        setting.setValue(value);
        systemSettingRepository.save(setting);
    }

    /**
     * Each part becomes null when unset. Present but malformed text throws, e.g. an unknown mode
     * name from valueOf or a non-numeric role id from Integer.valueOf.
     */
    public SamlSettings loadSamlSettings() {
        SamlSettings settings = new SamlSettings(getValue(SystemSettingCode.SAML_USER_PROVISIONING_MODE)
                .map(SamlUserProvisioningMode::valueOf).orElse(null));
        settings.setDefaultRoleId(getValue(SystemSettingCode.SAML_DEFAULT_ROLE_ID).map(Integer::valueOf).orElse(null));
        settings.setRoleMappings(getValue(SystemSettingCode.SAML_ROLE_MAPPINGS).map(SystemSettingService::readMap).orElse(null));
        settings.setGroupsAttribute(getValue(SystemSettingCode.SAML_GROUPS_ATTRIBUTE).orElse(null));
        return settings;
    }

    /**
     * Null when no mail server host is stored.
     */
    public MailServerSettings loadEmailSettings() {
        // Only the host decides whether any settings are returned. The enabled flag defaults to
        // false and is true only for text equal to true, ignoring case. A non-numeric port throws
        // NumberFormatException.
        return getValue(SystemSettingCode.EMAIL_SERVER_HOST)
                .map(host -> new MailServerSettings(
                        getValue(SystemSettingCode.EMAIL_SERVER_ENABLED).map(Boolean::parseBoolean).orElse(false),
                        host,
                        getValue(SystemSettingCode.EMAIL_SERVER_PORT).map(Integer::valueOf).orElse(null),
                        getValue(SystemSettingCode.EMAIL_SERVER_USERNAME).orElse(null),
                        getValue(SystemSettingCode.EMAIL_SERVER_PASSWORD).orElse(null),
                        getValue(SystemSettingCode.EMAIL_SERVER_FROM_NAME).orElse(null),
                        getValue(SystemSettingCode.EMAIL_SERVER_FROM_ADDRESS).orElse(null)))
                .orElse(null);
    }

    public McAddressSettings loadMcAddressSettings() {
        return new McAddressSettings(getValue(SystemSettingCode.LB_UI_HOST).orElse(null),
                getValue(SystemSettingCode.LB_UI_PORT).orElse(null));
    }

    /**
     * Reads a JSON object into a string map, e.g. {"a":"1"} gives one entry a to 1; text Jackson
     * cannot read that way is rethrown as IllegalStateException.
     */
    private static Map<String, String> readMap(String json) {
        try {
            return MAPPER.readValue(json, new TypeReference<Map<String, String>>() {
            });
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Invalid SAML role mappings setting", e);
        }
    }
}
