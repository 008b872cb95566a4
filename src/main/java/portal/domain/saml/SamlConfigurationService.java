/*
 * Operations the SAML controller relies on, covering identity providers and SAML group mappings.
 * Group mappings are returned as AuthorityMapping entities, and createGroupMapping returns the new
 * mapping's id or throws on a taken name.
 */
package portal.domain.saml;

import java.util.List;

import portal.core.exception.DuplicatedEntityException;
import portal.core.security.authority.mapping.AuthorityMapping;

public interface SamlConfigurationService {

    List<SamlProvider> getProviders();

    SamlProvider createProvider(SamlProviderRequest samlProviderRequest) throws DuplicatedEntityException;

    void updateProvider(int id, SamlProviderRequest samlProviderRequest);

    void deleteProvider(int id);

    List<AuthorityMapping> getGroupMappings();

    int createGroupMapping(String name, int teamId, int roleId) throws DuplicateSamlGroupMappingException;

    void updateGroupMapping(int id, int teamId, int roleId);

    void deleteGroupMapping(int id);
}
