/*
 * Serves REST endpoints for the rules of one policy under /api/policies/{policyId}/rules. Each
 * endpoint is guarded by a hasPermission check on the path's policyId with a view, create, edit or
 * delete permission. Reads and metadata go to ArmrRuleService, while create, update and delete go
 * to PolicyService. Create and update read the raw body into the request class chosen by the
 * ruleType path segment.
 */
package portal.domain.rule;

import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.ObjectMapper;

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
import portal.core.exception.ResourceNotFoundException;
import portal.domain.Views;
import portal.domain.policy.PolicyService;
import portal.domain.rule.ruleswizard.BaseRulesWizardRequest;
import portal.domain.rule.ruleswizard.RulesWizardType;

@RestController
@RequestMapping(value = "/api/policies/{policyId}/rules", produces = MediaType.APPLICATION_JSON_VALUE)
public class PolicyRuleController {
    @Autowired
    private ArmrRuleService ruleService;

    @Autowired
    private PolicyService policyService;

    @Autowired
    private ObjectMapper objectMapper;

    @GetMapping
    @JsonView(Views.Restricted.class)
    @UnusedByUI(reason = "All mods are loaded using RuleController")
    @PreAuthorize("hasPermission(#policyId, T(Policy).getName(), T(Permission).POLICIES_VIEW)")
    public List<ArmrRuleSummary> getRuleSummariesByPolicyAndFilter(@PathVariable Integer policyId, RuleFilter ruleFilter)
            throws ResourceNotFoundException {
        // RuleFilter is bound from the query string, which could carry its own policyId.
        // Overwriting it with the path value keeps the filter on the policy the permission check
        // ran against.
        ruleFilter.setPolicyId(policyId);
        return ruleService.loadByFilter(ruleFilter);
    }

    /**
     * ruleType is converted from the path segment to the enum by name. A segment that names no
     * RulesWizardType constant fails conversion, so the method is never reached.
     */
    @PostMapping("/{ruleType}")
    @JsonView(Views.Restricted.class)
    @ResponseStatus(HttpStatus.CREATED)
    @PreAuthorize("hasPermission(#policyId, T(Policy).getName(), T(Permission).POLICIES_ARMR_CREATE)")
    public ArmrRuleSummary createRule(@PathVariable Integer policyId, @PathVariable RulesWizardType ruleType,
                                      @RequestBody String request) throws DuplicatedEntityException, IOException {
        // The concrete request class comes from ruleType via getRequestClass, so the body is taken
        // as text and read here. Malformed JSON surfaces as a Jackson exception, which is an
        // IOException. For example, POST .../policies/5/rules/XXE reads the body into the class
        // that XXE names and adds the rule to policy 5.
        BaseRulesWizardRequest ruleRequest = objectMapper.readValue(request, ruleType.getRequestClass());

        return policyService.addRuleToPolicy(policyId, ruleRequest);
    }

    @GetMapping("/{ruleId}")
    @PreAuthorize("hasPermission(#policyId, T(Policy).getName(), T(Permission).POLICIES_VIEW)")
    public BaseRulesWizardRequest loadRuleToEdit(@PathVariable Integer policyId, @PathVariable Integer ruleId) throws Exception {
        // Returns the stored rule rebuilt as its wizard request for editing; unlike the list
        // endpoint, no JsonView narrows the response.
        return ruleService.loadRuleToEdit(policyId, ruleId);
    }

    @PutMapping("/{ruleType}/{ruleId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @PreAuthorize("hasPermission(#policyId, T(Policy).getName(), T(Permission).POLICIES_ARMR_EDIT)")
    public void updateRule(@PathVariable RulesWizardType ruleType, @PathVariable Integer policyId,
                           @PathVariable Integer ruleId, @RequestBody String request) throws IOException  {
        // Uses the same text-to-class reading as createRule, so ruleType must match the kind of
        // rule the body describes.
        BaseRulesWizardRequest ruleRequest = objectMapper.readValue(request, ruleType.getRequestClass());

        policyService.updateRule(policyId, ruleId, ruleRequest);
    }

    @DeleteMapping("/{ruleId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @PreAuthorize("hasPermission(#policyId, T(Policy).getName(), T(Permission).POLICIES_ARMR_DELETE)")
    public void deleteRule(@PathVariable Integer policyId, @PathVariable Integer ruleId) throws IOException {
        policyService.deleteRule(policyId, ruleId);
    }

    @GetMapping("/{ruleId}/metadata")
    @PreAuthorize("hasPermission(#policyId, T(Policy).getName(), T(Permission).POLICIES_VIEW)")
    public Map<String, Object> getRuleMetadata(@PathVariable Integer policyId, @PathVariable Integer ruleId) {
        return ruleService.getRuleMetadata(policyId, ruleId);
    }
}
