/*
 * Immutable organization value whose id and name must be non-null; the two-argument form leaves
 * the creation date null.
 */
package portal.domain.organization;

import java.time.Instant;
import java.util.Objects;

public record Organization(String id, String name, Instant creationDate) {
    public Organization {
        Objects.requireNonNull(id);
        Objects.requireNonNull(name);
    }

    public Organization(String id, String name) {
        this(id, name, null);
    }
}
