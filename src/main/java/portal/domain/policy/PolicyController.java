/*
 * REST endpoints under /api/policies for listing, creating, editing, deleting and reading
 * policies, and for changing which applications, mods and rules each policy uses. Each handler
 * checks the caller's permission through Spring Security: before the call against the policy id,
 * or, for the list, after loading by filtering the results. All request bodies share one
 * PolicyRequest type. Handlers validate or cross-check the parts they use, then pass the request
 * to PolicyService, or to ApplicationService for application links. The rules file endpoint
 * streams raw bytes instead of JSON.
 */
package portal.domain.policy;

import static java.util.Collections.singleton;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static portal.core.exception.ErrorCode.APPLICATIONS_APPLY_DETACH;
import static portal.core.exception.ErrorCode.FIELD_FORMAT;
import static portal.core.exception.ErrorCode.MANDATORY_FIELD;
import static portal.core.exception.ErrorCode.MODS_ENABLE_DISABLE;
import static portal.core.exception.ErrorCode.RULES_ENABLE_DISABLE;
import static portal.domain.GroupValidator.validateFields;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.util.FileCopyUtils;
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
import portal.core.exception.ValidationError;
import portal.core.exception.ValidationException;
import portal.domain.CreateEntityResponse;
import portal.domain.application.ApplicationService;
import portal.domain.file.File;
import portal.domain.policy.PolicyRequest.CreatePolicyValidation;

@RestController
@RequestMapping(value = "/api/policies", produces = APPLICATION_JSON_VALUE)
public class PolicyController {

	@Autowired
	private PolicyService policyService;

	@Autowired
	private ApplicationService applicationService;

	/**
	 * Loads every policy, then removes from the returned list each one the caller lacks
	 * POLICIES_VIEW permission on.
	 */
	@GetMapping
	@PostFilter("hasPermission(filterObject, T(Permission).POLICIES_VIEW)")
	public List<Policy> loadAll() {
		return policyService.loadAll();
	}

	@PostMapping
	@ResponseStatus(code = HttpStatus.CREATED)
	@PreAuthorize("hasPermission(#policyRequest, T(Permission).POLICIES_CREATE)")
	public CreateEntityResponse<Integer> create(@RequestBody PolicyRequest policyRequest)
			throws DuplicatedEntityException {
		// Create checks the fields mandatory for the CreatePolicyValidation group and then field
		// formats; update below checks formats only.
		validateFields(policyRequest, MANDATORY_FIELD, CreatePolicyValidation.class);
		validateFields(policyRequest, FIELD_FORMAT);
		return policyService.create(policyRequest);
	}

	/**
	 * Permission is judged on the path id, with the policy's class name as the target type, before
	 * the handler runs.
	 */
	@PutMapping("/{id}")
	@PreAuthorize("hasPermission(#id, T(Policy).getName(), T(Permission).POLICIES_EDIT)")
	public void update(@PathVariable Integer id, @RequestBody PolicyRequest policyRequest)
			throws DuplicatedEntityException {
		validateFields(policyRequest, FIELD_FORMAT);
		policyService.update(id, policyRequest);
	}

	@DeleteMapping("/{id}")
	@ResponseStatus(code = HttpStatus.NO_CONTENT)
	@PreAuthorize("hasPermission(#id, T(Policy).getName(), T(Permission).POLICIES_DELETE)")
	public void delete(@PathVariable Integer id) {
		policyService.delete(id);
	}

	@GetMapping("/{id}")
	@UnusedByUI
	@PreAuthorize("hasPermission(#id, T(Policy).getName(), T(Permission).POLICIES_VIEW)")
	public Policy load(@PathVariable Integer id) {
		return policyService.load(id);
	}

	@PutMapping("/{id}/applications")
	@PreAuthorize("hasPermission(#id, T(Policy).getName(), T(Permission).APPLICATIONS_EDIT)")
	public void updateApplications(@PathVariable Integer id, @RequestBody PolicyRequest request) {
		// Check that 'applications to apply' and 'applications to detach' are not the same
		if (request.getApplicationsToApply().isPresent() && request.getApplicationsToDetach().isPresent()) {
			// Any id listed for both apply and detach rejects the whole request before any change
			// is made; e.g. apply [3, 5] with detach [5] fails on 5. If either list is absent, the
			// check is skipped.
			for (Integer i : request.getApplicationsToApply().get()) {
				if (request.getApplicationsToDetach().get().contains(i)) {
					throw new ValidationException(singleton(new ValidationError(APPLICATIONS_APPLY_DETACH)));
				}
			}
		}

		// Both Optionals are passed through as they are, so the service decides what an absent
		// list means.
		applicationService.updateApplicationsOnPolicy(id, request.getApplicationsToApply(), request.getApplicationsToDetach());
	}

	@PutMapping("/{id}/mods")
	@PreAuthorize("hasPermission(#id, T(Policy).getName(), T(Permission).POLICIES_ARMR_EDIT)")
	public void updateMods(@PathVariable Integer id, @RequestBody PolicyRequest request) {
		// Check that 'mods to enable' and 'mods to disable' are not the same
		if (request.getModsToEnable().isPresent() && request.getModsToDisable().isPresent()) {
			// Same overlap rule as for applications: an id both enabled and disabled, e.g. enable
			// [2] and disable [2], throws MODS_ENABLE_DISABLE.
			for (Integer i : request.getModsToEnable().get()) {
				if (request.getModsToDisable().get().contains(i)) {
					throw new ValidationException(singleton(new ValidationError(MODS_ENABLE_DISABLE)));
				}
			}
		}

		policyService.toggleMods(id, request);
	}

	@GetMapping(value = "/{id}/rules-file", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
	@PreAuthorize("hasPermission(#id, T(Policy).getName(), T(Permission).POLICIES_VIEW)")
	public void getRulesFile(@PathVariable Integer id, HttpServletResponse response) throws IOException {
		final File file = policyService.getPolicyRulesFile(id);
		response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
		// The download name is built from the id alone, e.g. policy 7 downloads as "7.armr".
		response.addHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + id + ".armr");
		// A file with null content is sent as a zero-byte body.
		FileCopyUtils.copy(file.getContent() != null ? file.getContent() : "".getBytes(), response.getOutputStream());
	}

	@PutMapping("/{id}/rules")
	@PreAuthorize("hasPermission(#id, T(Policy).getName(), T(Permission).POLICIES_ARMR_EDIT)")
	public void updateRules(@PathVariable Integer id, @RequestBody PolicyRequest request) {
		// Check that 'rules to enable' and 'rules to disable' are not the same
		if (request.getRulesToEnable().isPresent() && request.getRulesToDisable().isPresent()) {
			// Rejects the request with RULES_ENABLE_DISABLE when a rule id appears in both lists;
			// if either list is absent, the check is skipped.
			for (Integer i : request.getRulesToEnable().get()) {
				if (request.getRulesToDisable().get().contains(i)) {
					throw new ValidationException(singleton(new ValidationError(RULES_ENABLE_DISABLE)));
				}
			}
		}

		policyService.toggleRules(id, request);
	}
}
