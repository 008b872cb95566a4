/*
 * Spring Data repository for Webhook entities keyed by Integer that also runs Specification
 * queries. The unpaged list query and the lookup by id load the webhookWithParams entity graph.
 * The paged query does not load it.
 */
package portal.domain.webhook;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface WebhookRepository extends JpaRepository<Webhook, Integer>, JpaSpecificationExecutor<Webhook> {

    /**
     * The paged query applies no entity graph, so associations load as the entity mapping
     * declares.
     */
    @Override
    Page<Webhook> findAll(Specification<Webhook> spec, Pageable pageable);

    @Override
    @EntityGraph(value = "webhookWithParams", type = EntityGraph.EntityGraphType.LOAD)
    List<Webhook> findAll(Specification<Webhook> spec);

    @Override
    @EntityGraph(value = "webhookWithParams", type = EntityGraph.EntityGraphType.LOAD)
    Optional<Webhook> findById(Integer id);
}
