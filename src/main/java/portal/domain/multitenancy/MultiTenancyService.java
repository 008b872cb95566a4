package portal.domain.multitenancy;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.BadCredentialsException;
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
     * In single-tenant mode there is only the shared schema, so nothing is set. In multi-tenant mode
     * an empty or blank id leaves the shared schema in place, and an id that is neither the shared
     * schema nor a stored organization is refused with an AuthenticationException.
     */
    public void setTenantByTenantIdStr(Optional<String> tenantId) {
        if (isMultiTenantMode) {
            Optional<String> id = tenantId.filter(StringUtils::isNotBlank);
            if (id.isPresent() && !TenantIdentifierResolver.DEFAULT_TENANT.equals(id.get())
                    && organizationRepository.findById(id.get()).isEmpty()) {
                throw new BadCredentialsException("Unknown organization: " + id.get());
            }
            id.ifPresent(TenantIdentifierResolver::setCurrentTenant);
        }
    }

    public void clearTenant() {
        TenantIdentifierResolver.clearCurrentTenant();
    }

    public List<String> getAllTenantIds() {
        return organizationRepository.findAll().stream().map(Organization::id).toList();
    }
}
