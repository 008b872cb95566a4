package portal.domain.application;

import java.util.List;

/**
 * Application queries that Spring Data cannot derive from a method name.
 */
public interface ApplicationRepositoryCustom {

    /**
     * Spring Data finds the implementation by the Impl suffix on this interface's name.
     */
    List<Application> findByFilterAndDeletedFalse(ApplicationFilter filter);
}
