/*
 * Checks the activity report of one application. It writes events straight into the search cluster
 * through the low-level RestClient, then reads them back through the portal's activity endpoint.
 * The report must count only that application's events inside the requested window, per hour. It
 * must also page the events newest first. A second test shows that a report needs both ends of the
 * window.
 */
package portal.domain.report;

import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import portal.domain.application.AppsIntegrationTest;
import portal.domain.discovery.DiscoveryControllerTest;

/**
 * An application's activity from the event indices of the search stand-in on 127.0.0.1:9200.
 */
class ActivityReportTest extends AppsIntegrationTest {

    @Autowired
    private RestClient restClient;

    /**
     * Builds one event document for the fixed test day. The given time is read as UTC, and every
     * event is given the same node.
     */
    private static String event(int app, String time, String message) {
        return "{\"applicationId\":" + app + ",\"nodeId\":\"node-1\",\"@timestamp\":\"2026-01-05T" + time
                + "Z\",\"message\":\"" + message + "\"}";
    }

    @Test
    void countsTheApplicationsEventsPerHourAndPagesThemNewestFirst() throws Exception {
        int app = id(call(admin(), post("/api/applications"),
                "{\"name\":\"" + unique("app") + "\",\"operatingSystem\":\"LINUX\"}").andExpect(status().isCreated()));
        // The day's index is cleared before indexing, so that only the five events below are in
        // it.
        DiscoveryControllerTest.clear(restClient, "event-2026.01.05");
        DiscoveryControllerTest.index(restClient, "event-2026.01.05", event(app, "10:05:00", "first"),
                event(app, "10:40:00", "second"), event(app, "11:30:00", "third"), event(app, "13:00:00", "too late"),
                event(app + 1, "10:30:00", "other application"));
        // The window runs from 10:00 to 12:00. This leaves out the 13:00 event, and the event of
        // application app + 1 belongs to another application.
        String url = "/api/applications/" + app + "/activity?fromDate=2026-01-05T10:00:00Z&toDate=2026-01-05T12:00:00Z";

        // Three events remain: 10:05 and 10:40 in hour 10, and 11:30 in hour 11. That gives counts
        // of 2 and 1, and a total of 3. With size 2 and newest first, page 0 holds third and
        // second.
        call(admin(), get(url + "&size=2"), "").andExpect(status().isOk())
                .andExpect(jsonPath("$.eventsPerHour['2026-01-05 10']").value(2))
                .andExpect(jsonPath("$.eventsPerHour['2026-01-05 11']").value(1))
                .andExpect(jsonPath("$.events.content[*].message", contains("third", "second")))
                .andExpect(jsonPath("$.events.page.totalElements").value(3));
        // Pages count from 0, so page 1 holds the one remaining event, the oldest.
        call(admin(), get(url + "&size=2&page=1"), "")
                .andExpect(jsonPath("$.events.content[*].message", contains("first")));
    }

    @Test
    void refusesAReportWithoutBothDates() throws Exception {
        // Only fromDate is given. The error names the missing parameter, toDate, in expectedValue.
        call(admin(), get("/api/applications/1/activity?fromDate=2026-01-05T10:00:00Z"), "")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$[0].errorCode").value("MISSING_DATE"))
                .andExpect(jsonPath("$[0].expectedValue").value("toDate"));
    }
}
