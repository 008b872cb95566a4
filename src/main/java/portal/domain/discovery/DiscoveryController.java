/*
 * Serves JSON under /api/discovery. Each method hands its work straight to DiscoveryService:
 * searching and listing discovered endpoints, reading and replacing discovery settings, and
 * switching discovery on or off for sets of applications. The controller keeps no state of its own
 * besides the injected service.
 */
package portal.domain.discovery;

import jakarta.validation.Valid;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import portal.core.annotations.UnusedByUI;

@RestController
@RequestMapping(value = "/api/discovery", produces = MediaType.APPLICATION_JSON_VALUE)
public class DiscoveryController {
  @Autowired
  private DiscoveryService discoveryService;

  /**
   * Spring binds the filter and paging values from the query parameters. An IOException from the
   * service propagates to the caller.
   */
  @UnusedByUI(reason = "search is done in UI")
  @GetMapping(value = "/endpoints/search")
  public Page<DiscoveredEndpoint> search(DiscoveryFilter filter, Pageable pageable) throws IOException {
    return discoveryService.search(filter, pageable);
  }

  /**
   * Returns the service's full list of unique endpoints, without paging.
   */
  @GetMapping(value = "/endpoints")
  public List<DiscoveredEndpoint> getAllUniqueEndpoints() throws IOException {
    return discoveryService.getAllUniqueEndpoints();
  }

  @GetMapping(value = "/settings")
  public DiscoverySettings getSettings() {
    return discoveryService.getSettings();
  }

  /**
   * The body is validated before the service runs, and success returns 204 with no body.
   */
  @PutMapping(value = "/settings")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void updateSettings(@Valid @RequestBody DiscoverySettings discoverySettings) {
    discoveryService.updateSettings(discoverySettings);
  }

  /**
   * The caller needs APPLICATIONS_EDIT on both the IDs to enable and the IDs to disable. If either
   * check fails, the whole request is refused.
   */
  @PutMapping(value = "/applications")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @PreAuthorize("""
      hasPermission(#discoveryApplicationsRequest.getApplicationIdsToEnable,
          T(Application).getName(), T(Permission).APPLICATIONS_EDIT) &&
      hasPermission(#discoveryApplicationsRequest.getApplicationIdsToDisable,
          T(Application).getName(), T(Permission).APPLICATIONS_EDIT)
      """)
  public void updateApplications(@Valid @RequestBody DiscoveryApplicationSettings discoveryApplicationsRequest) {
    discoveryService.updateApplications(discoveryApplicationsRequest);
  }
}
