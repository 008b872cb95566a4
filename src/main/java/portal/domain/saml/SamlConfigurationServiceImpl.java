/*
 * Implements the SAML configuration contract. Provider calls are passed straight to
 * SamlProviderService, while group mappings are stored as AuthorityMapping rows of type SAML that
 * link a name to a team and a role. Create and update resolve the team and role ids to entities
 * first, and every lookup that finds nothing raises NotFoundException carrying just the missing
 * id.
 */
package portal.domain.saml;

import java.util.List;

import org.springframework.stereotype.Service;

import portal.core.exception.DuplicatedEntityException;
import portal.core.exception.NotFoundException;
import portal.core.security.authority.mapping.AuthorityMapping;
import portal.core.security.authority.mapping.AuthorityMappingRepository;
import portal.domain.team.Team;
import portal.domain.team.TeamRepository;
import portal.domain.useraccount.AuthenticationType;
import portal.domain.useraccount.UserRole;
import portal.domain.useraccount.UserRoleRepository;

@Service
public class SamlConfigurationServiceImpl implements SamlConfigurationService {
    
    private final AuthorityMappingRepository authorityMappingRepository;
    private final TeamRepository teamRepository;
    private final UserRoleRepository userRoleRepository;
    private final SamlProviderService samlProviderService;

    public SamlConfigurationServiceImpl(AuthorityMappingRepository authorityMappingRepository,
                                        TeamRepository teamRepository,
                                        UserRoleRepository userRoleRepository,
                                        SamlProviderService samlProviderService) {
        this.authorityMappingRepository = authorityMappingRepository;
        this.teamRepository = teamRepository;
        this.userRoleRepository = userRoleRepository;
        this.samlProviderService = samlProviderService;
    }

    @Override
    public List<SamlProvider> getProviders() {
        return samlProviderService.loadAll();
    }

    @Override
    public SamlProvider createProvider(SamlProviderRequest samlProviderRequest) throws DuplicatedEntityException {
        return samlProviderService.create(samlProviderRequest);
    }

    @Override
    public void updateProvider(int id, SamlProviderRequest samlProviderRequest) {
        samlProviderService.update(id, samlProviderRequest);
    }

    @Override
    public void deleteProvider(int id) {
        samlProviderService.delete(id);
    }

    @Override
    public List<AuthorityMapping> getGroupMappings() {
        // Only mappings of type SAML are returned, so authority mappings of other authentication
        // types stay out of this API.
        return authorityMappingRepository.findByType(AuthenticationType.SAML);
    }

    @Override
    public int createGroupMapping(String name, int teamId, int roleId) throws DuplicateSamlGroupMappingException {
        // Names are compared ignoring case among SAML mappings that have a team, so with "Admins"
        // stored, creating "admins" fails. The exception is thrown inside a lambda, which compiles
        // only because it is unchecked.
        authorityMappingRepository.findOneByNameIgnoreCaseAndTeamNotNullAndType(name, AuthenticationType.SAML)
                .ifPresent(mapping -> {
                    throw new DuplicateSamlGroupMappingException(name);
                });

        // The team is resolved before the role, so when both ids are unknown the error names the
        // team id.
        Team team = findTeamForId(teamId);
        UserRole role = findRoleForId(roleId);

        AuthorityMapping samlGroupMapping = new AuthorityMapping(name, AuthenticationType.SAML, team, role);
        AuthorityMapping savedSamlGroupMapping = authorityMappingRepository.save(samlGroupMapping);
        return savedSamlGroupMapping.getId();
    }

    @Override
    public void updateGroupMapping(int id, int teamId, int roleId) {
        // Team and role are looked up before the mapping, so an unknown team id is reported even
        // when the mapping id is also unknown; the name is never changed.
        Team team = findTeamForId(teamId);
        UserRole role = findRoleForId(roleId);

        AuthorityMapping samlGroupMapping = findAuthorityMappingForId(id);

        samlGroupMapping.updateRoleAndTeam(role, team);

        authorityMappingRepository.save(samlGroupMapping);
    }

    @Override
    public void deleteGroupMapping(int id) {
        // The existence check makes an unknown id fail with NotFoundException instead of depending
        // on how deleteById treats a missing row.
        if (!authorityMappingRepository.existsById(id)) {
            throw new NotFoundException(id);
        }
        authorityMappingRepository.deleteById(id);
    }

    /**
     * NotFoundException gets only the number, so errors from the three helpers differ by the id
     * alone, not by the kind of entity.
     */
    private Team findTeamForId(int id) {
        return teamRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(id));
    }

    private UserRole findRoleForId(int id) {
        return userRoleRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(id));
    }

    private AuthorityMapping findAuthorityMappingForId(int id) {
        return authorityMappingRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(id));
    }
}
