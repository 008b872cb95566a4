package portal.domain.application;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * The ids of the instances to assign to an application and of those to unassign from it; both
 * lists are empty when left out.
 */
public class AssignInstancesRequest {

    @NotNull
    private List<Integer> assign = new ArrayList<>();

    @NotNull
    private List<Integer> unassign = new ArrayList<>();

    public List<Integer> getAssign() {
        return assign;
    }

    public void setAssign(List<Integer> assign) {
        this.assign = assign;
    }

    public List<Integer> getUnassign() {
        return unassign;
    }

    public void setUnassign(List<Integer> unassign) {
        this.unassign = unassign;
    }
}
