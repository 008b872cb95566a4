/*
 * Spring Data CRUD access to system settings, looked up by their SystemSettingCode.
 */
package portal.domain.systemsetting;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SystemSettingRepository extends JpaRepository<SystemSetting, SystemSettingCode> {
}
