package portal.domain.multitenancy;

import org.hibernate.context.spi.CurrentTenantIdentifierResolver;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Tells Hibernate the tenant of the current thread: the one {@link MultiTenancyService} set, else the
 * shared schema. In multi-tenant mode its subclass {@link MultitenancyTenantIdentifierResolver} takes its place.
 */
@Component
@ConditionalOnProperty(name = "portal.multitenancy.enabled", havingValue = "false", matchIfMissing = true)
public class TenantIdentifierResolver implements CurrentTenantIdentifierResolver<String> {

    public static final String DEFAULT_TENANT = "public";

    private static final ThreadLocal<String> CURRENT_TENANT = new ThreadLocal<>();

    static void setCurrentTenant(String tenantId) {
        CURRENT_TENANT.set(tenantId);
    }

    static void clearCurrentTenant() {
        CURRENT_TENANT.remove();
    }

    @Override
    public String resolveCurrentTenantIdentifier() {
        String tenantId = CURRENT_TENANT.get();
        return tenantId != null ? tenantId : DEFAULT_TENANT;
    }

    @Override
    public boolean validateExistingCurrentSessions() {
        return false;
    }
}
