/*
 * Talks to Elasticsearch through the low-level RestClient, writing request bodies as nested Maps
 * with Jackson and reading responses as JsonNode trees, against the index pattern from
 * ElasticsearchProperties. Search counts unique paths with a cardinality aggregation, then pages a
 * composite aggregation over the path keyword; each path bucket carries sub-aggregations for
 * methods, controller methods, nodes and the newest event, which toEndpoint turns into a
 * DiscoveredEndpoint. The system-wide switch lives in a system setting, each application's switch
 * on the Application entity.
 */
package portal.domain.discovery;

import static portal.core.config.Constants.Elasticsearch.Discovery.Aggregations.CONTROLLER_METHODS;
import static portal.core.config.Constants.Elasticsearch.Discovery.Aggregations.ENDPOINT_COMPOSITE;
import static portal.core.config.Constants.Elasticsearch.Discovery.Aggregations.ENDPOINT_COUNT;
import static portal.core.config.Constants.Elasticsearch.Discovery.Aggregations.METHODS;
import static portal.core.config.Constants.Elasticsearch.Discovery.Aggregations.NODES;
import static portal.core.config.Constants.Elasticsearch.Discovery.Aggregations.TOP_EVENT;
import static portal.core.config.Constants.Elasticsearch.MAX_BUCKET_SIZE;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import portal.core.config.Constants;
import portal.core.config.ElasticsearchProperties;
import portal.core.exception.ResourceNotFoundException;
import portal.domain.application.Application;
import portal.domain.application.ApplicationRepository;
import portal.domain.notification.NotificationService;
import portal.domain.notification.NotificationType;
import portal.domain.systemsetting.SystemSettingCode;
import portal.domain.systemsetting.SystemSettingService;

/**
 * Reads the endpoints that agents report into the discovery indices (one document per request
 * seen: application id, node id, timestamp, request path and method, controller method), merged
 * into unique endpoints by path; and keeps the discovery switches, system wide and per application.
 */
@Service
public class DiscoveryService {

    private static final Logger LOG = LoggerFactory.getLogger(DiscoveryService.class);

    static final String APPLICATION_ID = "applicationId";
    static final String NODE_ID = "nodeId";
    static final String TIMESTAMP = "@timestamp";
    static final String PATH = Constants.Events.Extensions.Request.PATH;
    static final String METHOD = Constants.Events.Extensions.Request.METHOD;

    /**
     * Keyword sub-fields hold the exact value, needed for term matches, wildcard matching and
     * aggregations.
     */
    private static final String PATH_KEYWORD = keyword(PATH);
    private static final String METHOD_KEYWORD = keyword(METHOD);
    private static final String NODE_ID_KEYWORD = keyword(NODE_ID);
    private static final String CONTROLLER_METHOD_KEYWORD = keyword(Constants.Elasticsearch.Discovery.CONTROLLER_METHOD_DESCRIPTOR);

    /**
     * Unique endpoints asked for in one composite request; each brings its own sub-buckets, which
     * count against the cluster's bucket limit.
     */
    private static final int ENDPOINTS_PER_REQUEST = 1_000;

    @Autowired
    private RestClient restClient;

    @Autowired
    private ElasticsearchProperties elasticsearchProperties;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private SystemSettingService systemSettingService;

    @Autowired
    private ApplicationRepository applicationRepository;

    @Autowired
    private NotificationService notificationService;

    /**
     * Endpoints ordered by path; the total counts the unique paths that match the filter.
     */
    public Page<DiscoveredEndpoint> search(DiscoveryFilter filter, Pageable pageable) throws IOException {
        // The same filter query feeds both the count and the listing, so total and content agree
        // on what matches.
        Map<String, Object> query = query(filter);
        // size 0 returns no hits, only the aggregation. Cardinality is approximate; counts below
        // precision_threshold are close to exact.
        JsonNode count = search(Map.of("size", 0, "query", query,
                "aggs", Map.of(ENDPOINT_COUNT, Map.of("cardinality",
                        Map.of("field", PATH_KEYWORD, "precision_threshold", MAX_BUCKET_SIZE)))));
        // A missing node reads as 0 through asLong, so a response without the aggregation gives a
        // total of 0.
        long total = count.path("aggregations").path(ENDPOINT_COUNT).path("value").asLong();

        // Loads everything up to the end of the requested page: page 2 of size 20 fetches 40 + 20
        // = 60 endpoints and drops the first 40.
        List<DiscoveredEndpoint> endpoints = loadEndpoints(query, pageable.getOffset() + pageable.getPageSize());
        // A page past the last endpoint gets empty content but keeps the total.
        List<DiscoveredEndpoint> content = pageable.getOffset() < endpoints.size()
                ? endpoints.subList((int) pageable.getOffset(), endpoints.size())
                : List.of();
        return new PageImpl<>(content, pageable, total);
    }

    public List<DiscoveredEndpoint> getAllUniqueEndpoints() throws IOException {
        // Long.MAX_VALUE as the limit means paging runs until the aggregation has no more paths.
        return loadEndpoints(Map.of("match_all", Map.of()), Long.MAX_VALUE);
    }

    public List<DiscoveredEndpoint> getUniqueEndpointsByApplicationId(Integer applicationId) throws IOException {
        DiscoveryFilter filter = new DiscoveryFilter();
        filter.setApplicationId(applicationId);
        return loadEndpoints(query(filter), Long.MAX_VALUE);
    }

    /**
     * DISCOVERY_ENABLED; a missing or unknown value reads as enabled, the default of applications.
     */
    public DiscoverySettings getSettings() {
        // Only the exact string DISABLED maps to DISABLED, so valueOf never sees a name it cannot
        // parse; "disabled" in lower case reads as ENABLED.
        return new DiscoverySettings(systemSettingService.getValue(SystemSettingCode.DISCOVERY_ENABLED)
                .filter(DiscoveryEnabled.DISABLED.name()::equals)
                .map(DiscoveryEnabled::valueOf)
                .orElse(DiscoveryEnabled.ENABLED));
    }

    public void updateSettings(DiscoverySettings discoverySettings) {
        systemSettingService.setValue(SystemSettingCode.DISCOVERY_ENABLED, discoverySettings.getDiscoveryEnabled().name());
        LOG.info("Discovery set to {}.", discoverySettings.getDiscoveryEnabled());
    }

    /**
     * An unknown id fails the whole request before anything is saved; each list that changed
     * applications is announced once.
     */
    @Transactional
    public void updateApplications(DiscoveryApplicationSettings settings) {
        // Both lists load before either changes, so an unknown id in the disable list also stops
        // the enable list.
        List<Application> toEnable = loadApplications(settings.getApplicationIdsToEnable());
        List<Application> toDisable = loadApplications(settings.getApplicationIdsToDisable());
        // Enable runs before disable, so an id in both lists ends disabled and appears in both
        // notifications.
        update(toEnable, DiscoveryEnabled.ENABLED, NotificationType.DISCOVERY_APPLICATIONS_ENABLED);
        update(toDisable, DiscoveryEnabled.DISABLED, NotificationType.DISCOVERY_APPLICATIONS_DISABLED);
    }

    private List<Application> loadApplications(List<Integer> ids) {
        return ids.stream()
                .map(id -> applicationRepository.findById(id).orElseThrow(() ->
                        new ResourceNotFoundException(String.format(Constants.ErrorMessages.RECORD_NOT_FOUND, id))))
                .toList();
    }

    private void update(List<Application> applications, DiscoveryEnabled discoveryEnabled, NotificationType type) {
        // An empty list saves nothing and sends no notification.
        if (applications.isEmpty()) {
            return;
        }
        applications.forEach(application -> application.setDiscoveryEnabled(discoveryEnabled));
        applicationRepository.saveAll(applications);
        notificationService.sendDiscoveryApplicationsUpdatedNotification(applications, type);
    }

    /**
     * All criteria go in the bool filter clause, so they are ANDed without scoring; an empty
     * filter list matches every document.
     */
    private static Map<String, Object> query(DiscoveryFilter filter) {
        List<Object> filters = new ArrayList<>();
        if (filter.getApplicationId() != null) {
            filters.add(Map.of("term", Map.of(APPLICATION_ID, filter.getApplicationId())));
        }
        if (StringUtils.isNotBlank(filter.getMethod())) {
            // Trimmed and upper-cased with Locale.ROOT before the exact term match, so " get "
            // matches GET whatever the default locale.
            filters.add(Map.of("term", Map.of(METHOD_KEYWORD, filter.getMethod().trim().toUpperCase(Locale.ROOT))));
        }
        if (StringUtils.isNotBlank(filter.getPath())) {
            // Example: path a*b is escaped to a\*b and then wrapped in the wildcard on both sides,
            // so the user's star matches a literal star and the search finds the text anywhere in
            // the path.
            String contained = Constants.Elasticsearch.Common.WILDCARD + escapeWildcard(filter.getPath().trim())
                    + Constants.Elasticsearch.Common.WILDCARD;
            filters.add(Map.of("wildcard", Map.of(PATH_KEYWORD, Map.of("value", contained, "case_insensitive", true))));
        }
        return Map.of("bool", Map.of("filter", filters));
    }

    /**
     * Pages through the composite aggregation of unique paths until the limit or the last path.
     */
    private List<DiscoveredEndpoint> loadEndpoints(Map<String, Object> query, long limit) throws IOException {
        List<DiscoveredEndpoint> endpoints = new ArrayList<>();
        JsonNode afterKey = null;
        while (endpoints.size() < limit) {
            // Example: limit 60 asks for 60 in one round; limit 2500 asks for 1000, 1000, then
            // 500.
            int size = (int) Math.min(ENDPOINTS_PER_REQUEST, limit - endpoints.size());
            // A mutable map, unlike Map.of, so after can be added only from the second round on.
            Map<String, Object> composite = new LinkedHashMap<>();
            composite.put("size", size);
            // The single source is named PATH, and toEndpoint reads each bucket's key back under
            // that name; composite buckets come sorted by that key, which gives the path order.
            composite.put("sources", List.of(Map.of(PATH, Map.of("terms", Map.of("field", PATH_KEYWORD)))));
            if (afterKey != null) {
                composite.put("after", afterKey);
            }
            JsonNode aggregation = search(Map.of("size", 0, "query", query,
                            "aggs", Map.of(ENDPOINT_COMPOSITE, Map.of("composite", composite, "aggs", endpointAggregations()))))
                    .path("aggregations").path(ENDPOINT_COMPOSITE);
            JsonNode buckets = aggregation.path("buckets");
            buckets.forEach(bucket -> endpoints.add(toEndpoint(bucket)));
            // A page shorter than asked for, or no after_key, ends the loop; a last page that
            // happens to be full costs one more request, which comes back short.
            if (buckets.size() < size || !aggregation.has("after_key")) {
                break;
            }
            afterKey = aggregation.get("after_key");
        }
        return endpoints;
    }

    private static Map<String, Object> endpointAggregations() {
        // Runs inside every path bucket. The top_hits of size 1 sorted by timestamp descending
        // yields only the newest event's timestamp; unmapped_type date lets indices lacking that
        // field sort instead of failing.
        return Map.of(
                METHODS, terms(METHOD_KEYWORD),
                CONTROLLER_METHODS, terms(CONTROLLER_METHOD_KEYWORD),
                NODES, terms(NODE_ID_KEYWORD),
                TOP_EVENT, Map.of("top_hits", Map.of("size", 1, "_source", List.of(TIMESTAMP),
                        "sort", List.of(Map.of(TIMESTAMP, Map.of("order", "desc", "unmapped_type", "date"))))));
    }

    private static Map<String, Object> terms(String field) {
        // Up to MAX_BUCKET_SIZE values per endpoint, sorted by key, so each list is alphabetical;
        // values beyond that count are cut off.
        return Map.of("terms", Map.of("field", field, "size", MAX_BUCKET_SIZE, "order", Map.of("_key", "asc")));
    }

    private static DiscoveredEndpoint toEndpoint(JsonNode bucket) {
        JsonNode topHits = bucket.path(TOP_EVENT).path("hits").path("hits");
        // lastSeen is null when the bucket has no hit, and asText(null) also gives null when the
        // timestamp is missing from the source.
        String lastSeen = topHits.isEmpty() ? null : topHits.get(0).path("_source").path(TIMESTAMP).asText(null);
        return new DiscoveredEndpoint(bucket.path("key").path(PATH).asText(),
                keys(bucket.path(METHODS)), keys(bucket.path(CONTROLLER_METHODS)), keys(bucket.path(NODES)), lastSeen);
    }

    private static List<String> keys(JsonNode termsAggregation) {
        List<String> keys = new ArrayList<>();
        // A missing sub-aggregation gives an empty list, since path() returns a missing node that
        // iterates as empty.
        termsAggregation.path("buckets").forEach(bucket -> keys.add(bucket.path("key").asText()));
        return keys;
    }

    private JsonNode search(Map<String, Object> body) throws IOException {
        // One GET to _search across every index matching the discovery prefix pattern.
        Request request = new Request("GET", "/" + elasticsearchProperties.getDiscoveryPrefixWithWildcard() + "/_search");
        request.setJsonEntity(objectMapper.writeValueAsString(body));
        // try-with-resources closes the response stream; an error status makes performRequest
        // throw a ResponseException, an IOException, before any parsing.
        try (InputStream content = restClient.performRequest(request).getEntity().getContent()) {
            return objectMapper.readTree(content);
        }
    }

    private static String keyword(String field) {
        return field + Constants.Elasticsearch.Mappings.SEPARATOR + Constants.Elasticsearch.Mappings.KEYWORD_FIELD_NAME;
    }

    private static String escapeWildcard(String text) {
        // Backslash is escaped first so the backslashes added for * and ? are not doubled again;
        // example: a\b? becomes a\\b\?.
        return text.replace("\\", "\\\\").replace("*", "\\*").replace("?", "\\?");
    }
}
