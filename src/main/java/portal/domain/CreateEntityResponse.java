package portal.domain;

/**
 * The answer to a create request: the id of the saved entity.
 */
public class CreateEntityResponse<ID> {

    private final ID id;

    public CreateEntityResponse(BaseEntity<ID> entity) {
        // The id is read here, so the entity must be saved before this is built, or the id may be
        // null.
        this.id = entity.getId();
    }

    public ID getId() {
        return id;
    }
}
