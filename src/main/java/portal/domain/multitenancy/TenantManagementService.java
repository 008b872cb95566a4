/*
 * Contract for creating tenants and listing them. createTenant returns the new tenant's id, and
 * Tenant carries its id, name and creation time.
 */
package portal.domain.multitenancy;

import java.time.Instant;
import java.util.List;

import portal.domain.systemsetting.ArmrPushPolicy;

/**
 * Maintenance operations for tenants
 */
public interface TenantManagementService {
    String createTenant(String tenant, String email, ArmrPushPolicy armrPushPolicy);

    List<Tenant> getTenants();

    record Tenant(String id, String name, Instant creationDate) {
    }
}
