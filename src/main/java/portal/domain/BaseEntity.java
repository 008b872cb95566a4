package portal.domain;

import jakarta.persistence.MappedSuperclass;

import java.io.Serializable;

/**
 * Common base of the entities: an id of type ID and a toString built from {@link #toStringHook()}.
 */
@MappedSuperclass
public abstract class BaseEntity<ID> implements Serializable {

    private static final long serialVersionUID = 1L;

    protected BaseEntity() {
    }

    public abstract ID getId();

    /**
     * Extra fields for toString, each written as ", name=value".
     */
    protected String toStringHook() {
        // Empty by default, so the toString reads like "Role[id=5]".
        return "";
    }

    @Override
    public String toString() {
        // A hook returning ", name=x" gives "Role[id=5, name=x]"; an unsaved entity shows
        // "id=null".
        return getClass().getSimpleName() + "[id=" + getId() + toStringHook() + "]";
    }
}
