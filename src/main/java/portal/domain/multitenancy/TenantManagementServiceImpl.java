/*
 * Creates a tenant in a fixed order. First a fresh schema is named with a random UUID and
 * migrated, then an organization row with that id is saved through OrganizationRepository. Next,
 * the tenant context is switched to the new id, so that OrganizationService.create works inside
 * the new schema, and it is cleared afterwards. Listing reads every organization from the
 * repository and maps it to Tenant.
 */
package portal.domain.multitenancy;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

import portal.domain.organization.Organization;
import portal.domain.organization.OrganizationRepository;
import portal.domain.organization.OrganizationService;
import portal.domain.systemsetting.ArmrPushPolicy;

@Service
@ConditionalOnProperty(name = {"portal.multitenancy.enabled", "spring.flyway.enabled"}, havingValue = "true")
public class TenantManagementServiceImpl implements TenantManagementService {

    private static final Logger logger = LoggerFactory.getLogger(TenantManagementServiceImpl.class);
    private final MultiTenancyFlywayMigrationService multiTenancyFlywayMigrationService;
    private final MultiTenancyService multiTenancyService;
    private final OrganizationRepository organizationRepository;
    private final OrganizationService organizationService;

    public TenantManagementServiceImpl(MultiTenancyFlywayMigrationService multiTenancyFlywayMigrationService,
                                       MultiTenancyService multiTenancyService,
                                       OrganizationRepository organizationRepository,
                                       OrganizationService organizationService) {
        this.multiTenancyFlywayMigrationService = multiTenancyFlywayMigrationService;
        this.multiTenancyService = multiTenancyService;
        this.organizationRepository = organizationRepository;
        this.organizationService = organizationService;
    }

    @Override
    public String createTenant(String tenant, String email, ArmrPushPolicy armrPushPolicy) {
        // The schema must exist and be fully migrated before anything is written into it below.
        String organizationId = createNewSchema();

        // Save organization record
        Organization organization = new Organization(organizationId, tenant);
        logger.info("Saving new organization: {}", organization);
        // This save runs before the tenant context is switched, so it is not routed to the new
        // schema.
        organizationRepository.create(organization);

        // Create the organization within the new tenant schema
        multiTenancyService.setTenantByTenantIdStr(Optional.ofNullable(organizationId));
        organizationService.create(tenant, email, Optional.ofNullable(armrPushPolicy));
        // Clearing the tenant keeps later work on this thread from being routed to the new schema.
        multiTenancyService.clearTenant();

        return organizationId;
    }

    @Override
    public List<Tenant> getTenants() {
        return organizationRepository.findAll().stream()
                .map(o -> new Tenant(o.id(), o.name(), o.creationDate()))
                .toList();
    }

    private String createNewSchema() {
        // Create new schema
        String schema = UUID.randomUUID().toString();
        logger.info("Creating schema {}", schema);

        multiTenancyFlywayMigrationService.migrateSchema(schema);
        return schema;
    }
}
