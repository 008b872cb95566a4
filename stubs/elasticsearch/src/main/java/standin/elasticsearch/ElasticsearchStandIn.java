/*
 * Stands in for the Elasticsearch cluster that the portal reads discovery and event documents
 * from (elasticsearch.cluster.urls). No Elasticsearch server can be had here, so this starts one
 * embedded OpenSearch node, which answers the same REST search API, on 127.0.0.1.
 */
package standin.elasticsearch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import org.opensearch.Version;
import org.opensearch.action.admin.cluster.health.ClusterHealthRequest;
import org.opensearch.cluster.health.ClusterHealthStatus;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.node.InternalSettingsPreparer;
import org.opensearch.node.Node;
import org.opensearch.plugins.PluginInfo;
import org.opensearch.transport.Netty4ModulePlugin;

/**
 * Starts one single-node cluster: HTTP on 127.0.0.1 and the port given as the first argument
 * (9200 when none is given), data in a temporary folder that is removed on exit. Prints a line
 * once the cluster health reaches yellow, then runs until it is stopped.
 */
public class ElasticsearchStandIn {

    /**
     * A node that loads the plugins found on the classpath instead of a plugins folder.
     */
    static class ClasspathPluginsNode extends Node {
        ClasspathPluginsNode(Settings settings, Collection<PluginInfo> plugins) {
            super(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> "stand-in"),
                    plugins, true);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
        Path home = Files.createTempDirectory("es-stand-in");

        // Disk thresholds are off, unlike a default Elasticsearch node, which can block writes
        // once disk watermarks are passed. Data lives in a temporary folder and is lost on exit.
        Settings settings = Settings.builder()
                .put("cluster.name", "stand-in")
                .put("node.name", "stand-in")
                .put("discovery.type", "single-node")
                .put("network.host", "127.0.0.1")
                .put("http.port", port)
                .put("transport.port", "0")
                .put("path.home", home.toString())
                .put("path.data", home.resolve("data").toString())
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build();
        PluginInfo netty = new PluginInfo(Netty4ModulePlugin.class.getSimpleName(), "classpath plugin", "NA",
                Version.CURRENT, "21", Netty4ModulePlugin.class.getName(), List.of(), false);

        Node node = new ClasspathPluginsNode(settings, List.of(netty)).start();
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
                try (Stream<Path> files = Files.walk(home)) {
                    files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            } catch (Exception e) {
                System.err.println("Stand-in stop: " + e);
            }
            stopped.countDown();
        }));

        ClusterHealthStatus status = node.client().admin().cluster()
                .health(new ClusterHealthRequest().waitForYellowStatus().timeout(TimeValue.timeValueMinutes(1)))
                .actionGet().getStatus();
        System.out.println("Elasticsearch stand-in ready on http://127.0.0.1:" + port + " (" + status + ")");
        stopped.await();
    }
}
