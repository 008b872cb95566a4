/*
 * Persistence contract for organizations: create one, look one up by id, or list them all.
 */
package portal.domain.organization;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Repository;

@Repository
public interface OrganizationRepository {

    void create(Organization organization);

    Optional<Organization> findById(String id);

    List<Organization> findAll();

}
