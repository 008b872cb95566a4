package portal.domain.application;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An application's key and whether it is enabled; read, and sent back to enable or disable it.
 */
public class ApplicationKey {

    private final boolean appKeyEnabled;

    private final String applicationKey;

    /**
     * The fields are final, so Jackson builds instances through this constructor; a body without
     * appKeyEnabled reads as false.
     */
    @JsonCreator
    public ApplicationKey(@JsonProperty("appKeyEnabled") boolean appKeyEnabled,
                          @JsonProperty("applicationKey") String applicationKey) {
        this.appKeyEnabled = appKeyEnabled;
        this.applicationKey = applicationKey;
    }

    public boolean isAppKeyEnabled() {
        return appKeyEnabled;
    }

    public String getApplicationKey() {
        return applicationKey;
    }
}
