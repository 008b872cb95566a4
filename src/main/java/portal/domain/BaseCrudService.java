/*
 * Generic service for load, update and delete by id over a JPA repository, with a helper that
 * checks the current caller's authorities. Update and delete both go through load, so an unknown
 * id raises ResourceNotFoundException with the id in its message.
 */
package portal.domain;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;

import portal.core.config.Constants;
import portal.core.exception.ResourceNotFoundException;
import portal.domain.useraccount.Permission;

/**
 * Load, update and delete by id for an entity type; subclasses say how a request updates an entity.
 */
public abstract class BaseCrudService<T extends BaseEntity<Integer>, R, P extends JpaRepository<T, Integer>> {

    /**
     * Injected by the generic type, so a concrete subclass must fix P to a repository type that
     * has a bean.
     */
    @Autowired
    protected P repository;

    public T load(Integer id) {
        return repository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException(String.format(Constants.ErrorMessages.RECORD_NOT_FOUND, id)));
    }

    @Transactional
    public T update(Integer id, R request) {
        T existing = load(id);
        // Subclasses change the loaded entity in place, within the same transaction as the load
        // and the save.
        updateFields(existing, request);
        // Callers should use the returned instance, which is what save hands back.
        return repository.save(existing);
    }

    @Transactional
    public void delete(Integer id) {
        repository.delete(load(id));
    }

    protected abstract void updateFields(T existing, R request);

    protected boolean userHasPermission(Permission permission) {
        // Compares the permission's code with each authority string. Without an authentication in
        // the context the result is false.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication != null && authentication.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .anyMatch(permission.getCode()::equals);
    }
}
