package portal.domain.instance;

import java.util.List;

/**
 * Narrows an instance query to the given ids and deleted flag; a criterion left null does not
 * apply.
 */
public class InstanceFilter {

    /**
     * An empty list is not null, so it still applies and matches no instance.
     */
    private List<Integer> instanceIds;

    private Boolean deleted;

    public List<Integer> getInstanceIds() {
        return instanceIds;
    }

    public void setInstanceIds(List<Integer> instanceIds) {
        this.instanceIds = instanceIds;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }
}
