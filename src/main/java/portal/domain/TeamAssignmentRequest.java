package portal.domain;

import java.util.Optional;

/**
 * A create request that may put the new entity on a team; permission checks read the team from it.
 */
public interface TeamAssignmentRequest {

    /**
     * Empty when the request names no team.
     */
    Optional<Integer> getTeamId();
}
