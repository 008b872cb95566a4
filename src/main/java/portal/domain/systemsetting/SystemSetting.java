/*
 * Maps one row of the system_setting table. The row is keyed by the setting code, stored as the
 * enum constant's name, and its value is free text that SystemSettingService parses for each
 * setting.
 */
package portal.domain.systemsetting;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * One stored setting: its code and its value as text.
 */
@Entity
@Table(name = "system_setting")
public class SystemSetting {

    /**
     * Stored by constant name, so rows saved under a renamed constant's old name no longer match
     * it.
     */
    @Id
    @Enumerated(EnumType.STRING)
    @Column(name = "code")
    private SystemSettingCode code;

    @Column(name = "value")
    private String value;

    protected SystemSetting() {
    }

    public SystemSetting(SystemSettingCode code, String value) {
        this.code = code;
        this.value = value;
    }

    public SystemSettingCode getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
