/*
 * Decides whether an Authentication holds a team-scoped permission on a domain object. The
 * four-argument form loads the object by class name and id, or checks each id of a list, and hands
 * it to the three-argument form. That form maps the object to a team id and looks for a
 * TeamGrantedAuthority whose TeamPermission equals that team id and permission. Unassigned
 * instances are allowed; unknown types, missing objects and objects without a team are denied.
 */
package portal.core.security;

import jakarta.persistence.EntityManager;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.core.Authentication;

import portal.domain.TeamAssignmentRequest;
import portal.domain.instance.Instance;
import portal.domain.team.Team;
import portal.domain.team.TeamEntity;

public class TeamPermissionEvaluator implements PermissionEvaluator {

  private EntityManager entityManager;
  /**
   * Fetch-graph hint so the instance arrives with its application and team, which hasPermission
   * then reads.
   */
  private Map<String, Object> findInstanceProperties = new HashMap<>();

  public TeamPermissionEvaluator(EntityManager entityManager) {
    this.entityManager = entityManager;

    // Instances are loaded together with their application and its team
    this.findInstanceProperties.put(
        "jakarta.persistence.fetchgraph", entityManager.getEntityGraph("instanceWithApplicationAndTeam"));
  }

  @Override
  public boolean hasPermission(Authentication authentication, Object targetDomainObject, Object permission) {

    return switch (targetDomainObject) {
      case TeamEntity teamEntity -> hasTeamPermission(authentication, teamEntity.getTeam(), permission);
      // no team assigned in case of unmanaged instances so essentially anyone has privilege on them
      case Instance instance ->
          !instance.isAssigned()
              || hasTeamPermission(authentication, instance.getApplication().getTeam(), permission);
      // A request without a team id falls through to the default branch and is denied.
      case TeamAssignmentRequest teamAssignmentRequest when teamAssignmentRequest.getTeamId().isPresent() ->
          hasTeamPermission(authentication, teamAssignmentRequest.getTeamId().get(), permission);
      case null, default ->
          false; // fail safe policy: we don't understand domain object type, therefore we don't
      // know which team it belongs to, therefore we return false
    };
  }

  @Override
  public boolean hasPermission(
      Authentication authentication, Serializable targetId, String targetType, Object permission) {
    // Every id must pass, so one failing id denies the whole list; an empty list passes because
    // allMatch on an empty stream returns true.
    if (targetId instanceof List<?> listOfIds) {
      return listOfIds.stream()
          .allMatch(id -> hasPermission(authentication, (Serializable) id, targetType, permission));
    }
    // entityManager.find returns null for an unknown id, which reaches the null case and is
    // denied.
    return hasPermission(authentication, loadDomainObject(targetId, targetType), permission);
  }

  private Object loadDomainObject(Serializable targetId, String targetType) {
    try {
      // targetType must be a fully qualified class name, otherwise an IllegalStateException is
      // thrown.
      Class<?> clazz = Class.forName(targetType);
      return entityManager.find(
          clazz, targetId, clazz == Instance.class ? findInstanceProperties : Collections.emptyMap());
    } catch (ClassNotFoundException cnfe) {
      throw new IllegalStateException("Could not find class for: " + targetType);
    }
  }

  private boolean hasTeamPermission(Authentication authentication, Team team, Object permission) {
    return team != null && hasTeamPermission(authentication, team.getId(), permission);
  }

  private boolean hasTeamPermission(Authentication authentication, int teamId, Object permission) {
    // The permission is an Object here, so the Object constructor converts it through
    // Permission.toString. A match then needs the same team id and the same code string.
    TeamPermission requiredPermission = new TeamPermission(teamId, permission);
    return authentication.getAuthorities().stream()
        .anyMatch(
            ga -> ga instanceof TeamGrantedAuthority tga && tga.teamPermission().equals(requiredPermission));
  }
}
