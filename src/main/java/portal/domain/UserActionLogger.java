/*
 * Writes one info line per user action on an entity, filling an audit message with the entity and
 * the name of the user in Spring Security's current context.
 */
package portal.domain;

import org.slf4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

import portal.core.config.Constants;
import portal.core.config.Constants.AuditMessages;

/**
 * Writes the audit lines for what a user did to an entity.
 */
@Component
public class UserActionLogger<T> {

    /**
     * The caller passes its own Logger, so each line carries the calling class's logger name.
     */
    public void logEntityCreated(Logger log, T entity) {
        log.info(AuditMessages.ENTITY_CREATED, entity, currentUser());
    }

    public void logEntityUpdated(Logger log, T entity) {
        log.info(AuditMessages.ENTITY_UPDATED, entity, currentUser());
    }

    public void logEntityDeleted(Logger log, T entity) {
        log.info(AuditMessages.ENTITY_DELETED, entity, currentUser());
    }

    public void logAppKeyUpdated(Logger log, T application) {
        log.info(AuditMessages.APPLICATION_KEY_UPDATED, application, currentUser());
    }

    private static String currentUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Falls back to Constants.SYSTEM when the context holds no authentication or the
        // authentication has no name.
        return authentication != null && authentication.getName() != null ? authentication.getName() : Constants.SYSTEM;
    }
}
