/*
 * Exposes access-key CRUD and toggling over REST under /api/access-keys, with each handler passing
 * its arguments straight to AccessKeyService. Spring Security expressions decide access.
 * Single-key routes and creation are checked before the service runs. The listing is checked
 * afterwards, one element at a time.
 */
package portal.domain.accesskey;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/access-keys", produces = APPLICATION_JSON_VALUE)
public class AccessKeyController {

    @Autowired
    private AccessKeyService accessKeyService;

    @GetMapping
    @PostFilter("hasPermission(filterObject, T(Permission).AGENTS_CREDENTIALS_VIEW)")
    public List<AccessKey> loadAll() {
        return accessKeyService.loadAll();
    }

    /**
     * The permission check pairs the path id with the AccessKey type name, so it runs before any
     * load. A denied caller never reaches accessKeyService.load.
     */
    @GetMapping("/{id}")
    @PreAuthorize("hasPermission(#id, T(AccessKey).getName(), T(Permission).AGENTS_CREDENTIALS_VIEW)")
    public AccessKey get(@PathVariable Integer id) {
        return accessKeyService.load(id);
    }

    /**
     * The check is made against the request body itself rather than an id, because no key exists
     * yet. Success answers 201 with the service's CreateAccessKeyResponse.
     */
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    @PreAuthorize("hasPermission(#request, T(Permission).AGENTS_CREDENTIALS_CREATE)")
    public CreateAccessKeyResponse create(@RequestBody AccessKeyRequest request) {
        return accessKeyService.create(request);
    }

    /**
     * Needs edit permission like update, but routes to the service's separate toggle operation,
     * with the same request type as the body.
     */
    @PutMapping("/{id}/toggle")
    @PreAuthorize("hasPermission(#id, T(AccessKey).getName(), T(Permission).AGENTS_CREDENTIALS_EDIT)")
    public void toggle(@PathVariable Integer id, @RequestBody AccessKeyRequest request) {
        accessKeyService.toggle(id, request);
    }

    @PutMapping("/{id}")
    @PreAuthorize("hasPermission(#id, T(AccessKey).getName(), T(Permission).AGENTS_CREDENTIALS_EDIT)")
    public void update(@PathVariable Integer id, @RequestBody AccessKeyRequest request) {
        accessKeyService.update(id, request);
    }

    /**
     * Answers 204 with no body once the service delete returns.
     */
    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @PreAuthorize("hasPermission(#id, T(AccessKey).getName(), T(Permission).AGENTS_CREDENTIALS_DELETE)")
    public void delete(@PathVariable Integer id) {
        accessKeyService.delete(id);
    }
}
