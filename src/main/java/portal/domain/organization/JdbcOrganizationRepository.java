/*
 * Stores and reads organizations in the organization table through Spring's JdbcClient, mapping
 * each result row onto the Organization record by column name.
 */
package portal.domain.organization;

import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcOrganizationRepository implements OrganizationRepository {

	private final JdbcClient jdbcClient;

	public JdbcOrganizationRepository(JdbcClient jdbcClient) {
		this.jdbcClient = jdbcClient;
	}

	@Override
    public void create(Organization organization) {
        // Only the organization_id and name columns are written; this insert never sets
        // creation_date.
        jdbcClient.sql("INSERT INTO organization (organization_id, name) VALUES (?, ?)")
                .params(organization.id(), organization.name())
                .update();
    }

    @Override
    public Optional<Organization> findById(String id) {
        // Aliasing organization_id to id lets the row map onto the record's id component; when no
        // row matches, the result is an empty Optional.
        return jdbcClient.sql("SELECT organization_id as id, name, creation_date FROM organization WHERE organization_id = ?")
                .params(id)
                .query(Organization.class)
                .optional();
    }

    @Override
    public List<Organization> findAll() {
        return jdbcClient.sql("SELECT organization_id as id, name, creation_date FROM organization")
                .query(Organization.class)
                .list();
    }

}
