package portal.domain.discovery;

/**
 * Narrows an endpoint search: path text (contained, any case), HTTP method and application; a
 * criterion left null does not apply.
 */
public class DiscoveryFilter {

    /**
     * Trimmed; blank counts as absent; *, ? and \ match literally.
     */
    private String path;

    /**
     * Trimmed and upper-cased before an exact match; blank counts as absent.
     */
    private String method;

    private Integer applicationId;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Integer getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(Integer applicationId) {
        this.applicationId = applicationId;
    }
}
