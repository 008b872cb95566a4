/*
 * Builds an activity report from one search over every event index under the configured prefix,
 * and that one query both pages the matching events and counts them per hour. getActivityReport
 * checks the filter and builds the request body as nested maps. It hands the body to search, which
 * returns the parsed response tree. It then reads the hour buckets, the page's hits and the total
 * count back from that tree, so parts missing from the response come out as empty or zero.
 */
package portal.domain.report;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

import portal.core.config.Constants;
import portal.core.config.ElasticsearchProperties;
import portal.core.exception.ErrorCode;
import portal.core.exception.ValidationError;
import portal.core.exception.ValidationException;

/**
 * Reports read from the event indices, where each event document holds the application id and
 * the time it happened.
 */
@Service
public class ReportService {

    static final String APPLICATION_ID = "applicationId";
    static final String TIMESTAMP = "@timestamp";

    private static final String EVENTS_PER_HOUR = "eventsPerHour";
    private static final TypeReference<Map<String, Object>> SOURCE = new TypeReference<>() {
    };

    @Autowired
    private RestClient restClient;

    @Autowired
    private ElasticsearchProperties elasticsearchProperties;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Both dates are required (400 MISSING_DATE for each one left out). The page's sort is not
     * used: events come newest first.
     */
    public ActivityReport getActivityReport(ActivityReportFilter filter, Pageable pageable) throws IOException {
        // Both dates are checked before anything is thrown, so a request that leaves out both gets
        // two errors at once.
        List<ValidationError> missing = new ArrayList<>();
        if (filter.getFromDate() == null) {
            missing.add(new ValidationError(ErrorCode.MISSING_DATE, "fromDate", Constants.ErrorMessages.MISSING_DATE));
        }
        if (filter.getToDate() == null) {
            missing.add(new ValidationError(ErrorCode.MISSING_DATE, "toDate", Constants.ErrorMessages.MISSING_DATE));
        }
        if (!missing.isEmpty()) {
            throw new ValidationException(missing);
        }

        // Both ends are sent as UTC instants, so the filter's offset only shifts the instant:
        // 10:00+02:00 goes out as 08:00:00Z. Filter clauses only include or exclude documents and
        // do not score them.
        Map<String, Object> query = Map.of("bool", Map.of("filter", List.of(
                Map.of("term", Map.of(APPLICATION_ID, filter.getApplicationId())),
                Map.of("range", Map.of(TIMESTAMP, Map.of(
                        "gte", filter.getFromDate().toInstant().toString(),
                        "lte", filter.getToDate().toInstant().toString()))))));
        // from and size come from the page, so page 2 of size 20 gives from 40. track_total_hits
        // makes the total exact rather than capped, and unmapped_type lets indices without the
        // timestamp field be sorted without error.
        Map<String, Object> body = Map.of(
                "query", query,
                "from", pageable.getOffset(),
                "size", pageable.getPageSize(),
                "track_total_hits", true,
                "sort", List.of(Map.of(TIMESTAMP, Map.of("order", "desc", "unmapped_type", "date"))),
                "aggs", Map.of(EVENTS_PER_HOUR, Map.of("date_histogram", Map.of(
                        "field", TIMESTAMP, "calendar_interval", "hour", "format", Constants.HOURLY_PATTERN))));
        JsonNode response = search(body);

        Map<String, Long> eventsPerHour = new LinkedHashMap<>();
        // Buckets arrive oldest first and the LinkedHashMap keeps that order. path yields a
        // missing node when aggregations is absent, so the map is then left empty.
        response.path("aggregations").path(EVENTS_PER_HOUR).path("buckets").forEach(bucket ->
                eventsPerHour.put(bucket.path("key_as_string").asText(), bucket.path("doc_count").asLong()));
        List<Map<String, Object>> events = new ArrayList<>();
        for (JsonNode hit : response.path("hits").path("hits")) {
            events.add(objectMapper.convertValue(hit.path("_source"), SOURCE));
        }
        // PageImpl uses this total, not the number of hits on this page, to work out the page
        // count.
        long total = response.path("hits").path("total").path("value").asLong();
        return new ActivityReport(eventsPerHour, new PageImpl<>(events, pageable, total));
    }

    private JsonNode search(Map<String, Object> body) throws IOException {
        // The wildcard lets one request span every index matching the prefix.
        Request request = new Request("GET", "/" + elasticsearchProperties.getIdxPrefixWithWildcard() + "/_search");
        request.setJsonEntity(objectMapper.writeValueAsString(body));
        // try-with-resources closes the response stream once the tree has been read.
        try (InputStream content = restClient.performRequest(request).getEntity().getContent()) {
            return objectMapper.readTree(content);
        }
    }
}
