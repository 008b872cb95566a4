/*
 * Builds a JPA Criteria query over Application with one predicate per active criterion, all
 * combined with AND: deleted is false in every case, then id in applicationIds and team id in
 * teamIds when those sets are non-null. Spring Data picks this class up as the implementation of
 * the custom repository by its Impl suffix.
 */
package portal.domain.application;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Criteria query behind {@link ApplicationRepositoryCustom}: live applications matching the filter,
 * ordered by id.
 */
public class ApplicationRepositoryCustomImpl implements ApplicationRepositoryCustom {

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public List<Application> findByFilterAndDeletedFalse(ApplicationFilter filter) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Application> query = cb.createQuery(Application.class);
        Root<Application> root = query.from(Application.class);

        List<Predicate> predicates = new ArrayList<>();
        predicates.add(cb.isFalse(root.get("deleted")));
        if (filter.getApplicationIds() != null) {
            predicates.add(in(cb, root.get("id"), filter.getApplicationIds()));
        }
        if (filter.getTeamIds() != null) {
            // Navigating team to id joins the team, so an application with no team does not match
            // any team filter.
            predicates.add(in(cb, root.get("team").get("id"), filter.getTeamIds()));
        }

        query.select(root).where(predicates.toArray(Predicate[]::new)).orderBy(cb.asc(root.get("id")));
        return entityManager.createQuery(query).getResultList();
    }

    /**
     * An empty collection gives a predicate that is always false.
     */
    private static Predicate in(CriteriaBuilder cb, Path<Object> path,
                                Collection<Integer> values) {
        // Keeps an empty set out of in(); ANDed with the other predicates, an empty set therefore
        // returns no rows.
        return values.isEmpty() ? cb.disjunction() : path.in(values);
    }
}
