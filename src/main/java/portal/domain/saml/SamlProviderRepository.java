/*
 * Looks up SAML providers, either one by name regardless of case or all that are enabled.
 */
package portal.domain.saml;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * SAML providers; names are compared ignoring case.
 */
public interface SamlProviderRepository extends JpaRepository<SamlProvider, Integer> {

    /**
     * The Optional is empty when no name matches.
     */
    Optional<SamlProvider> findOneByNameIgnoreCase(String name);

    List<SamlProvider> findAllByEnabledTrue();
}
