package portal.domain.instance;

/**
 * An instance's id paired with the id of the application it is assigned to.
 */
public class ApplicationInstance {

    private final Integer applicationId;

    private final Integer instanceId;

    /**
     * Built by the JPQL constructor expression in InstanceRepository, so the argument order there
     * must stay application id first.
     */
    public ApplicationInstance(Integer applicationId, Integer instanceId) {
        this.applicationId = applicationId;
        this.instanceId = instanceId;
    }

    public Integer getApplicationId() {
        return applicationId;
    }

    public Integer getInstanceId() {
        return instanceId;
    }
}
