/*
 * Links one user account to one team with a role, stored as a team_role row. Its composite key is
 * filled from the two associations through @MapsId. The role column is outside the key, so setRole
 * changes the role without changing the row's identity.
 */
package portal.domain.useraccount;

import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapsId;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

import portal.domain.team.Team;

/**
 * The role a user holds on one team.
 */
@Entity
@Table(name = "team_role")
public class TeamRole implements Serializable {

    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private TeamRoleKey id = new TeamRoleKey();

    @ManyToOne
    @MapsId("userAccountId")
    @JoinColumn(name = "user_account_id")
    private UserAccount userAccount;

    @ManyToOne
    @MapsId("teamId")
    @JoinColumn(name = "team_id")
    private Team team;

    @ManyToOne
    @JoinColumn(name = "role_id")
    private UserRole role;

    protected TeamRole() {
    }

    /**
     * Both arguments must be non-null, since their ids are read here to build the key.
     */
    public TeamRole(UserAccount userAccount, Team team) {
        this.userAccount = userAccount;
        this.team = team;
        this.id = new TeamRoleKey(userAccount.getId(), team.getId());
    }

    public Team getTeam() {
        return team;
    }

    public UserRole getRole() {
        return role;
    }

    public void setRole(UserRole role) {
        this.role = role;
    }

    @Override
    public boolean equals(Object o) {
        // Equal when user account and team are both equal. hashCode uses the team alone, which
        // still agrees with equals because equal links share a team.
        if (this == o) return true;
        if (!(o instanceof TeamRole other)) return false;
        return Objects.equals(userAccount, other.userAccount) && Objects.equals(team, other.team);
    }

    @Override
    public int hashCode() {
        return Objects.hash(team);
    }
}
