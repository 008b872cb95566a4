/*
 * A Spring Data repository for Instance. One JPQL projection pairs application and instance ids
 * for a set of applications, and one default method turns an InstanceFilter into a JPA
 * Specification.
 */
package portal.domain.instance;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Instances by filter, and the instances that refer to given applications.
 */
public interface InstanceRepository extends JpaRepository<Instance, Integer>, JpaSpecificationExecutor<Instance> {

    /**
     * Every instance that refers to one of the applications, deleted ones included.
     */
    @Query("select new portal.domain.instance.ApplicationInstance(i.application.id, i.id) from Instance i "
            + "where i.application.id in :applicationIds")
    List<ApplicationInstance> findByApplicationIds(@Param("applicationIds") Collection<Integer> applicationIds);

    /**
     * Starts from a specification with no restriction and adds one predicate per non-null
     * criterion. A filter with both criteria null therefore returns every instance, deleted ones
     * included.
     */
    default List<Instance> findByFilter(InstanceFilter filter) {
        Specification<Instance> spec = Specification.unrestricted();
        if (filter.getInstanceIds() != null) {
            // Ids outside the list are excluded; a filter with ids [3, 7] yields at most instances
            // 3 and 7.
            spec = spec.and((root, query, cb) -> root.get("id").in(filter.getInstanceIds()));
        }
        if (filter.getDeleted() != null) {
            // True keeps only deleted instances, and false keeps only those not deleted.
            spec = spec.and((root, query, cb) -> cb.equal(root.get("deleted"), filter.getDeleted()));
        }
        // Ordered by ascending id, so repeated calls return matching rows in the same order.
        return findAll(spec, Sort.by("id"));
    }
}
