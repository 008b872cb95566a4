/*
 * Manages applications and their keys through ApplicationRepository, treating rows marked deleted
 * as absent. Each public method loads the application through findById, which finds only
 * non-deleted rows and otherwise throws NotFoundException. It then changes the entity or one of
 * its keys and saves the whole application, so keys are reached only through their owning
 * application. Create, update and delete also report to the UserActionLogger; the key operations
 * do not. The class-level @Transactional makes each public call run in one transaction.
 */
package portal.domain.iast.application;

import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import portal.core.exception.NotFoundException;
import portal.domain.UserActionLogger;

@Service
@Transactional
public class ApplicationServiceImpl implements ApplicationService {

    /**
     * The logger is named after the ApplicationService interface rather than this class, and it is
     * passed into every userActionLogger call.
     */
    private static final Logger logger = LoggerFactory.getLogger(ApplicationService.class);

    private final ApplicationRepository applicationRepository;
    private final UserActionLogger<Application> userActionLogger;

    public ApplicationServiceImpl(ApplicationRepository applicationRepository,
                                  UserActionLogger<Application> userActionLogger) {
        this.applicationRepository = applicationRepository;
        this.userActionLogger = userActionLogger;
    }

    @Override
    public Application get(int applicationId) {
        return findById(applicationId);
    }

    @Override
    public List<Application> getByFilter(ApplicationFilter applicationFilter) {
        return applicationRepository.findByFilterAndDeletedFalse(applicationFilter);
    }

    @Override
    public int create(NewApplication newApplication) {
        // The name check ignores case and skips deleted rows, so an existing "Shop" blocks "shop"
        // while a deleted "Shop" does not.
        applicationRepository
                .findFirstByNameIgnoreCaseAndDeletedFalse(newApplication.name())
                .ifPresent(a -> {
                    throw new DuplicateApplicationException(newApplication.name());
                });

        Application application = new Application(newApplication);
        Application savedApplication = applicationRepository.save(application);
        userActionLogger.logEntityCreated(logger, savedApplication);
        return savedApplication.getId();
    }

    @Override
    public void update(int id, ApplicationUpdate applicationUpdate) {
        // The filter drops the application being updated, so keeping its own name or only changing
        // its case passes. Because this check runs before findById, a clashing name on a missing
        // id reports a duplicate rather than not found.
        applicationRepository
                .findFirstByNameIgnoreCaseAndDeletedFalse(applicationUpdate.name())
                .filter(a -> a.getId() != id)
                .ifPresent(a -> {
                    throw new DuplicateApplicationException(applicationUpdate.name());
                });

        Application application = findById(id);
        application.applyUpdates(applicationUpdate);
        Application updatedApplication = applicationRepository.save(application);
        userActionLogger.logEntityUpdated(logger, updatedApplication);
    }

    @Override
    public void delete(int applicationId) {
        Application application = findById(applicationId);

        // This is a soft delete: the row is kept and saved with its deleted flag set, and findById
        // stops returning it afterwards.
        application.delete();
        applicationRepository.save(application);
        userActionLogger.logEntityDeleted(logger, application);
    }

    @Override
    public ApplicationKey getKey(int applicationId, int keyId) {
        Application application = findById(applicationId);
        return findKeyById(application, keyId);
    }

    @Override
    public List<ApplicationKey> getKeys(int applicationId) {
        Application application = findById(applicationId);
        // The keys are sorted by id so callers get a stable order whatever order the collection
        // holds.
        return application.getKeys().stream()
                .sorted(Comparator.comparingInt(ApplicationKey::getId))
                .toList();
    }

    @Override
    public ApplicationKey createKey(int applicationId, String name) {
        Application application = findById(applicationId);
        ApplicationKey applicationKey = application.createKey(name);

        // The generated value is read before saving so that the matching key can then be found in
        // the application returned by save.
        String generatedKey = applicationKey.getKey();
        Application savedApplication = applicationRepository.save(application);
        // Optional.get throws NoSuchElementException if the saved application holds no key with
        // that value.
        return savedApplication.getKeyByKey(generatedKey).get();
    }

    @Override
    public void updateKey(int applicationId, int keyId, boolean enabled) {
        Application application = findById(applicationId);
        ApplicationKey applicationKey = findKeyById(application, keyId);
        applicationKey.enable(enabled);
        applicationRepository.save(application);
    }

    @Override
    public String regenerateKey(int applicationId, int keyId) {
        Application application = findById(applicationId);
        ApplicationKey applicationKey = findKeyById(application, keyId);
        applicationKey.generateKey();
        applicationRepository.save(application);
        // Returns the new value produced by generateKey, read after the save.
        return applicationKey.getKey();
    }

    @Override
    public void deleteKey(int applicationId, int keyId) {
        Application application = findById(applicationId);
        ApplicationKey applicationKey = findKeyById(application, keyId);
        applicationKey.delete();
        applicationRepository.save(application);
    }

    @Override
    public ApplicationKey getKeyByValue(int applicationId, String key) {
        Application application = findById(applicationId);
        // The error message names the application id and not the key value.
        return application.getKeyByKey(key)
                .orElseThrow(() -> new NotFoundException("Invalid key for application " + applicationId));
    }

    /**
     * Throws NotFoundException carrying the key id when the application has no key with that id.
     */
    private ApplicationKey findKeyById(Application application, int keyId) {
        return application.getKey(keyId).orElseThrow(() -> new NotFoundException(keyId));
    }

    private Application findById(int id) {
        return applicationRepository.findByIdAndDeletedFalse(id)
                .orElseThrow(() -> new NotFoundException(id));
    }
}
