/*
 * Spring Data query methods for authority mappings, derived from their method names. Names are
 * compared case-insensitively and always filtered by authentication type. The TeamNull and
 * TeamNotNull variants separate global mappings from team-scoped ones.
 */
package portal.core.security.authority.mapping;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

import portal.domain.useraccount.AuthenticationType;

public interface AuthorityMappingRepository extends JpaRepository<AuthorityMapping,Integer> {

    Optional<AuthorityMapping> findOneByNameIgnoreCaseAndType(String name, AuthenticationType type);

    Optional<AuthorityMapping> findOneByNameIgnoreCaseAndTeamNullAndType(String name, AuthenticationType type);

    Optional<AuthorityMapping> findOneByNameIgnoreCaseAndTeamNotNullAndType(String name, AuthenticationType type);

    List<AuthorityMapping> findByType(AuthenticationType type);

    List<AuthorityMapping> findByTeamNullAndType(AuthenticationType type);

    List<AuthorityMapping> findByTeamNotNullAndType(AuthenticationType type);

}
