/*
 * Serves rule summaries from the database and, for a single rule, reads the rule itself out of its
 * mod. Each single-rule lookup starts with getRule, which checks that the rule belongs to the
 * policy asked for. loadRuleToEdit and getRuleMetadata then parse the mod's whole text and find
 * the rule by name with findArmrRule. From it they build a wizard form or a metadata map. Every
 * public method runs in a read-only transaction.
 */
package portal.domain.rule;

import static portal.core.config.Constants.ErrorMessages.INCORRECT_POLICY_FOR_RULE;
import static portal.core.config.Constants.ErrorMessages.RECORD_NOT_FOUND;
import static portal.core.config.Constants.ErrorMessages.RULE_NOT_FOUND_IN_MOD;

import armrlang.api.ArmrApp;
import armrlang.api.ArmrRule;
import armrlang.java.ArmrParser;
import armrlang.java.ArmrPrimitives;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import portal.core.exception.ResourceNotFoundException;
import portal.domain.policy.PolicyRepository;
import portal.domain.rule.ruleswizard.BaseRulesWizardRequest;

/**
 * Reads rules: their summaries, and each rule itself from its mod's text, for the rules wizard and
 * as metadata.
 */
@Service
@Transactional(readOnly = true)
public class ArmrRuleService {

    @Autowired
    private ArmrRuleRepository repository;

    @Autowired
    private PolicyRepository policyRepository;

    public List<ArmrRuleSummary> loadAll() {
        return repository.findAll(Sort.by("id"));
    }

    /**
     * The policy is checked first, so an unknown policy gives not found rather than an empty list.
     */
    public List<ArmrRuleSummary> loadByFilter(RuleFilter filter) throws ResourceNotFoundException {
        if (!policyRepository.existsById(filter.getPolicyId())) {
            throw new ResourceNotFoundException(String.format(RECORD_NOT_FOUND, filter.getPolicyId()));
        }
        return repository.findByModPolicyIdOrderById(filter.getPolicyId());
    }

    /**
     * The rule's summary, when the rule belongs to the policy (else IllegalArgumentException with
     * INCORRECT_POLICY_FOR_RULE).
     */
    public ArmrRuleSummary getRule(Integer policyId, Integer ruleId) {
        ArmrRuleSummary summary = repository.findById(ruleId)
                .orElseThrow(() -> new ResourceNotFoundException(String.format(RECORD_NOT_FOUND, ruleId)));
        // Uses equals because the ids are boxed Integers. A rule that exists but belongs to
        // another policy is still refused.
        if (!summary.getPolicyId().equals(policyId)) {
            throw new IllegalArgumentException(String.format(INCORRECT_POLICY_FOR_RULE, ruleId, policyId));
        }
        return summary;
    }

    /**
     * The summarized rule as written in the given text of its mod.
     */
    public ArmrRule findArmrRule(ArmrApp app, ArmrRuleSummary summary) {
        // Names are compared as written, case included, while the repository's duplicate check
        // ignores case. The first matching rule wins.
        return app.getRules().stream()
                .filter(rule -> ArmrPrimitives.toJavaString(rule.getName()).equals(summary.getName()))
                .findFirst()
                .orElseThrow(() -> new ResourceNotFoundException(String.format(RULE_NOT_FOUND_IN_MOD, summary.getId())));
    }

    public BaseRulesWizardRequest<?> loadRuleToEdit(Integer policyId, Integer ruleId) {
        ArmrRuleSummary summary = getRule(policyId, ruleId);
        // The mod's full text is parsed again on every call, and nothing is cached.
        ArmrApp app = ArmrParser.parse(summary.getMod().getContent());
        return BaseRulesWizardRequest.fromArmrRule(findArmrRule(app, summary), app.getVersion());
    }

    /**
     * The rule's name, type, mod and mod version, and its settings (a setting given more than once
     * as a list of its values).
     */
    public Map<String, Object> getRuleMetadata(Integer policyId, Integer ruleId) {
        ArmrRuleSummary summary = getRule(policyId, ruleId);
        ArmrApp app = ArmrParser.parse(summary.getMod().getContent());
        ArmrRule rule = findArmrRule(app, summary);
        Map<String, Object> settings = new LinkedHashMap<>();
        // merge stores a setting seen once as its plain value and turns it into a list the second
        // time. For example, timeout=5 then timeout=10 gives [5, 10], and a third timeout value is
        // added to that list.
        for (Map.Entry<String, String> setting : rule.getSettings()) {
            settings.merge(setting.getKey(), setting.getValue(), ArmrRuleService::addValue);
        }
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("name", summary.getName());
        metadata.put("type", rule.getType());
        metadata.put("mod", ArmrPrimitives.toJavaString(app.getName()));
        metadata.put("version", app.getVersion().toString());
        metadata.put("settings", settings);
        return metadata;
    }

    /**
     * Always returns a new list, wrapping the single earlier value first when there is no list
     * yet.
     */
    private static Object addValue(Object values, Object value) {
        List<Object> list = new ArrayList<>(values instanceof List<?> existing ? existing : List.of(values));
        list.add(value);
        return list;
    }
}
