package portal.domain.multitenancy;

import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.hibernate.autoconfigure.HibernatePropertiesCustomizer;
import org.springframework.stereotype.Component;

/**
 * Tenant identifier resolver that also implements {@link HibernatePropertiesCustomizer}
 * to register itself as Hibernate's tenant identifier resolver.
 */
@Component
@ConditionalOnProperty(name = "portal.multitenancy.enabled", havingValue = "true")
public class MultitenancyTenantIdentifierResolver extends TenantIdentifierResolver implements HibernatePropertiesCustomizer {
    /**
     * Registering this object lets Hibernate ask it for the current tenant id. This only happens
     * when portal.multitenancy.enabled is true.
     */
    @Override
    public void customize(Map<String, Object> hibernateProperties) {
        hibernateProperties.put(
                "hibernate.tenant_identifier_resolver",
                this
        );
    }
}
