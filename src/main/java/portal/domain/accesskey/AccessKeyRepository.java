package portal.domain.accesskey;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Access keys by id.
 */
public interface AccessKeyRepository extends JpaRepository<AccessKey, Integer> {
}
