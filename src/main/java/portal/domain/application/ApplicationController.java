/*
 * Serves the REST API under /api/applications. Application CRUD, key handling, instance assignment
 * and discovery settings go to ApplicationService, activity reports to ReportService, and
 * discovered endpoints to DiscoveryService. Each id route is guarded by @PreAuthorize, which pairs
 * the path id with the Application type name and a permission, so the check runs before the
 * service. The listing instead loads everything and removes entries afterwards. Bodies marked
 * @Valid are validated while arguments are resolved, which happens before the method-security
 * check.
 */
package portal.domain.application;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.fasterxml.jackson.annotation.JsonView;

import jakarta.validation.Valid;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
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

import portal.core.annotations.UnusedByUI;
import portal.domain.CreateEntityResponse;
import portal.domain.Views;
import portal.domain.discovery.DiscoveredEndpoint;
import portal.domain.discovery.DiscoveryService;
import portal.domain.discovery.DiscoverySettings;
import portal.domain.report.ActivityReport;
import portal.domain.report.ActivityReportFilter;
import portal.domain.report.ReportService;

@RestController
@RequestMapping(value = "/api/applications", produces = APPLICATION_JSON_VALUE)
public class ApplicationController {

    @Autowired
    private ApplicationService applicationService;

    @Autowired
    private ReportService reportService;

    @Autowired
    private DiscoveryService discoveryService;

    /**
     * Answers 201 with a CreateEntityResponse carrying the new Integer id, after the permission
     * check against the request body.
     */
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    @PreAuthorize("hasPermission(#request, T(Permission).APPLICATIONS_CREATE)")
    public CreateEntityResponse<Integer> create(@Valid @RequestBody ApplicationRequest request) {
        return applicationService.create(request);
    }

    @UnusedByUI
    @GetMapping("/{id}")
    @PreAuthorize("hasPermission(#id, T(Application).getName(), T(Permission).APPLICATIONS_VIEW)")
    public Application get(@PathVariable Integer id) {
        return applicationService.load(id);
    }

    @PutMapping("/{id}")
    @PreAuthorize("hasPermission(#id, T(Application).getName(), T(Permission).APPLICATIONS_EDIT)")
    public Application update(
            @PathVariable Integer id,
            @Valid @RequestBody ApplicationRequest request
    ) {
        return applicationService.update(id, request);
    }

    /**
     * Reading the key needs only APPLICATIONS_VIEW, while the enable and regenerate routes below
     * need APPLICATIONS_EDIT.
     */
    @GetMapping("/{id}/application-key")
    @PreAuthorize("hasPermission(#id, T(Application).getName(), T(Permission).APPLICATIONS_VIEW)")
    public ApplicationKey getApplicationKey(@PathVariable Integer id) {
        return applicationService.getApplicationKey(id);
    }

    /**
     * Passes the whole ApplicationKey body to updateApplicationKey and returns the service's
     * resulting key.
     */
    @PutMapping("/{id}/application-key/enable")
    @PreAuthorize("hasPermission(#id, T(Application).getName(), T(Permission).APPLICATIONS_EDIT)")
    public ApplicationKey enable(@PathVariable Integer id, @RequestBody ApplicationKey applicationKey) {
        return applicationService.updateApplicationKey(id, applicationKey);
    }

    /**
     * Takes no body; the service produces the new key and returns it.
     */
    @PutMapping("/{id}/application-key")
    @PreAuthorize("hasPermission(#id, T(Application).getName(), T(Permission).APPLICATIONS_EDIT)")
    public ApplicationKey regenerateApplicationKey(@PathVariable Integer id) {
        return applicationService.regenerateApplicationKey(id);
    }

    @GetMapping
    @JsonView(Views.Restricted.class)
    @PostFilter("hasPermission(filterObject, T(Permission).APPLICATIONS_VIEW)")
    public List<Application> loadAll() {
        return applicationService.loadAll(new ApplicationFilter());
    }

    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @PreAuthorize("hasPermission(#id, T(Application).getName(), T(Permission).APPLICATIONS_DELETE)")
    public void delete(@PathVariable Integer id) {
        applicationService.delete(id);
    }

    /**
     * Both checks must pass: AGENTS_EDIT on the application, and AGENTS_EDIT on the Instance ids
     * taken from the request's getAssign value. If either fails, the whole call is denied.
     */
    @PutMapping("/{id}/instances")
    @PreAuthorize("""
            hasPermission(#id, T(Application).getName(), T(Permission).AGENTS_EDIT) and
            hasPermission(#request.getAssign, T(Instance).getName(), T(Permission).AGENTS_EDIT)
            """)
    public void updateInstances(@PathVariable Integer id,
                                @Valid @RequestBody AssignInstancesRequest request) {
        applicationService.updateInstances(id, request);
    }

    @GetMapping("/{id}/activity")
    @PreAuthorize("hasPermission(#id, T(Application).getName(), T(Permission).APPLICATIONS_VIEW)")
    public ActivityReport getApplicationActivity(@PathVariable Integer id,
                                                 ActivityReportFilter filter,
                                                 Pageable pageable) throws IOException {
        // Overwrites any applicationId bound from query parameters, so the report is always scoped
        // to the path id. For example, /api/applications/3/activity?applicationId=9 reports on
        // application 3.
        filter.setApplicationId(id);
        return reportService.getActivityReport(filter, pageable);
    }

    /**
     * Only the discoveryEnabled value from the body reaches the service. The route answers 204
     * with no body.
     */
    @PutMapping("/{id}/discovery/settings")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @PreAuthorize("hasPermission(#id, T(Application).getName(), T(Permission).APPLICATIONS_EDIT)")
    public void updateDiscoverySettings(@PathVariable Integer id,
                                        @Valid @RequestBody DiscoverySettings request) {
        applicationService.updateDiscoverySettings(id, request.getDiscoveryEnabled());
    }

    /**
     * Returns the endpoints the discovery service reports as unique for this application id.
     */
    @GetMapping("/{id}/discovery/endpoints")
    @PreAuthorize("hasPermission(#id, T(Application).getName(), T(Permission).APPLICATIONS_VIEW)")
    public List<DiscoveredEndpoint> getApplicationDiscoveryEndpoints(@PathVariable Integer id) throws IOException {
        return discoveryService.getUniqueEndpointsByApplicationId(id);
    }

}
