/*
 * Applies the Flyway migrations in classpath:db/migration-postgresql to one named schema per call,
 * using the application's shared DataSource. The bean exists only when spring.flyway.enabled is
 * true. Because the tenant is set as the default schema, each schema keeps its own history table,
 * named by spring.flyway.table or flyway_schema_history by default.
 */
package portal.domain.multitenancy;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * Flyway migration service to run migrations for tenant schemas
 */
@Service
@ConditionalOnProperty(name = "spring.flyway.enabled", havingValue = "true")
public class MultiTenancyFlywayMigrationService {
    private static final Logger logger = LoggerFactory.getLogger(MultiTenancyFlywayMigrationService.class);
    private final DataSource dataSource;
    private final String schemaHistoryTable;

    public MultiTenancyFlywayMigrationService(DataSource dataSource,
                                              @Value("${spring.flyway.table:flyway_schema_history}") String schemaHistoryTable) {
        this.dataSource = dataSource;
        this.schemaHistoryTable = schemaHistoryTable;
    }

    public void migrateSchema(String tenant) {
        logger.info("Flyway migrate for {}", tenant);

        // With defaultSchema set, Flyway creates the schema when it is missing. baselineOnMigrate
        // lets a schema that already has objects but no history table be baselined instead of
        // rejected, and target LATEST applies every pending migration.
        Flyway tenantDbMigration = Flyway.configure()
                .dataSource(dataSource)
                .locations("classpath:db/migration-postgresql")
                .target(MigrationVersion.LATEST)
                .baselineOnMigrate(true)
                .table(schemaHistoryTable)
                .defaultSchema(tenant)
                .load();
        // A failing migration throws here, so the completion message is logged only on success.
        tenantDbMigration.migrate();

        logger.info("Flyway migration complete for {}", tenant);
    }
}
