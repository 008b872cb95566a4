package portal.domain;

/**
 * JSON views: Detailed shows everything Restricted shows, and more.
 */
public class Views {

    public interface Restricted {
    }

    /**
     * By inheritance, a property in the Restricted view also appears when serializing with
     * Detailed.
     */
    public interface Detailed extends Restricted {
    }
}
