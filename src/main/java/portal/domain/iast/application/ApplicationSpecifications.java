/*
 * Builds the JPA Criteria Specification used to list applications. It requires not deleted, and a
 * name or description LIKE match, and an id in the given set. A null or empty search or id set
 * yields a null predicate, which Specification composition leaves out.
 */
package portal.domain.iast.application;

import java.util.Set;

import org.springframework.data.jpa.domain.Specification;

public class ApplicationSpecifications {

    public static Specification<Application> fromFilterAndDeletedFalse(ApplicationFilter filter) {
        // The search text goes into LIKE as given with no wildcards added, so "abc" matches only
        // exactly "abc", while "abc%" matches any prefix.
        return Specification.where(isDeleted(false))
                .and(nameLike(filter.search()).or(descriptionLike(filter.search())))
                .and(idsIn(filter.ids()));
    }

    private static Specification<Application> isDeleted(boolean deleted) {
        return (root, query, builder) -> builder.equal(root.get("deleted"), deleted);
    }

    private static Specification<Application> nameLike(String search) {
        return search == null || search.isEmpty()
                ? (root, query, builder) -> null
                : (root, query, builder) -> builder.like(root.<String>get("name"), search);
    }

    private static Specification<Application> descriptionLike(String search) {
        return search == null || search.isEmpty()
                ? (root, query, builder) -> null
                : (root, query, builder) -> builder.like(root.<String>get("description"), search);
    }

    private static Specification<Application> idsIn(Set<Integer> ids) {
        return ids == null || ids.isEmpty()
                ? (root, query, builder) -> null
                : (root, query, builder) -> root.get("id").in(ids);
    }
}
