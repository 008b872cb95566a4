package portal.domain.report;

import java.util.Map;

import org.springframework.data.domain.Page;

/**
 * An application's events in a time range: how many fell in each hour (keyed in
 * {@link portal.core.config.Constants#HOURLY_PATTERN}, oldest first) and one page of the events
 * themselves, newest first, as they are stored.
 */
public class ActivityReport {

    /**
     * An hour appears only if the search returned a bucket for it; counts are per hour, not
     * running totals.
     */
    private final Map<String, Long> eventsPerHour;
    private final Page<Map<String, Object>> events;

    public ActivityReport(Map<String, Long> eventsPerHour, Page<Map<String, Object>> events) {
        this.eventsPerHour = eventsPerHour;
        this.events = events;
    }

    public Map<String, Long> getEventsPerHour() {
        return eventsPerHour;
    }

    public Page<Map<String, Object>> getEvents() {
        return events;
    }
}
