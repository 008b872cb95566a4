package portal.domain.team;

/**
 * Represents an entity that belongs to a {@link Team}.
 */
public interface TeamEntity {

    /**
     * Implementations must return the owning team.
     */
    Team getTeam();
}
