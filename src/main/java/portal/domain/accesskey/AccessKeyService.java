/*
 * Transactional access key service that inherits repository, load and userHasPermission from
 * BaseCrudService and overrides its updateFields and delete. Each change resolves the optional
 * team id through TeamRepository where needed, saves or deletes, then writes an audit line and
 * sends a notification of the matching type. Create draws fresh random bytes for the secret and
 * returns it in the response.
 */
package portal.domain.accesskey;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import portal.core.config.Constants;
import portal.core.exception.ErrorCode;
import portal.core.exception.ResourceNotFoundException;
import portal.domain.BaseCrudService;
import portal.domain.GroupValidator;
import portal.domain.UserActionLogger;
import portal.domain.notification.NotificationService;
import portal.domain.notification.NotificationType;
import portal.domain.team.Team;
import portal.domain.team.TeamRepository;
import portal.domain.useraccount.Permission;

/**
 * Creates, changes and deletes access keys, announcing each change.
 */
@Service
@Transactional
public class AccessKeyService extends BaseCrudService<AccessKey, AccessKeyRequest, AccessKeyRepository> {

    private static final Logger LOG = LoggerFactory.getLogger(AccessKeyService.class);

    /**
     * 32 bytes are 256 bits; Base64 without padding needs ceil(256 / 6) = 43 characters for them.
     */
    private static final int SECRET_BYTES = 32;

    /**
     * One SecureRandom held by the bean and shared by every create call.
     */
    private final SecureRandom random = new SecureRandom();

    @Autowired
    private TeamRepository teamRepository;

    @Autowired
    private UserActionLogger<AccessKey> logger;

    @Autowired
    private NotificationService notificationService;

    public List<AccessKey> loadAll() {
        // Sorted by id so the list comes back in the same order on every call.
        return repository.findAll(Sort.by("id"));
    }

    public CreateAccessKeyResponse create(AccessKeyRequest request) {
        // Checked first, before any secret is drawn or team looked up.
        GroupValidator.validateFields(request, ErrorCode.MANDATORY_FIELD);
        byte[] secret = new byte[SECRET_BYTES];
        random.nextBytes(secret);

        // The URL-safe alphabet without padding keeps +, / and = out of the secret; an unknown
        // team id throws ResourceNotFoundException here, before the save.
        AccessKey accessKey = repository.save(new AccessKey(request.getName(),
                Base64.getUrlEncoder().withoutPadding().encodeToString(secret), loadTeam(request.getTeamId())));
        logger.logEntityCreated(LOG, accessKey);
        notificationService.sendAccessKeyNotification(accessKey, NotificationType.ACCESS_KEY_CREATED);
        return new CreateAccessKeyResponse(accessKey);
    }

    /**
     * Sets the enabled flag from the request, or flips it when the request has none.
     */
    public void toggle(Integer id, AccessKeyRequest request) {
        AccessKey accessKey = load(id);
        // Example: an enabled key with a request lacking enabled ends disabled; with enabled=true
        // it stays enabled. Unlike create, no save call is made here.
        accessKey.setEnabled(request.getEnabled().orElse(!accessKey.isEnabled()));
        logger.logEntityUpdated(LOG, accessKey);
        notificationService.sendAccessKeyNotification(accessKey, NotificationType.ACCESS_KEY_UPDATED);
    }

    /**
     * As with applications, the team changes only for users holding AGENTS_CREDENTIALS_EDIT outside
     * any team, and an absent team then clears it.
     */
    @Override
    protected void updateFields(AccessKey existing, AccessKeyRequest request) {
        GroupValidator.validateFields(request, ErrorCode.MANDATORY_FIELD);
        existing.setName(request.getName());
        // Without this permission a team id in the request is ignored.
        if (userHasPermission(Permission.AGENTS_CREDENTIALS_EDIT)) {
            existing.setTeam(loadTeam(request.getTeamId()));
        }
        logger.logEntityUpdated(LOG, existing);
        notificationService.sendAccessKeyNotification(existing, NotificationType.ACCESS_KEY_UPDATED);
    }

    @Override
    public void delete(Integer id) {
        AccessKey accessKey = load(id);
        // Deleted first, then logged and announced, using the loaded object whose fields are still
        // in memory.
        repository.delete(accessKey);
        logger.logEntityDeleted(LOG, accessKey);
        notificationService.sendAccessKeyNotification(accessKey, NotificationType.ACCESS_KEY_DELETED);
    }

    /**
     * An empty Optional maps to null, meaning no team; a present id with no matching team throws
     * ResourceNotFoundException with TEAM_NOT_FOUND formatted with that id.
     */
    private Team loadTeam(Optional<Integer> teamId) {
        return teamId.map(id -> teamRepository.findById(id).orElseThrow(() ->
                new ResourceNotFoundException(String.format(Constants.ErrorMessages.TEAM_NOT_FOUND, id))))
                .orElse(null);
    }
}
