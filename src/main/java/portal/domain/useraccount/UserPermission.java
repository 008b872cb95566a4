/*
 * Embeds one Permission, stored by its enum name, as an element of a role's permission set.
 * Equality and hash use only that permission, so a HashSet keeps each permission once. With only a
 * protected no-arg constructor and no setter, instances get their value from JPA loading.
 */
package portal.domain.useraccount;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.io.Serializable;
import java.util.Objects;

/**
 * One permission granted by a {@link UserRole}.
 */
@Embeddable
public class UserPermission implements Serializable {

    private static final long serialVersionUID = 1L;

    @Enumerated(EnumType.STRING)
    @Column(name = "permission")
    private Permission permission;

    protected UserPermission() {
    }

    public Permission getPermission() {
        return permission;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof UserPermission other && permission == other.permission);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(permission);
    }
}
