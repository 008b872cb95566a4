package portal.domain.webhook;

/**
 * Narrows a webhook query to one application; null matches every webhook.
 */
public class WebhookFilter {

    /**
     * Boxed so an unset filter stays null rather than 0.
     */
    private Integer applicationId;

    public Integer getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(Integer applicationId) {
        this.applicationId = applicationId;
    }
}
