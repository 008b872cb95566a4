package portal.domain.discovery;

import java.util.List;

/**
 * One unique endpoint reported by the agents' discovery: its request path, the HTTP methods and
 * controller methods seen for it, the nodes that reported it, and when it was last reported.
 */
public class DiscoveredEndpoint {

    /**
     * Methods, controller methods and nodes come sorted by key and capped at MAX_BUCKET_SIZE
     * entries each.
     */
    private final String path;
    private final List<String> methods;
    private final List<String> controllerMethods;
    private final List<String> nodes;
    /**
     * The timestamp text as stored in the newest event; null when no event carries one.
     */
    private final String lastSeen;

    /**
     * Lists are stored as passed, not copied.
     */
    public DiscoveredEndpoint(String path, List<String> methods, List<String> controllerMethods,
                              List<String> nodes, String lastSeen) {
        this.path = path;
        this.methods = methods;
        this.controllerMethods = controllerMethods;
        this.nodes = nodes;
        this.lastSeen = lastSeen;
    }

    public String getPath() {
        return path;
    }

    public List<String> getMethods() {
        return methods;
    }

    public List<String> getControllerMethods() {
        return controllerMethods;
    }

    public List<String> getNodes() {
        return nodes;
    }

    public String getLastSeen() {
        return lastSeen;
    }
}
