package portal.domain.application;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Applications by id, name and key; filtered queries come from {@link ApplicationRepositoryCustom}.
 */
public interface ApplicationRepository extends JpaRepository<Application, Integer>, ApplicationRepositoryCustom {

    /**
     * Top takes the first match, so several live applications sharing a name in any case do not
     * fail the lookup.
     */
    Optional<Application> findTopByNameIgnoreCaseAndDeletedFalse(String name);

    /**
     * Keys that are disabled are not found.
     */
    Optional<Application> findByApplicationKeyAndAppKeyEnabledTrue(String applicationKey);
}
