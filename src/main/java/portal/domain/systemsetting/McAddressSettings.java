package portal.domain.systemsetting;

/**
 * The host and port the UI is reached on, from the LB_UI settings.
 */
public class McAddressSettings {

    private final String lbUiHost;
    private final String lbUiPort;

    /**
     * Either value is null when its setting is not stored; the port stays text.
     */
    public McAddressSettings(String lbUiHost, String lbUiPort) {
        this.lbUiHost = lbUiHost;
        this.lbUiPort = lbUiPort;
    }

    public String getLbUiHost() {
        return lbUiHost;
    }

    public String getLbUiPort() {
        return lbUiPort;
    }
}
