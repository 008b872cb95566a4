/*
 * Maps a group or authority name coming from a non-DATABASE authentication type to a role and an
 * optional team, then turns that role's permissions into Spring Security authorities. The
 * constructor and updateRoleAndTeam share one check: a team may only be set together with a role
 * whose isTeamRole() is true. toGrantedAuthorities reads the current role and team, so it reflects
 * the last successful update.
 */
package portal.core.security.authority.mapping;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

import portal.core.security.TeamGrantedAuthority;
import portal.core.security.TeamPermission;
import portal.domain.BaseEntity;
import portal.domain.team.Team;
import portal.domain.useraccount.AuthenticationType;
import portal.domain.useraccount.Permission;
import portal.domain.useraccount.UserRole;

@Entity
@Table(name = "authority_mapping")
public class AuthorityMapping extends BaseEntity<Integer> {

  /**
   * Fixed serialization version for this entity type.
   */
  private static final long serialVersionUID = -8291894586795562292L;

  @Id
  @GeneratedValue(strategy = GenerationType.AUTO, generator = "authority_mapping_seq_gen")
  @SequenceGenerator(
      name = "authority_mapping_seq_gen",
      sequenceName = "authority_mapping_mapping_id_seq",
      allocationSize = 1)
  @Column(name = "mapping_id")
  private Integer id;

  /**
   * External name, such as a group name from the identity source; the repository matches it
   * case-insensitively.
   */
  @NotEmpty private String name;

  @Enumerated(EnumType.STRING)
  private AuthenticationType type;

  /**
   * A null team means the mapping grants its permissions globally rather than within one team.
   */
  @ManyToOne
  @JoinColumn(name = "team_id")
  private Team team;

  @NotNull
  @ManyToOne
  @JoinColumn(name = "role_id")
  private UserRole role;

  protected AuthorityMapping() {
    // used by JPA
  }

  public AuthorityMapping(String name, AuthenticationType type, Team team, UserRole role) {
    // Rejected up front because DATABASE accounts get their authorities elsewhere and never go
    // through a mapping.
    if (type == AuthenticationType.DATABASE) {
      throw new IllegalStateException(
          "Mappings only relevant for non DATABASE authentications");
    }
    this.name = name;
    this.type = type;
    setRoleAndTeam(role, team);
  }

  @Override
  public Integer getId() {
    return id;
  }

  public boolean hasTeam() {
    return this.team != null;
  }

  public String getName() {
    return name;
  }

  public AuthenticationType getType() {
    return type;
  }

  public Team getTeam() {
    return team;
  }

  public UserRole getRole() {
    return role;
  }

  public void updateRoleAndTeam(UserRole role, Team team) {
    setRoleAndTeam(role,team);
  }

  private void setRoleAndTeam(UserRole role, Team team) {
    // Both fields are assigned only after the check passes, so a rejected update leaves the
    // previous role and team in place. A null role with a non-null team fails here with a
    // NullPointerException; a null role without a team passes and is left to @NotNull validation.
    if (team != null && !role.isTeamRole()) {
      throw new IllegalStateException();
    }
    this.role = role;
    this.team = team;
  }

  public List<GrantedAuthority> toGrantedAuthorities() {
    // Yields one authority per permission of the role, in the role's order; a role with no
    // permissions yields an empty list.
    return role.getPermissions().stream()
        .map(up -> toGrantedAuthority(up.getPermission()))
        .toList();
  }

  private GrantedAuthority toGrantedAuthority(Permission permission) {
    // For example, a role with permissions A and B and team id 7 gives two TeamGrantedAuthority
    // values scoped to team 7, while the same role with no team gives two plain
    // SimpleGrantedAuthority values "A" and "B".
    return team == null
        ? new SimpleGrantedAuthority(permission.getCode())
        : new TeamGrantedAuthority(
            new TeamPermission(team.getId(), permission.getCode()));
  }
}
