/*
 * Serves the SAML admin API under /api/saml: CRUD for identity providers and for group mappings,
 * which tie a SAML group name to a team and a role. Every call is passed to
 * SamlConfigurationService. Provider bodies are checked with GroupValidator first, group-mapping
 * bodies by bean validation on the private records, and mappings leave as flat DTOs of ids.
 */
package portal.domain.saml;

import com.fasterxml.jackson.annotation.JsonView;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import portal.core.exception.DuplicatedEntityException;
import portal.core.exception.ErrorCode;
import portal.core.security.authority.mapping.AuthorityMapping;
import portal.domain.GroupValidator;
import portal.domain.Views;

@RestController
@RequestMapping(value = "/api/saml", produces = MediaType.APPLICATION_JSON_VALUE)
public class SamlConfigurationController {
    

    private final SamlConfigurationService samlConfigurationService;

    public SamlConfigurationController(SamlConfigurationService samlConfigurationService) {
        this.samlConfigurationService = samlConfigurationService;
    }

    @GetMapping("/providers")
    @JsonView(Views.Restricted.class)
    public List<SamlProvider> getAllProviders() {
        return samlConfigurationService.getProviders();
    }

    @PostMapping("/providers")
    @ResponseStatus(HttpStatus.CREATED)
    public SamlProvider createProvider(@RequestBody SamlProviderRequest request)
            throws DuplicatedEntityException {
        // Two passes run in order before anything is stored: first mandatory fields under the
        // create group with MANDATORY_FIELD, then format rules with FIELD_FORMAT.
        GroupValidator.validateFields(request, ErrorCode.MANDATORY_FIELD,
                SamlProviderRequest.CreateSamlProviderValidation.class);
        GroupValidator.validateFields(request, ErrorCode.FIELD_FORMAT);
        return samlConfigurationService.createProvider(request);
    }

    @PutMapping("/providers/{id}")
    public void updateProvider(@PathVariable Integer id, @RequestBody SamlProviderRequest request)
            throws DuplicatedEntityException {
        // Mandatory fields are checked with the update validation group; with no @ResponseStatus,
        // the call answers 200 with no body.
        GroupValidator.validateFields(request, ErrorCode.MANDATORY_FIELD,
                SamlProviderRequest.UpdateSamlProviderValidation.class);
        samlConfigurationService.updateProvider(id, request);
    }

    @DeleteMapping("/providers/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteProvider(@PathVariable Integer id) {
        samlConfigurationService.deleteProvider(id);
    }

    @GetMapping("/groupmappings")
    public List<SamlGroupMappingDto> getAllGroupMappings() {
        // Each AuthorityMapping is flattened to ids, so team and role entities are not serialized;
        // Stream.toList makes the result unmodifiable.
        return samlConfigurationService.getGroupMappings().stream()
                .map(SamlConfigurationController::toSamlGroupMappingDto)
                .toList();
    }

    @PostMapping("/groupmappings")
    @ResponseStatus(HttpStatus.CREATED)
    public CreateSamlGroupMappingResponse createGroupMapping(@Valid @RequestBody CreateSamlGroupMappingRequest request) {
        // teamId and roleId unbox into the service's int parameters; the @NotNull checks are what
        // keep this from throwing NullPointerException.
        int id = samlConfigurationService.createGroupMapping(request.name(), request.teamId(), request.roleId());
        return new CreateSamlGroupMappingResponse(id);
    }

    @PutMapping("/groupmappings/{id}")
    public void updateGroupMapping(@PathVariable Integer id, @Valid @RequestBody UpdateSamlGroupMappingRequest request)
            throws DuplicatedEntityException {
        // Only team and role can change and the mapping keeps its name; unknown ids surface as the
        // service's NotFoundException.
        samlConfigurationService.updateGroupMapping(id, request.teamId(), request.roleId());
    }

    @DeleteMapping("/groupmappings/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteGroupMapping(@PathVariable Integer id) {
        samlConfigurationService.deleteGroupMapping(id);
    }

    /**
     * Reads getTeam() and getRole() directly, so every mapping passed in must have both set.
     */
    private static SamlGroupMappingDto toSamlGroupMappingDto(AuthorityMapping authorityMapping) {
        return new SamlGroupMappingDto(authorityMapping.getId(),
                authorityMapping.getName(),
                authorityMapping.getTeam().getId(),
                authorityMapping.getRole().getId());
    }

    /**
     * Response shape for one mapping: the mapping id and name plus the ids of its team and role.
     */
    private record SamlGroupMappingDto(int id, String name, int teamId, int roleId) {}

    private record CreateSamlGroupMappingRequest(@NotBlank @Size(max = 256) String name,
                                                 @NotNull Integer teamId,
                                                 @NotNull Integer roleId) {}

    private record CreateSamlGroupMappingResponse(int id) {}

    private record UpdateSamlGroupMappingRequest(@NotNull Integer teamId,
                                                 @NotNull Integer roleId) {}
}
