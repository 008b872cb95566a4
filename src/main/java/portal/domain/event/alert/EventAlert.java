package portal.domain.event.alert;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;

import org.springframework.web.util.UriComponentsBuilder;

import portal.core.config.Constants;
import portal.domain.instance.Instance;

/**
 * An alert raised when the events of one rule on one instance occurred a number of times within
 * a period; it is mailed to the subscribed users with a link to those events.
 */
public class EventAlert {

    private final String rule;

    /**
     * The number of times the rule's events occurred between startDate and endDate.
     */
    private final long occurrences;

    /**
     * Must not be null: toURI and toString both dereference it.
     */
    private final Instance instance;

    private final Instant startDate;

    private final Instant endDate;

    public EventAlert(String rule, long occurrences, Instance instance, Instant startDate, Instant endDate) {
        this.rule = rule;
        this.occurrences = occurrences;
        this.instance = instance;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getRule() {
        return rule;
    }

    public long getOccurrences() {
        return occurrences;
    }

    public Instance getInstance() {
        return instance;
    }

    /**
     * The link to the event search of the UI, filtered on this alert's rule, instance and period.
     */
    public URI toURI(String baseUrl) throws URISyntaxException {
        // encode() percent-encodes the values, so a rule name with spaces or an ampersand stays a
        // single parameter. The instants are written in ISO-8601 form.
        return new URI(UriComponentsBuilder.fromUriString(baseUrl)
                .path(Constants.Emails.EventAlert.EVENT_SEARCH_PATH)
                .queryParam(Constants.EventSort.RULE_NAME, rule)
                .queryParam(Constants.EventSort.NODE_ID, instance.getId())
                .queryParam("from", startDate)
                .queryParam("to", endDate)
                .encode()
                .toUriString());
    }

    @Override
    public String toString() {
        // Shows the alias rather than the id, so the line names the instance as users know it.
        return "EventAlert[rule=" + rule + ", occurrences=" + occurrences + ", instance="
                + instance.getAlias() + ", startDate=" + startDate + ", endDate=" + endDate + "]";
    }
}
