package portal.domain.multitenancy;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import portal.domain.organization.Organization;
import portal.domain.organization.OrganizationRepository;

/**
 * Knows whether the portal serves several tenants, and sets or clears the tenant of the current thread.
 */
@Service
public class MultiTenancyService {

    final boolean isMultiTenantMode;

    private final OrganizationRepository organizationRepository;

    public MultiTenancyService(@Value("${portal.multitenancy.enabled:false}") boolean isMultiTenantMode,
                               OrganizationRepository organizationRepository) {
        this.isMultiTenantMode = isMultiTenantMode;
        this.organizationRepository = organizationRepository;
    }

    public boolean isMultiTenantMode() {
        return isMultiTenantMode;
    }

    /**
     * In single-tenant mode there is only the shared schema, so nothing is set.
     */
    public void setTenantByTenantIdStr(Optional<String> tenantId) {
        if (isMultiTenantMode) {
            tenantId.ifPresent(TenantIdentifierResolver::setCurrentTenant);
        }
    }

    public void clearTenant() {
        TenantIdentifierResolver.clearCurrentTenant();
    }

    public List<String> getAllTenantIds() {
        return organizationRepository.findAll().stream().map(Organization::id).toList();
    }
}
