/*
 * Carries a partial application change, where hasName and hasDescription report which fields are
 * non-null.
 */
package portal.domain.iast.application;

public record ApplicationUpdate(String name, String description) {

    public boolean hasName() {
        return name != null;
    }

    public boolean hasDescription() {
        return description != null;
    }
}
