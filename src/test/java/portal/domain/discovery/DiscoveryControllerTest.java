/*
 * Tests the discovery endpoints against a search cluster that the test writes into directly
 * through the low-level RestClient. Each test first drops the test index, then indexes request
 * documents built by seen and reads them back through the API as administrator. index and clear
 * are public and static, so other test classes can call them as well. The last test points the
 * client at a node that cannot be reached, and afterwards restores the original nodes.
 */
package portal.domain.discovery;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;

import org.apache.http.HttpHost;
import org.elasticsearch.client.Node;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import portal.domain.application.AppsIntegrationTest;

/**
 * Discovery against the search stand-in on 127.0.0.1:9200: endpoints written there
 * come back merged by path, filtered and paged; the switches; and 504 while the cluster is down.
 */
public class DiscoveryControllerTest extends AppsIntegrationTest {

    @Autowired
    private RestClient restClient;

    /**
     * Writes documents into the given index (bulk, visible at once).
     */
    public static void index(RestClient client, String index, String... documents) throws Exception {
        StringBuilder body = new StringBuilder();
        for (String document : documents) {
            // Bulk format: an action line {"index":{}} followed by the document, each ending in a
            // newline; the empty action leaves the document id to the cluster.
            body.append("{\"index\":{}}\n").append(document).append('\n');
        }
        // refresh=true makes the documents searchable before the request returns, so the API calls
        // that follow can see them.
        Request request = new Request("POST", "/" + index + "/_bulk?refresh=true");
        request.setJsonEntity(body.toString());
        client.performRequest(request);
    }

    /**
     * Drops an index the tests write, so documents of an earlier run (application ids start anew
     * with the test database) are not counted.
     */
    public static void clear(RestClient client, String index) throws Exception {
        Request request = new Request("DELETE", "/" + index);
        // ignore=404 keeps a missing index, as on a first run, from being treated as an error.
        request.addParameter("ignore", "404");
        client.performRequest(request);
    }

    @BeforeEach
    void clearTestIndex() throws Exception {
        clear(restClient, "api_discovery_test");
    }

    private int newApplication() throws Exception {
        return id(call(admin(), post("/api/applications"),
                "{\"name\":\"" + unique("app") + "\",\"operatingSystem\":\"LINUX\"}").andExpect(status().isCreated()));
    }

    /**
     * Builds one observed request of app on node, for the given path and method, stamped at the
     * given hour; the descriptor is "Api." plus the lower-cased method, e.g. Api.get() for GET.
     */
    private static String seen(int app, String node, String path, String method, String hour) {
        return "{\"applicationId\":" + app + ",\"nodeId\":\"" + node + "\",\"@timestamp\":\"2026-01-05T" + hour
                + ":00:00Z\",\"httpRequestUri\":\"" + path + "\",\"httpRequestMethod\":\"" + method
                + "\",\"controllerMethod\":{\"methodDescriptor\":\"Api." + method.toLowerCase() + "()\"}}";
    }

    @Test
    void listsUniqueEndpointsOverallAndPerApplication() throws Exception {
        int app = newApplication();
        int other = newApplication();
        String path = "/" + unique("users");
        // Three sightings of one path by app, across two nodes and two methods, plus a different
        // path seen for the other application.
        index(restClient, "api_discovery_test", seen(app, "node-b", path, "GET", "10"),
                seen(app, "node-a", path, "POST", "12"), seen(app, "node-a", path, "GET", "11"),
                seen(other, "node-c", path + "/other", "GET", "10"));

        // The three sightings merge into one entry. Its methods, nodes and controller methods come
        // out sorted and free of repeats, and lastSeen is the latest timestamp, that of the POST
        // at hour 12.
        call(admin(), get("/api/discovery/endpoints"), "").andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.path == '" + path + "')].methods[*]", contains("GET", "POST")))
                .andExpect(jsonPath("$[?(@.path == '" + path + "')].nodes[*]", contains("node-a", "node-b")))
                .andExpect(jsonPath("$[?(@.path == '" + path + "')].controllerMethods[*]", contains("Api.get()", "Api.post()")))
                .andExpect(jsonPath("$[?(@.path == '" + path + "')].lastSeen", contains("2026-01-05T12:00:00Z")))
                .andExpect(jsonPath("$[*].path", hasItem(path + "/other")));
        // The per-application list holds only this application's path, not the other
        // application's.
        call(admin(), get("/api/applications/" + app + "/discovery/endpoints"), "").andExpect(status().isOk())
                .andExpect(jsonPath("$[*].path", contains(path)));
    }

    @Test
    void searchFiltersByApplicationPathAndMethodAndPagesByPath() throws Exception {
        int app = newApplication();
        String token = unique("orders");
        // Three paths contain the token and one does not.
        index(restClient, "api_discovery_test", seen(app, "n", "/a/" + token, "GET", "10"),
                seen(app, "n", "/b/" + token, "POST", "10"), seen(app, "n", "/c/" + token, "GET", "10"),
                seen(app, "n", "/d/other", "GET", "10"));

        // The path filter matches the upper-cased token, so matching ignores case. With size 2,
        // page 1 is the second page and holds only the third of the 3 matches: /c/ comes after /a/
        // and /b/ when sorted by path.
        call(admin(), get("/api/discovery/endpoints/search?applicationId=" + app + "&path=" + token.toUpperCase()
                + "&size=2&page=1"), "").andExpect(status().isOk())
                .andExpect(jsonPath("$.content[*].path", contains("/c/" + token)))
                .andExpect(jsonPath("$.page.totalElements").value(3));
        // With no application filter, the lower-case method "post" still picks out the single POST
        // sighting.
        call(admin(), get("/api/discovery/endpoints/search?path=" + token + "&method=post"), "")
                .andExpect(jsonPath("$.content[*].path", contains("/b/" + token)))
                .andExpect(jsonPath("$.page.totalElements").value(1));
    }

    @Test
    void readsAndWritesTheSettingAndSwitchesApplications() throws Exception {
        call(admin(), put("/api/discovery/settings"), "{\"discoveryEnabled\":\"DISABLED\"}").andExpect(status().isNoContent());
        call(admin(), get("/api/discovery/settings"), "").andExpect(jsonPath("$.discoveryEnabled").value("DISABLED"));
        call(admin(), put("/api/discovery/settings"), "{\"discoveryEnabled\":\"ENABLED\"}").andExpect(status().isNoContent());
        call(admin(), get("/api/discovery/settings"), "").andExpect(jsonPath("$.discoveryEnabled").value("ENABLED"));
        // A body without discoveryEnabled is refused with 400.
        call(admin(), put("/api/discovery/settings"), "{}").andExpect(status().isBadRequest());

        int on = newApplication();
        int off = newApplication();
        // on is disabled first so the bulk request can be seen to enable it, while the same
        // request disables off.
        call(admin(), put("/api/applications/" + on + "/discovery/settings"), "{\"discoveryEnabled\":\"DISABLED\"}");
        call(admin(), put("/api/discovery/applications"),
                "{\"applicationIdsToEnable\":[" + on + "],\"applicationIdsToDisable\":[" + off + "]}")
                .andExpect(status().isNoContent());
        call(admin(), get("/api/applications/" + on), "").andExpect(jsonPath("$.discoveryEnabled").value("ENABLED"));
        call(admin(), get("/api/applications/" + off), "").andExpect(jsonPath("$.discoveryEnabled").value("DISABLED"));
        // An unknown application id in the bulk switch answers 404.
        call(admin(), put("/api/discovery/applications"), "{\"applicationIdsToEnable\":[987654]}")
                .andExpect(status().isNotFound());
    }

    @Test
    void answers504WhileTheSearchServerIsDown() throws Exception {
        List<Node> nodes = restClient.getNodes();
        // The only node becomes one where no server answers, so every search call fails to
        // connect.
        restClient.setNodes(List.of(new Node(HttpHost.create("http://127.0.0.1:1"))));
        try {
            // Both the discovery list and application activity answer 504 with ES_UNAVAILABLE when
            // the cluster cannot be reached.
            call(admin(), get("/api/discovery/endpoints"), "").andExpect(status().isGatewayTimeout())
                    .andExpect(jsonPath("$.errorCode").value("ES_UNAVAILABLE"));
            call(admin(), get("/api/applications/1/activity?fromDate=2026-01-05T00:00:00Z&toDate=2026-01-06T00:00:00Z"), "")
                    .andExpect(status().isGatewayTimeout()).andExpect(jsonPath("$.errorCode").value("ES_UNAVAILABLE"));
        } finally {
            // The original nodes are put back in finally, so a failed assertion does not leave the
            // client pointing nowhere for later tests.
            restClient.setNodes(nodes);
        }
    }
}
