/*
 * Embeddable composite key pairing a user account id with a team id in the user_account_id and
 * team_id columns. It is Serializable and compares by value, so two keys are equal only when both
 * ids match, with null matching null. The setters change fields that feed hashCode, so a key must
 * not be altered while it sits in a hash-based collection.
 */
package portal.domain.useraccount;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

/**
 * Composite key for {@link TeamRole}.
 */
@Embeddable
public class TeamRoleKey implements Serializable {

    private static final long serialVersionUID = -4620677879126633207L;

    @Column(name = "user_account_id")
    private Integer userAccountId;

    @Column(name = "team_id")
    private Integer teamId;

    public TeamRoleKey() {
    }

    public TeamRoleKey(Integer userAccountId, Integer teamId) {
        this.userAccountId = userAccountId;
        this.teamId = teamId;
    }

    public Integer getUserAccountId() {
        return userAccountId;
    }

    public void setUserAccountId(Integer userAccountId) {
        this.userAccountId = userAccountId;
    }

    public Integer getTeamId() {
        return teamId;
    }

    public void setTeamId(Integer teamId) {
        this.teamId = teamId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass never equals a plain
        // TeamRoleKey.
        if (o == null || getClass() != o.getClass()) return false;
        TeamRoleKey that = (TeamRoleKey) o;
        return Objects.equals(teamId, that.teamId) &&
                Objects.equals(userAccountId, that.userAccountId);
    }

    @Override
    public int hashCode() {
        // Combines the two ids as 31 * hash(user) + hash(team), with null hashing to 0. For
        // example, user 1 and team 2 give 31 * 1 + 2 = 33.
        int result = Objects.hashCode(userAccountId);
        result = 31 * result + Objects.hashCode(teamId);
        return result;
    }
}
