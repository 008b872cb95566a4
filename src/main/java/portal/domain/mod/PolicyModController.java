/*
 * REST endpoints for the mods of one policy: list, parse, create, update, delete, read one, and
 * read its metadata. Every handler is gated by a Spring Security permission check against the
 * policyId path variable, with a view permission for reads and create, edit or delete permissions
 * for changes. Reads and parsing go to ArmrModService, while create, update and delete go through
 * PolicyService. Request bodies are checked with GroupValidator before any service call, first for
 * mandatory fields in a per-operation validation group and then, for create and update, for field
 * format.
 */
package portal.domain.mod;

import armrlang.java.InvalidArmrAppException;

import com.fasterxml.jackson.annotation.JsonView;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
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
import portal.core.exception.DuplicatedEntityException;
import portal.core.exception.ErrorCode;
import portal.domain.GroupValidator;
import portal.domain.Views;
import portal.domain.policy.PolicyService;

@RestController
@RequestMapping(value = "/api/policies/{policyId}/mods",
        produces = MediaType.APPLICATION_JSON_VALUE)
public class PolicyModController {

    @Autowired
    private ArmrModService modService;

    @Autowired
    private PolicyService policyService;

    @GetMapping
    @JsonView(Views.Restricted.class)
    @UnusedByUI(reason = "All mods are loaded using ModController")
    @PreAuthorize("hasPermission(#policyId, T(Policy).getName(), T(Permission).POLICIES_VIEW)")
    public List<ArmrMod> getModsByPolicyAndFilter(@PathVariable Integer policyId, ArmrModFilter filter) {
        // The policy id from the path overwrites any policyId bound into the filter from query
        // parameters, so the results stay scoped to the policy the permission check was made
        // against.
        filter.setPolicyId(policyId);
        return modService.loadByFilter(filter);
    }

    /**
     * Needs the same create permission as adding mods, and returns the mods that parseFile builds
     * from the request for this policy.
     */
    @PostMapping("/test")
    @PreAuthorize("hasPermission(#policyId, T(Policy).getName(), T(Permission).POLICIES_ARMR_CREATE)")
    public List<ArmrMod> parseArmrFile(@PathVariable Integer policyId, @RequestBody ArmrModRequest request)
            throws DuplicatedEntityException, InvalidArmrAppException, IOException {

        // Only the ParseModValidation mandatory-field group is checked here, with no FIELD_FORMAT
        // pass as in create and update.
        GroupValidator.validateFields(request, ErrorCode.MANDATORY_FIELD, ArmrModRequest.ParseModValidation.class);

        return modService.parseFile(policyId, request);
    }

    @PostMapping
    @JsonView(Views.Restricted.class)
    @ResponseStatus(HttpStatus.CREATED)
    @PreAuthorize("hasPermission(#policyId, T(Policy).getName(), T(Permission).POLICIES_ARMR_CREATE)")
    public CreateModsResponse createMods(@PathVariable Integer policyId,
                                         @RequestBody List<ArmrModRequest> requests)
            throws DuplicatedEntityException, InvalidArmrAppException, IOException {

        // The whole list is validated before addModsToPolicy runs, so validation of every entry
        // happens ahead of any change to the policy. Each request gets two passes: the mandatory
        // fields of the CreateModValidation group, then format checks with no group argument.
        requests.forEach(request -> {
            GroupValidator.validateFields(request, ErrorCode.MANDATORY_FIELD, ArmrModRequest.CreateModValidation.class);
            GroupValidator.validateFields(request, ErrorCode.FIELD_FORMAT);
        });

        // The mods returned by the policy service are wrapped in CreateModsResponse and sent with
        // status 201.
        return new CreateModsResponse(policyService.addModsToPolicy(policyId, requests));
    }

    @DeleteMapping("/{modId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @PreAuthorize("hasPermission(#policyId, T(Policy).getName(), T(Permission).POLICIES_ARMR_DELETE)")
    public void deleteMod(@PathVariable Integer policyId,
                          @PathVariable Integer modId) {
        // Answers 204 with no body once the policy service returns.
        policyService.deleteMod(policyId, modId);
    }

    @PutMapping("/{modId}")
    @PreAuthorize("hasPermission(#policyId, T(Policy).getName(), T(Permission).POLICIES_ARMR_EDIT)")
    public void updateMod(@PathVariable Integer policyId,
                          @PathVariable Integer modId,
                          @RequestBody ArmrModRequest request)
            throws DuplicatedEntityException, IOException {

        // Update uses its own UpdateModValidation group, so the fields it requires can differ from
        // those required on create.
        GroupValidator.validateFields(request, ErrorCode.MANDATORY_FIELD, ArmrModRequest.UpdateModValidation.class);
        GroupValidator.validateFields(request, ErrorCode.FIELD_FORMAT);

        // The method is void and has no @ResponseStatus, so a successful update answers 200 with
        // an empty body.
        policyService.updateMod(policyId, modId, request);
    }

    @GetMapping("/{modId}")
    @JsonView(Views.Restricted.class)
    @UnusedByUI
    @PreAuthorize("hasPermission(#policyId, T(Policy).getName(), T(Permission).POLICIES_VIEW)")
    public ArmrMod loadMod(@PathVariable Integer policyId,
                           @PathVariable Integer modId) {
        // Both ids are passed on, so the lookup is made within the policy named in the path.
        return modService.getMod(policyId, modId);
    }

    @GetMapping("/{modId}/metadata")
    @PreAuthorize("hasPermission(#policyId, T(Policy).getName(), T(Permission).POLICIES_VIEW)")
    public Map<String, Object> getModMetadata(@PathVariable Integer policyId,
                           @PathVariable Integer modId) {
        // The metadata is returned as a free-form map and serialised to JSON as it stands, with no
        // @JsonView applied.
        return modService.getModMetadata(policyId, modId);
    }

}
