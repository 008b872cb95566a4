/*
 * JPA entity for a login account that also acts as a Spring Security UserDetails. Authorities come
 * from two sources: the permissions of the account's own role, turned into plain code authorities,
 * and the permissions of each team role, tagged with that team's id. An account with an instance
 * id gets only the single agent authority instead. Team membership lives in the teamRoles set,
 * which cascades with orphan removal, so adding, changing or removing TeamRole entries here is
 * what inserts, updates or deletes their rows on flush. The named entity graph loads everything
 * the permission methods walk.
 */
package portal.domain.useraccount;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedAttributeNode;
import jakarta.persistence.NamedEntityGraph;
import jakarta.persistence.NamedEntityGraphs;
import jakarta.persistence.NamedSubgraph;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

import portal.core.config.Constants;
import portal.core.security.TeamGrantedAuthority;
import portal.core.security.TeamPermission;
import portal.domain.BaseEntity;
import portal.domain.Views;
import portal.domain.team.Team;

/**
 * Represents an instance of user account.
 */
@NamedEntityGraphs({
        // Fetches the role with its permissions and each team role with its team and role
        // permissions together. This avoids lazy loads of these associations in getAuthorities,
        // getTeamPermissions and getTeams when the graph is requested.
        @NamedEntityGraph(name = "userAccountWithRoleAndPermissionsAndTeams",
                attributeNodes = {
                        @NamedAttributeNode(value = "role", subgraph = "userRoleWithPermissions"),
                        @NamedAttributeNode(value = "teamRoles", subgraph = "teamRoleWithPermissions")
                },
                subgraphs = {
                        @NamedSubgraph(name = "userRoleWithPermissions", attributeNodes = {
                                @NamedAttributeNode("permissions")
                        }),
                        @NamedSubgraph(name = "teamRoleWithPermissions", attributeNodes = {
                                @NamedAttributeNode("team"),
                                @NamedAttributeNode(value = "role", subgraph = "userRoleWithPermissions")
                        })
                }
        )
})
@Entity
@Table(name = "user_account")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonView(Views.Restricted.class)
public class UserAccount extends BaseEntity<Integer> implements UserDetails {

    private static final long serialVersionUID = 1440553789250068177L;

    // Ids come from user_account_id_seq; an allocationSize of 1 means each insert draws the next
    // sequence value rather than a preallocated block.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "user_account_seq_gen")
    @SequenceGenerator(name = "user_account_seq_gen", sequenceName = "user_account_id_seq", allocationSize = 1)
    @Column(name = "user_account_id")
    private Integer id;

    @Column(name = "username")
    private String username;

    @JsonIgnore
    @Column(name = "password")
    private String password;

    @Column(name = "creation_date")
    @JsonFormat(pattern = Constants.UI_DATE_TIME_PATTERN)
    private ZonedDateTime creationDate = ZonedDateTime.now();

    @JsonIgnore
    @Column(name = "password_creation_date")
    private ZonedDateTime passwordCreationDate;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "role_id")
    private UserRole role;

    @Column(name = "enabled")
    private boolean enabled = true;

    // A non-null instanceId marks the account as an agent, which changes getAuthorities and
    // isAgent.
    @JsonIgnore
    @Column(name = "instance_id")
    private Integer instanceId;

    @Column(name = "first_name")
    private String firstName;

    @Column(name = "last_name")
    private String lastName;

    // Not persisted. READ_ONLY means the value is sent to clients but ignored in incoming JSON.
    @Transient
    @JsonProperty(access = JsonProperty.Access.READ_ONLY) // Only serialize property, NEVER deserialize.
    private Boolean passwordExpirationReminder;

    @JsonIgnore
    @Column(name = "reset_pass_token")
    private String resetPasswordToken;

    @Enumerated(EnumType.STRING)
    @Column(name = "auth_type")
    private AuthenticationType authenticationType = AuthenticationType.DATABASE;

    @Column(name = "user_dn")
    private String userDn;

    private String email;

    // Held in memory only; it is neither stored in the database nor serialized.
    @Transient
    @JsonIgnore
    private String plaintextPassword;

    @Column(name = "event_alert_email_subscription")
    private boolean eventAlertEmailSubscription = true;

    @JsonIgnore
    @Column(name = "mfa_code")
    private String mfaCode;

    /**
     * A flag to indicate this user account has been deleted.
     */
    @JsonIgnore
    private Boolean deleted = false;

    // TeamRole owns the foreign key through its userAccount field. With cascade ALL and
    // orphanRemoval, a TeamRole dropped from this set is deleted on flush.
    @JsonIgnore
    @OneToMany(mappedBy = "userAccount", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<TeamRole> teamRoles = new HashSet<>();

    @Enumerated(EnumType.STRING)
    @Column(name = "theme")
    private UserTheme theme = UserTheme.SYSTEM;

    public UserAccount() {
    }

    // Copies only identity, names, password, role, enabled flag, auth type, DN and team roles. The
    // other fields keep their defaults, e.g. a null email, theme SYSTEM and a creation date of
    // now. teamRoles is the same Set instance as in the source, so changes through either object
    // show in both.
    public UserAccount(UserAccount userAccount) {
        this.id = userAccount.getId();
        this.username = userAccount.getUsername();
        this.firstName = userAccount.getFirstName();
        this.lastName = userAccount.getLastName();
        this.password = userAccount.getPassword();
        this.role = userAccount.getRole();
        this.enabled = userAccount.isEnabled();
        this.authenticationType = userAccount.getAuthenticationType();
        this.userDn = userAccount.getUserDn();
        this.teamRoles = userAccount.getTeamRoles();
    }

    @Override
    protected String toStringHook() {
        return ", username=" + username;
    }

    @JsonIgnore
    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // For Agent use, assign a different auth role
        if (instanceId != null) {
            // Returned before any role is read, so an agent gets exactly this one authority
            // whatever role or teams it has.
            return List.of(new SimpleGrantedAuthority(Constants.Security.AGENT_AUTHORITY));
        }
        // @formatter:off
        Stream<GrantedAuthority> orgPerms = getPermissions().stream()
                .map(p -> new SimpleGrantedAuthority(p.getCode()));
        // Each TeamPermission keeps its team id. For example, a role with users:view plus a team
        // role on team 5 granting agents:edit yields two authorities: "users:view" and a team
        // authority for team 5 with AGENTS_EDIT.
        Stream<GrantedAuthority> teamPerms = getTeamPermissions().stream()
                .map(TeamGrantedAuthority::new);
        return Stream.concat(orgPerms, teamPerms).toList();
        // @formatter:on
    }

    @JsonIgnore
    @Override
    public boolean isAccountNonExpired() {
        // Expiry, locking and credential expiry always report true, so among these status checks
        // only isEnabled can deny a login.
        return true;
    }

    @JsonIgnore
    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @JsonIgnore
    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public String getUsername() {
        return username;
    }

    /**
     * The username is always converted to lower case when set.
     */
    public void setUsername(String username) {
        // Lower-cases with the default locale, so "Alice" and "alice" are stored as the same
        // username; null stays null.
        this.username = username != null ? username.toLowerCase() : null;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public ZonedDateTime getPasswordCreationDate() {
        return passwordCreationDate;
    }

    public void setPasswordCreationDate(ZonedDateTime passwordCreationDate) {
        this.passwordCreationDate = passwordCreationDate;
    }

    public ZonedDateTime getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(ZonedDateTime creationDate) {
        this.creationDate = creationDate;
    }

    public UserRole getRole() {
        return role;
    }

    public void setRole(UserRole role) {
        this.role = role;
    }

    /**
     * @return The corresponding list of {@link Permission}(s) granted to this
     *         user account.
     */
    @JsonView(Views.Detailed.class)
    public List<Permission> getPermissions() {
        // A null role or a null permission collection gives an empty list instead of null.
        if (role != null && role.getPermissions() != null) {
            return role.getPermissions().stream()
                    .map(permission -> permission.getPermission())
                    .toList();
        }
        return Collections.emptyList();
    }

    public boolean hasPermission(Permission permission) {
        return hasUserPermission(permission);
    }

    private boolean hasUserPermission(Permission permission) {
        // Considers only the account's own role. A permission granted solely through a team role
        // yields false here.
        return role != null && role.getPermissions()
                .stream().anyMatch(userPermission -> userPermission.getPermission().equals(permission));
    }

    @JsonIgnore
    public List<TeamPermission> getTeamPermissions() {
        // Produces one entry per pair of team role and permission. The same permission held in two
        // teams therefore appears twice, with different team ids.
        return teamRoles.stream()
                .flatMap(tr -> tr.getRole().getPermissions().stream()
                        .map(p -> new TeamPermission(tr.getTeam().getId(), p.getPermission())))
                .toList();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(Integer instanceId) {
        this.instanceId = instanceId;
    }

    @JsonIgnore
    public boolean isAgent() {
        // Uses the same test as getAuthorities.
        return instanceId != null;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Boolean getPasswordExpirationReminder() {
        return passwordExpirationReminder;
    }

    public void setPasswordExpirationReminder(Boolean passwordExpirationReminder) {
        this.passwordExpirationReminder = passwordExpirationReminder;
    }

    public String getResetPasswordToken() {
        return resetPasswordToken;
    }

    public void setResetPasswordToken(String resetPasswordToken) {
        this.resetPasswordToken = resetPasswordToken;
    }

    public AuthenticationType getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(AuthenticationType authType) {
        this.authenticationType = authType;
    }

    public String getUserDn() {
        return userDn;
    }

    public void setUserDn(String userDn) {
        this.userDn = userDn;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPlaintextPassword() {
        return plaintextPassword;
    }

    public void setPlaintextPassword(String plaintextPassword) {
        this.plaintextPassword = plaintextPassword;
    }

    public boolean isEventAlertEmailSubscription() {
        return eventAlertEmailSubscription;
    }

    public void setEventAlertEmailSubscription(boolean eventAlertEmailSubscription) {
        this.eventAlertEmailSubscription = eventAlertEmailSubscription;
    }

    public String getMfaCode() {
        return mfaCode;
    }

    public void setMfaCode(String mfaCode) {
        this.mfaCode = mfaCode;
    }

    public Boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public Set<TeamRole> getTeamRoles() {
        return teamRoles;
    }

    public void setTeamRoles(Set<TeamRole> teamRoles) {
        this.teamRoles = teamRoles;
    }

    // Because of orphan removal, clearing the set deletes every team role row for this account on
    // flush.
    public void clearTeams() {
        teamRoles.clear();
    }

    @JsonIgnore
    public Set<Integer> getTeamIds() {
        // Collecting to a Set collapses repeated team ids, so the result has one entry per
        // distinct team.
        return teamRoles.stream().map(teamRole -> teamRole.getTeam().getId()).collect(Collectors.toSet());
    }

    public List<TeamRoleWithPermissions> getTeams() {
        // Each entry carries the team id, this account's id, the team role's role and that role's
        // permissions as enum values.
        return teamRoles.stream().map(teamRole -> new TeamRoleWithPermissions(teamRole.getTeam().getId(),
                id,
                teamRole.getRole(), teamRole.getRole().getPermissions().stream().map(permission -> permission.getPermission()).toList())).toList();
    }

    public boolean onTeam(Team team) {
        // Membership is decided by Team.equals on each team role's team.
        return teamRoles.stream().map(TeamRole::getTeam).anyMatch(t -> t.equals(team));
    }

    public void addTeamRole(TeamRole teamRole) {
        teamRoles.add(teamRole);
    }

    // Removes only the first team role whose team equals the argument, and does nothing if there
    // is none. The removed row is deleted on flush through orphan removal.
    public void removeTeam(Team team) {
        // @formatter:off
        var teamRole = teamRoles.stream()
                .filter(t -> t.getTeam().equals(team))
                .findFirst()
                .orElse(null);
        if (teamRole != null) {
            teamRoles.remove(teamRole);
        }
        // @formatter:on
    }

    // Only changes an existing membership. If the account is not on the team, nothing is added.
    public void updateTeamRole(Team team, UserRole role) {
        // @formatter:off
        var teamRole = teamRoles.stream()
                .filter(t -> t.getTeam().equals(team))
                .findFirst()
                .orElse(null);
        if (teamRole != null) {
            teamRole.setRole(role);
        }
        // @formatter:on
    }

    // Creates or updates a team role for every map entry, then retainAll drops team roles for
    // teams absent from the map, and orphan removal deletes them. For example, an account on teams
    // A and B given {B: viewer, C: admin} keeps B with role viewer, gains C and loses A. An empty
    // map removes every team role.
    public void resetTeamRoles(Map<Team, UserRole> teamRolesMap) {
        var teamRolesToKeep = new HashSet<TeamRole>();
        for (var teamRoleEntry : teamRolesMap.entrySet()) {
            teamRolesToKeep.add(createOrUpdateTeamRole(teamRoleEntry.getKey(), teamRoleEntry.getValue()));
        }
        teamRoles.retainAll(teamRolesToKeep);
    }

    // Returns the first team role whose team equals the argument, or null when the account is not
    // on that team.
    private TeamRole findTeamRoleForTeam(Team team) {
        //@formatter:off
        return teamRoles.stream()
                .filter(t -> t.getTeam().equals(team))
                .findFirst()
                .orElse(null);
        //@formatter:on
    }

    // A new TeamRole is built pointing back to this account and added to the set. An existing one
    // keeps its identity and only gets the new role, so retainAll in resetTeamRoles keeps it.
    private TeamRole createOrUpdateTeamRole(Team team, UserRole role) {
        var teamRole = findTeamRoleForTeam(team);
        if (teamRole == null) {
            teamRole = new TeamRole(this, team);
            teamRole.setRole(role);
            addTeamRole(teamRole);
        } else {
            teamRole.setRole(role);
        }
        return teamRole;
    }

    public UserTheme getTheme() {
        return theme;
    }

    public void setTheme(UserTheme theme) {
        this.theme = theme;
    }

    public String logExtraFields() {
        // Builds a log line that leaves out the password, reset token and MFA code, and shows the
        // role by name only.
        StringBuilder sb = new StringBuilder(this.getClass().getSimpleName());
        sb.append("[id=").append(this.getId()).append(", username=").append(username)
          .append(", firstname=").append(firstName)
          .append(", lastname=").append(lastName)
          .append(", role=").append(role != null ? role.getName() : null)
          .append(", enabled=").append(enabled)
          .append(", authType=").append(authenticationType.name())
          .append(", userDn=").append(userDn)
          .append(", email=").append(email)
          .append(", theme=").append(theme)
          .append("]");
        return sb.toString();
    }

    @JsonIgnore
    public String getDisplayName() {
        // Prefers "first last", then whichever name is non-empty, then the username. For example,
        // first "Ada" with last null gives "Ada". isNotEmpty treats null and "" as empty, but a
        // whitespace-only name still counts.
        if (StringUtils.isNotEmpty(firstName) && StringUtils.isNotEmpty(lastName)) {
            return firstName + " " + lastName;
        }
        if (StringUtils.isNotEmpty(firstName)) {
            return firstName;
        }
        if (StringUtils.isNotEmpty(lastName)) {
            return lastName;
        }
        return username;
    }
}
