package portal.domain.notification;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessageSendingOperations;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import portal.core.config.Constants;
import portal.domain.accesskey.AccessKey;
import portal.domain.application.Application;
import portal.domain.application.ApplicationKey;
import portal.domain.instance.Instance;
import portal.domain.multitenancy.TenantIdentifierResolver;
import portal.domain.policy.Policy;

/**
 * Announces changes on the current tenant's notification topic. Inside a transaction the message
 * goes out once it commits, so rolled-back changes are not announced.
 */
@Service
public class NotificationService {

    private static final Logger LOG = LoggerFactory.getLogger(NotificationService.class);

    @Autowired
    private SimpMessageSendingOperations messagingTemplate;

    @Autowired
    private TenantIdentifierResolver tenantIdentifierResolver;

    public void sendApplicationNotification(Application application, NotificationType type) {
        send(new Notification(type, List.of(item(application)), null, null, null, null));
    }

    /**
     * Only the enabled flag of the key is sent, never the key itself.
     */
    public void sendApplicationKeyNotification(Application application, ApplicationKey applicationKey,
                                               NotificationType type) {
        send(new Notification(type, List.of(item(application)), null, null, null, applicationKey.isAppKeyEnabled()));
    }

    /**
     * The application is the one the instance is assigned to; none is sent once it is unassigned.
     */
    public void sendInstanceNotification(Instance instance, NotificationType type) {
        List<Notification.Item> applications = instance.isAssigned() ? List.of(item(instance.getApplication())) : null;
        send(new Notification(type, applications, new Notification.Item(instance.getId(), instance.getAlias()),
                null, null, null));
    }

    public void sendApplicationsUpdatedNotification(Policy policy, NotificationType type,
                                                    List<Application> applications) {
        send(new Notification(type, items(applications), null, new Notification.Item(policy.getId(), policy.getName()),
                null, null));
    }

    public void sendDiscoveryApplicationsUpdatedNotification(List<Application> applications, NotificationType type) {
        send(new Notification(type, items(applications), null, null, null, null));
    }

    public void sendAccessKeyNotification(AccessKey accessKey, NotificationType type) {
        send(new Notification(type, null, null, null, new Notification.Item(accessKey.getId(), accessKey.getName()),
                null));
    }

    private void send(Notification notification) {
        String destination = String.format(Constants.WebSocketTopics.NOTIFICATION_TOPIC_URI,
                tenantIdentifierResolver.resolveCurrentTenantIdentifier());
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    convertAndSend(destination, notification);
                }
            });
        } else {
            convertAndSend(destination, notification);
        }
    }

    private void convertAndSend(String destination, Notification notification) {
        LOG.debug("Sending {} to {}", notification.type(), destination);
        messagingTemplate.convertAndSend(destination, notification);
    }

    private static Notification.Item item(Application application) {
        return new Notification.Item(application.getId(), application.getName());
    }

    private static List<Notification.Item> items(List<Application> applications) {
        return applications.stream().map(NotificationService::item).toList();
    }
}
