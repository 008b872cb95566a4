/*
 * Holds the mail server values that SystemSettingService.loadEmailSettings gathers from separate
 * stored settings: the enabled flag, host, port, login and sender name and address. Every field is
 * final, set once by the constructor and only read through the getters.
 */
package portal.domain.systemsetting;

/**
 * The mail server the portal sends through, from the EMAIL_SERVER settings.
 */
public class MailServerSettings {

    private final boolean enabled;
    private final String host;
    /**
     * Boxed, so a port that is not stored stays null rather than 0.
     */
    private final Integer port;
    private final String username;
    private final String password;
    private final String fromName;
    private final String fromAddress;

    public MailServerSettings(boolean enabled, String host, Integer port, String username, String password,
                              String fromName, String fromAddress) {
        this.enabled = enabled;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.fromName = fromName;
        this.fromAddress = fromAddress;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getFromName() {
        return fromName;
    }

    public String getFromAddress() {
        return fromAddress;
    }
}
