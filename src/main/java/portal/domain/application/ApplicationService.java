/*
 * Manages applications: it creates and edits them with a case-insensitive name check against
 * non-deleted applications, resolves optional team and policy references, issues and regenerates
 * application keys, soft-deletes applications that have no instances, and moves instances and
 * policies onto and off applications. Each change path loads the application, changes it in place
 * and then sends a notification through the notification service. Several paths also record the
 * change through the user action logger. The policy, instance and team repositories are used only
 * to resolve or update the records linked to an application.
 */
package portal.domain.application;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import portal.core.config.Constants;
import portal.core.exception.DuplicatedEntityException;
import portal.core.exception.ErrorCode;
import portal.core.exception.ResourceNotFoundException;
import portal.domain.BaseCrudService;
import portal.domain.CreateEntityResponse;
import portal.domain.UserActionLogger;
import portal.domain.discovery.DiscoveryEnabled;
import portal.domain.instance.ApplicationInstance;
import portal.domain.instance.Instance;
import portal.domain.instance.InstanceFilter;
import portal.domain.instance.InstanceRepository;
import portal.domain.instance.InstanceStatus;
import portal.domain.notification.NotificationService;
import portal.domain.notification.NotificationType;
import portal.domain.policy.Policy;
import portal.domain.policy.PolicyRepository;
import portal.domain.team.TeamRepository;
import portal.domain.useraccount.Permission;
import portal.domain.useraccount.UserAccount;

@Service
@Transactional
public class ApplicationService extends BaseCrudService<Application, ApplicationRequest, ApplicationRepository> {

  private static final Logger LOG = LoggerFactory.getLogger(ApplicationService.class);

  @Autowired
  private InstanceRepository instanceRepository;

  /**
   * A second repository beside the inherited one, used for filter queries that leave out deleted
   * applications.
   */
  @Autowired
  private ApplicationRepositoryCustom applicationRepository;

  @Autowired
  private UserActionLogger<Application> logger;

  @Autowired
  private NotificationService notificationService;

  @Autowired
  private PolicyRepository policyRepository;

  @Autowired
  private TeamRepository teamRepository;

  /**
   * A name already used by a non-deleted application is rejected, ignoring case, so "Shop" blocks
   * "shop". A team or policy ID that cannot be found throws ResourceNotFoundException before
   * anything is saved.
   */
  public CreateEntityResponse<Integer> create(ApplicationRequest request) {
    if (repository.findTopByNameIgnoreCaseAndDeletedFalse(request.getName()).isPresent()) {
      throw new DuplicatedEntityException(ErrorCode.DUPLICATED_APPLICATION, String.format(Constants.ErrorMessages.DUPLICATED_ENTITY,
              "application", request.getName()));
    }

    Application application = new Application(request);

    request.getTeamId().ifPresent(teamId -> application.setTeam(teamRepository.findById(teamId)
        .orElseThrow(() -> new ResourceNotFoundException(String.format(Constants.ErrorMessages.TEAM_NOT_FOUND, teamId)))));

    request.getPolicyId().ifPresent(policyId -> application.updatePolicy(loadPolicy(policyId)));

    request.getDiscoveryEnabled().ifPresent(discoveryEnabled ->
            application.setDiscoveryEnabled(discoveryEnabled));

    // The key always comes from a random UUID, never from the request, and a new application
    // starts with its key enabled.
    application.setApplicationKey(UUID.randomUUID().toString());
    application.setAppKeyEnabled(true);

    Application savedApplication = repository.save(application);
    logger.logEntityCreated(LOG, savedApplication);
    notificationService.sendApplicationNotification(savedApplication, NotificationType.APPLICATION_CREATED);
    return new CreateEntityResponse<>(savedApplication);
  }

  private Policy loadPolicy(int policyId) {
    return policyRepository.findById(policyId)
            .orElseThrow(() -> new ResourceNotFoundException(String.format(Constants.ErrorMessages.RECORD_NOT_FOUND, policyId)));
  }

  /**
   * The duplicate check skips a match on the entity itself. For example, renaming application 5
   * from "Shop" to "SHOP" finds application 5, so no exception is thrown.
   */
  @Override
  protected void updateFields(Application existing, ApplicationRequest request) {
    Optional<Application> existingApplication =
            repository.findTopByNameIgnoreCaseAndDeletedFalse(request.getName());
    if (existingApplication.isPresent() && !existingApplication.get().getId().equals(existing.getId())) {
      throw new DuplicatedEntityException(ErrorCode.DUPLICATED_APPLICATION,
              String.format(Constants.ErrorMessages.DUPLICATED_ENTITY, "application", request.getName()));
    }

    // Name, description and database are always overwritten, while the discovery flag changes only
    // when the request carries one.
    existing.setName(request.getName());
    existing.setDescription(request.getDescription());
    existing.setDatabase(request.getDatabase());

    request.getDiscoveryEnabled().ifPresent(discoveryEnabled ->
            existing.setDiscoveryEnabled(discoveryEnabled));

    // An absent purge interval clears the stored value to null instead of keeping it, and an
    // absent policy likewise detaches the policy below.
    request.getPurgeIntervalInHours().ifPresentOrElse(purgeInterval -> existing.setPurgeIntervalInHours(purgeInterval),
            () -> existing.setPurgeIntervalInHours(null));


    request.getPolicyId().ifPresentOrElse(
            policyId -> existing.updatePolicy(loadPolicy(policyId)),
            () -> existing.updatePolicy(null));

    // The team is changed only for callers with APPLICATIONS_EDIT. For such callers an absent team
    // ID removes the team, and for all others the team stays as it was, whatever the request
    // holds.
    if (userHasPermission(Permission.APPLICATIONS_EDIT)) {
      request.getTeamId().ifPresentOrElse(teamId -> existing.setTeam(teamRepository.findById(teamId)
              .orElseThrow(() ->
                      new ResourceNotFoundException(String.format(Constants.ErrorMessages.TEAM_NOT_FOUND, teamId)))),
              () -> existing.setTeam(null));
    }
    notificationService.sendApplicationNotification(existing, NotificationType.APPLICATION_UPDATED);
  }


  public ApplicationKey getApplicationKey(Integer applicationId) {
    Application application = load(applicationId);
    return new ApplicationKey(application.isAppKeyEnabled(), application.getApplicationKey());
  }

  /**
   * Only the enabled flag is taken from the request, so the key string in updatedApplicationKey
   * has no effect. The returned pair reflects the stored key.
   */
  public ApplicationKey updateApplicationKey(Integer applicationId,
                                             ApplicationKey updatedApplicationKey) {
    Application application = load(applicationId);

    application.setAppKeyEnabled(updatedApplicationKey.isAppKeyEnabled());
    ApplicationKey appKey = new ApplicationKey(application.isAppKeyEnabled(), application.getApplicationKey());
    notificationService.sendApplicationKeyNotification(application, appKey,
            NotificationType.APPLICATION_KEY_UPDATED);
    return appKey;
  }

  /**
   * The old key is replaced and the new one is always enabled, so a disabled key becomes usable
   * again. Lookups through findByApplicationKeyAndAppKeyEnabledTrue then no longer match the old
   * value.
   */
  public ApplicationKey regenerateApplicationKey(Integer applicationId) {
    Application application = load(applicationId);
    String newAppKey = UUID.randomUUID().toString();
    application.setApplicationKey(newAppKey);

    application.setAppKeyEnabled(true);
    logger.logAppKeyUpdated(LOG, application);
    ApplicationKey appKey = new ApplicationKey(application.isAppKeyEnabled(), application.getApplicationKey());
    notificationService.sendApplicationKeyNotification(application, appKey,
            NotificationType.APPLICATION_KEY_UPDATED);
    return appKey;
  }

  public List<Application> loadAll(ApplicationFilter filter) {
    return applicationRepository.findByFilterAndDeletedFalse(filter);
  }

  /**
   * This is a soft delete that only sets the deleted flag. Deletion is refused with
   * IllegalArgumentException while any instance is still linked to the application.
   */
  @Override
  public void delete(Integer applicationId) {
    Application application = repository.findById(applicationId).orElseThrow(
        () -> new ResourceNotFoundException(String.format(Constants.ErrorMessages.RECORD_NOT_FOUND, applicationId)));
    List<ApplicationInstance> instances = instanceRepository.findByApplicationIds(Collections.singletonList(applicationId));
    if (instances != null && !instances.isEmpty()) {
      throw new IllegalArgumentException(String.format(Constants.ErrorMessages.APP_CANNOT_BE_DELETED,
              applicationId));
    }
    application.setDeleted(true);
    logger.logEntityDeleted(LOG, application);
    notificationService.sendApplicationNotification(application, NotificationType.APPLICATION_DELETED);
  }

  /**
   * A disabled key matches nothing here, so it yields an empty Optional, just as an unknown key
   * does.
   */
  public Optional<Application> findByApplicationKeyAndAppKeyEnabledTrue(String applicationKey) {
    return repository.findByApplicationKeyAndAppKeyEnabledTrue(applicationKey);
  }

  /**
   * The assign pass runs before the unassign pass. An instance ID that appears in both lists
   * therefore ends up with no application, because the second pass sets it last.
   */
  public void updateInstances(Integer applicationId, AssignInstancesRequest request) {
    Application application = load(applicationId);
    assign(request.getAssign(), Optional.of(application));
    assign(request.getUnassign(), Optional.empty());
    logger.logEntityUpdated(LOG, application);
    notificationService.sendApplicationNotification(application, NotificationType.APPLICATION_UPDATED);
  }

  /**
   * An empty Optional means unassign. The filter keeps only non-deleted instances, so unknown or
   * deleted IDs are skipped without error. An empty ID list returns before any query runs.
   */
  private void assign(List<Integer> instanceIds, Optional<Application> application) {
    if (instanceIds.isEmpty()) {
      return;
    }

    InstanceFilter filter = new InstanceFilter();
    filter.setInstanceIds(instanceIds);
    filter.setDeleted(false);

    List<Instance> instances = instanceRepository.findByFilter(filter);

    for (Instance instance : instances) {
      // Every matched instance is marked RULES_UPDATE_PENDING, whether it is being assigned or
      // unassigned.
      instance.setStatus(InstanceStatus.RULES_UPDATE_PENDING);
      if (application.isPresent()) {
        instance.setApplication(application.get());
        notificationService.sendInstanceNotification(instance, NotificationType.INSTANCE_ASSIGNED);
      } else {
        instance.setApplication(null);
        notificationService.sendInstanceNotification(instance, NotificationType.INSTANCE_UNASSIGNED);
      }
    }
  }

  /**
   * The policy is loaded first, so a missing policy throws before any application changes. Attach
   * runs before detach, and an ID in both sets ends up detached, because after the attach step it
   * holds this policy and passes the detach filter.
   */
  public void updateApplicationsOnPolicy(int policyId, Optional<Set<Integer>> applicationsToAttach,
                                         Optional<Set<Integer>> applicationsToDetach) {

    Policy policy = loadPolicy(policyId);

    applicationsToAttach.ifPresent(applicationIds -> attachPolicyToApplications(policy, applicationIds));
    applicationsToDetach.ifPresent(applicationIds -> detachPolicyFromApplications(policy, applicationIds));
  }

  /**
   * Only non-deleted applications are found. One notification covers all of them, after each has
   * been updated and logged.
   */
  private void attachPolicyToApplications(Policy policy, Set<Integer> applicationIds) {
    if (applicationIds.isEmpty()) {
      return;
    }

    ApplicationFilter filter = new ApplicationFilter();
    filter.setApplicationIds(applicationIds);

    List<Application> applications = loadAll(filter);

    for (Application application : applications) {
      application.updatePolicy(policy);
      logger.logEntityUpdated(LOG, application);
    }

    notificationService.sendApplicationsUpdatedNotification(policy,
            NotificationType.POLICY_APPLIED, applications);
  }

  /**
   * An empty ID set returns before any query and sends no notification.
   */
  private void detachPolicyFromApplications(Policy policy, Set<Integer> applicationIds) {
    if (applicationIds.isEmpty()) {
      return;
    }

    ApplicationFilter filter = new ApplicationFilter();
    filter.setApplicationIds(applicationIds);

    // Only the applications that hold this policy are detached and named in the notification.
    List<Application> applications = loadAll(filter).stream()
            .filter(application -> policy.getId().equals(application.getPolicyId()))
            .toList();

    detachPolicy(applications);

    notificationService.sendApplicationsUpdatedNotification(policy, NotificationType.POLICY_DETACHED, applications);
  }

  /**
   * This public method clears and logs the policy on each given application but sends no
   * notification itself.
   */
  public void detachPolicy(final Iterable<Application> applications) {
    for (Application application : applications) {
      application.updatePolicy(null);
      logger.logEntityUpdated(LOG, application);
    }
  }

  public void updateDiscoverySettings(Integer applicationId, DiscoveryEnabled discoveryEnabled) {
    Application application = load(applicationId);

    application.setDiscoveryEnabled(discoveryEnabled);
    // ENABLED selects the enabled notification, and any other value selects the disabled one.
    notificationService.sendDiscoveryApplicationsUpdatedNotification(Collections.singletonList(application),
            discoveryEnabled.equals(DiscoveryEnabled.ENABLED) ? NotificationType.DISCOVERY_APPLICATIONS_ENABLED :
            NotificationType.DISCOVERY_APPLICATIONS_DISABLED);
  }

  /**
   * Returns the non-deleted applications that belong to any of the user's teams.
   */
  public List<Application> getTeamApplicationsForUser(final UserAccount user) {
    ApplicationFilter filter = new ApplicationFilter();
    filter.setTeamIds(user.getTeamIds());

    return applicationRepository.findByFilterAndDeletedFalse(filter);
  }
}
