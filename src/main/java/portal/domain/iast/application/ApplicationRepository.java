/*
 * Data access for applications, with lookups that skip soft-deleted rows.
 */
package portal.domain.iast.application;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository("iastApplicationRepository")
public interface ApplicationRepository
		extends JpaRepository<Application, Integer>, JpaSpecificationExecutor<Application> {

	Optional<Application> findFirstByNameIgnoreCaseAndDeletedFalse(String name);

	Optional<Application> findByIdAndDeletedFalse(Integer id);

	/**
	 * Builds a specification from the filter with deleted rows excluded, and returns every match.
	 */
	default List<Application> findByFilterAndDeletedFalse(ApplicationFilter filter) {
		return findAll(ApplicationSpecifications.fromFilterAndDeletedFalse(filter));
	}
}
