package portal.domain.notification;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * The message sent on the notification topic: its type and the ids and names of what changed;
 * parts that do not apply are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record Notification(NotificationType type, List<Item> applications, Item instance, Item policy,
                           Item accessKey, Boolean appKeyEnabled) {

    /**
     * One changed entity, by id and name.
     */
    public record Item(Integer id, String name) {
    }
}
