/*
 * Maps a user_role row: a name, the teamRole and editor flags, and the permissions kept in
 * user_role_permission, joined by role_id. The id has no generator or setter, and the only
 * constructor is protected, so roles come from the table rather than being built here.
 */
package portal.domain.useraccount;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

import portal.domain.BaseEntity;

/**
 * A named set of permissions; a team role applies within one team, an editor role may change what it sees.
 */
@Entity
@Table(name = "user_role")
public class UserRole extends BaseEntity<Integer> {

    private static final long serialVersionUID = -2304316129467254473L;

    @Id
    @Column(name = "role_id")
    private Integer id;

    @Column(name = "name")
    private String name;

    @Column(name = "team_role")
    private boolean teamRole;

    @Column(name = "editor")
    private boolean editor;

    /**
     * Left out of Jackson serialization. As an element collection it loads lazily by default, so
     * reading it needs an open persistence context or a fetch that includes it.
     */
    @JsonIgnore
    @ElementCollection
    @CollectionTable(name = "user_role_permission", joinColumns = @JoinColumn(name = "role_id"))
    private Set<UserPermission> permissions = new HashSet<>();

    protected UserRole() {
    }

    @Override
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isTeamRole() {
        return teamRole;
    }

    public boolean isEditor() {
        return editor;
    }

    public Set<UserPermission> getPermissions() {
        return permissions;
    }

    @Override
    protected String toStringHook() {
        return ", name=" + name;
    }
}
