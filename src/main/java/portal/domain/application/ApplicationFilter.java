package portal.domain.application;

import java.util.Set;

/**
 * Narrows an application query to the given ids and teams; a criterion left null does not apply,
 * an empty one matches nothing.
 */
public class ApplicationFilter {

    /**
     * Matched against the application id.
     */
    private Set<Integer> applicationIds;

    /**
     * Matched through the team association, so applications without a team never match a non-null
     * set.
     */
    private Set<Integer> teamIds;

    public Set<Integer> getApplicationIds() {
        return applicationIds;
    }

    public void setApplicationIds(Set<Integer> applicationIds) {
        this.applicationIds = applicationIds;
    }

    public Set<Integer> getTeamIds() {
        return teamIds;
    }

    public void setTeamIds(Set<Integer> teamIds) {
        this.teamIds = teamIds;
    }
}
