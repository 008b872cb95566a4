/*
 * On every ContextRefreshedEvent, if MultiTenancyService reports multi-tenant mode, this runs
 * Flyway migrations for each known tenant schema through MultiTenancyFlywayMigrationService. The
 * component exists only when spring.flyway.enabled is true. Migrations already applied are skipped
 * by Flyway, so a repeated refresh only applies pending ones.
 */
package portal.domain.multitenancy;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Run flyway migrations for all tenant schemas on startup
 */
@Component
@ConditionalOnProperty(name = "spring.flyway.enabled", havingValue = "true")
public class MultiTenancyFlywayMigrationTask {
    private static final Logger logger = LoggerFactory.getLogger(MultiTenancyFlywayMigrationTask.class);
    private final MultiTenancyService multiTenancyService;
    private final MultiTenancyFlywayMigrationService multiTenancyFlywayMigrationService;

    public MultiTenancyFlywayMigrationTask(MultiTenancyService multiTenancyService,
                                           MultiTenancyFlywayMigrationService multiTenancyFlywayMigrationService) {
        this.multiTenancyService = multiTenancyService;
        this.multiTenancyFlywayMigrationService = multiTenancyFlywayMigrationService;
    }


    /**
     * Run up flyway migrations for all tenant schemas
     */
    @EventListener(ContextRefreshedEvent.class)
    public void runMigrations() {
        // In single-tenant mode nothing is migrated here.
        if (multiTenancyService.isMultiTenantMode) {
            logger.info("Running multitenant flyway migrations");
            List<String> tenants = multiTenancyService.getAllTenantIds();
            // Tenants are migrated one at a time in list order. An exception from one schema ends
            // the loop, leaving the tenants after it unmigrated.
            tenants.forEach(tenant -> multiTenancyFlywayMigrationService.migrateSchema(tenant));
        }
    }
}
