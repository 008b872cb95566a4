/*
 * Lists rules across all policies at /api/rules, then lets Spring Security drop each summary whose
 * mod belongs to a policy the caller may not view.
 */
package portal.domain.rule;

import com.fasterxml.jackson.annotation.JsonView;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import portal.core.exception.ResourceNotFoundException;
import portal.domain.Views;

@RestController
@RequestMapping(value = "/api/rules", produces = MediaType.APPLICATION_JSON_VALUE)
public class RuleController {

    @Autowired
    private ArmrRuleService ruleService;

    @GetMapping()
    @JsonView(Views.Restricted.class)
    @PostFilter("hasPermission(filterObject.mod.policy, T(Permission).POLICIES_VIEW)")
    public List<ArmrRuleSummary> loadAll() throws ResourceNotFoundException {
        return ruleService.loadAll();
    }
}
