package portal.domain.policy;

import static java.util.Collections.singleton;
import static portal.core.config.Constants.ErrorMessages.DUPLICATED_ENTITY;
import static portal.core.config.Constants.ErrorMessages.RULES_WIZARD_INVALID_RULE_TYPE;
import static portal.core.config.Constants.ErrorMessages.TEAM_NOT_FOUND;

import armrlang.api.ArmrApp;
import armrlang.api.ArmrRule;
import armrlang.java.ArmrParser;
import armrlang.java.ArmrPrimitives;
import armrlang.java.ArmrPrinter;
import armrlang.java.InvalidArmrAppException;

import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import portal.core.config.Constants;
import portal.core.config.Constants.AuditMessages;
import portal.core.exception.DuplicatedEntityException;
import portal.core.exception.ErrorCode;
import portal.core.exception.ResourceNotFoundException;
import portal.core.exception.ValidationError;
import portal.core.exception.ValidationException;
import portal.domain.BaseCrudService;
import portal.domain.CreateEntityResponse;
import portal.domain.GroupValidator;
import portal.domain.UserActionLogger;
import portal.domain.application.ApplicationService;
import portal.domain.file.File;
import portal.domain.mod.ArmrMod;
import portal.domain.mod.ArmrModRepository;
import portal.domain.mod.ArmrModRequest;
import portal.domain.mod.ArmrModService;
import portal.domain.rule.ArmrRuleRepository;
import portal.domain.rule.ArmrRuleService;
import portal.domain.rule.ArmrRuleSummary;
import portal.domain.rule.ruleswizard.BaseRulesWizardRequest;
import portal.domain.rule.ruleswizard.RulesWizardType;
import portal.domain.team.TeamRepository;

/**
 * Policies, and every change to their mods and rules. Each such change regenerates the policy's
 * rules file (the printed text of its enabled mods with their enabled rules) and sets lastUpdated.
 */
@Service
@Transactional
public class PolicyService extends BaseCrudService<Policy, PolicyRequest, PolicyRepository> {

    private static final Logger LOG = LoggerFactory.getLogger(PolicyService.class);

    @Autowired
    private TeamRepository teamRepository;

    @Autowired
    private ApplicationService applicationService;

    @Autowired
    private ArmrModService modService;

    @Autowired
    private ArmrModRepository modRepository;

    @Autowired
    private ArmrRuleService ruleService;

    @Autowired
    private ArmrRuleRepository ruleRepository;

    @Autowired
    private UserActionLogger<Object> logger;

    public List<Policy> loadAll() {
        return repository.findAll(Sort.by("id"));
    }

    public CreateEntityResponse<Integer> create(PolicyRequest request) throws DuplicatedEntityException {
        checkNameIsFree(request.getName(), null);
        Policy policy = new Policy(request);
        request.getTeamId().ifPresent(teamId -> policy.setTeam(teamRepository.findById(teamId)
                .orElseThrow(() -> new ResourceNotFoundException(String.format(TEAM_NOT_FOUND, teamId)))));
        Policy saved = repository.save(policy);
        regenerateRulesFile(saved);
        logger.logEntityCreated(LOG, saved);
        return new CreateEntityResponse<>(saved);
    }

    /**
     * Only the name and description are changed, each only when given.
     */
    @Override
    protected void updateFields(Policy existing, PolicyRequest request) {
        if (request.getName() != null) {
            checkNameIsFree(request.getName(), existing.getId());
            existing.setName(request.getName());
        }
        if (request.getDescription() != null) {
            existing.setDescription(request.getDescription());
        }
        logger.logEntityUpdated(LOG, existing);
    }

    private void checkNameIsFree(String name, Integer ownId) {
        repository.findTopByNameIgnoreCase(name)
                .filter(other -> !other.getId().equals(ownId))
                .ifPresent(other -> {
                    throw new DuplicatedEntityException(ErrorCode.DUPLICATED_POLICY, String.format(DUPLICATED_ENTITY, "policy", name));
                });
    }

    /**
     * Detaches the policy's applications and deletes its mods with it.
     */
    @Override
    public void delete(Integer id) {
        Policy policy = load(id);
        policy.getApplications().ifPresent(applicationService::detachPolicy);
        modRepository.deleteAll(modRepository.findByPolicyIdOrderById(id));
        repository.delete(policy);
        logger.logEntityDeleted(LOG, policy);
    }

    public void toggleMods(Integer id, PolicyRequest request) {
        Policy policy = load(id);
        request.getModsToEnable().ifPresent(ids -> ids.forEach(modId -> modService.getMod(id, modId).setEnabled(true)));
        request.getModsToDisable().ifPresent(ids -> ids.forEach(modId -> modService.getMod(id, modId).setEnabled(false)));
        regenerateRulesFile(policy);
    }

    public void toggleRules(Integer id, PolicyRequest request) {
        Policy policy = load(id);
        request.getRulesToEnable().ifPresent(ids -> ids.forEach(ruleId -> ruleService.getRule(id, ruleId).setEnabled(true)));
        request.getRulesToDisable().ifPresent(ids -> ids.forEach(ruleId -> ruleService.getRule(id, ruleId).setEnabled(false)));
        regenerateRulesFile(policy);
    }

    /**
     * The rules file, read in full; an empty file when the policy has none.
     */
    @Transactional(readOnly = true)
    public File getPolicyRulesFile(Integer id) {
        File file = load(id).getRulesFile();
        return file != null ? (File) Hibernate.unproxy(file) : new File();
    }

    /**
     * Adds all mods or none: every text is read and checked, and no two may share a name, before
     * any is saved.
     */
    public List<ArmrMod> addModsToPolicy(Integer policyId, List<ArmrModRequest> requests)
            throws DuplicatedEntityException, InvalidArmrAppException {
        Policy policy = load(policyId);
        List<ArmrApp> apps = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (ArmrModRequest request : requests) {
            ArmrApp app = modService.read(policyId, request.getContent(), null);
            String name = ArmrPrimitives.toJavaString(app.getName());
            if (!names.add(name.toLowerCase())) {
                throw new DuplicatedEntityException(ErrorCode.DUPLICATED_MOD, String.format(DUPLICATED_ENTITY, "mod", name));
            }
            apps.add(app);
        }
        List<ArmrMod> mods = apps.stream().map(app -> modRepository.save(modService.newMod(policy, app))).toList();
        regenerateRulesFile(policy);
        mods.forEach(mod -> logger.logEntityCreated(LOG, mod));
        return mods;
    }

    public void deleteMod(Integer policyId, Integer modId) {
        ArmrMod mod = modService.getMod(policyId, modId);
        modRepository.delete(mod);
        regenerateRulesFile(mod.getPolicy());
        logger.logEntityDeleted(LOG, mod);
    }

    /**
     * Replaces the mod's text; rules that keep their names keep their ids and enabled flags.
     */
    public void updateMod(Integer policyId, Integer modId, ArmrModRequest request) throws DuplicatedEntityException {
        ArmrMod mod = modService.getMod(policyId, modId);
        modService.setApp(mod, modService.read(policyId, request.getContent(), modId));
        regenerateRulesFile(mod.getPolicy());
        logger.logEntityUpdated(LOG, mod);
    }

    /**
     * Builds the wizard's rule into a new mod of its own, named after the rule.
     */
    public ArmrRuleSummary addRuleToPolicy(Integer policyId, BaseRulesWizardRequest<?> request) throws DuplicatedEntityException {
        Policy policy = load(policyId);
        checkWizardRequest(policyId, request, null);
        String modName = String.format(Constants.RulesWizard.MOD_NAME_PATTERN, request.getName());
        ArmrApp app = new ArmrApp(ArmrPrimitives.newArmrString(modName), request.getVersion(), Map.of(),
                List.of(request.buildRule(modName)));
        modService.checkApp(policyId, app, null);
        ArmrMod mod = modRepository.save(modService.newMod(policy, app));
        regenerateRulesFile(policy);
        ArmrRuleSummary rule = mod.getRules().get(0);
        LOG.info(AuditMessages.ARMR_RULE_CREATED, rule, policy, currentUser());
        return rule;
    }

    /**
     * Rebuilds the rule in its mod from the wizard request, which also sets the mod's version.
     */
    public void updateRule(Integer policyId, Integer ruleId, BaseRulesWizardRequest<?> request) {
        ArmrRuleSummary summary = ruleService.getRule(policyId, ruleId);
        checkWizardRequest(policyId, request, ruleId);
        ArmrMod mod = summary.getMod();
        ArmrApp old = ArmrParser.parse(mod.getContent());
        ArmrRule oldRule = ruleService.findArmrRule(old, summary);
        if (RulesWizardType.forRule(oldRule).filter(type -> type == request.getType()).isEmpty()) {
            throw new IllegalArgumentException(String.format(RULES_WIZARD_INVALID_RULE_TYPE, ruleId));
        }
        List<ArmrRule> rules = old.getRules().stream()
                .map(rule -> rule == oldRule ? request.buildRule(mod.getName()) : rule)
                .collect(Collectors.toList());
        ArmrApp app = new ArmrApp(old.getName(), request.getVersion(), old.getMetadata(), rules);
        modService.checkApp(policyId, app, mod.getId());
        // Renamed first, so the summary is matched to the rebuilt rule and keeps its id.
        summary.setName(request.getName());
        modService.setApp(mod, app);
        regenerateRulesFile(mod.getPolicy());
        LOG.info(AuditMessages.ARMR_RULE_UPDATED, summary, mod.getPolicy(), currentUser());
    }

    /**
     * Removes the rule from its mod's text; a mod left without rules is deleted.
     */
    public void deleteRule(Integer policyId, Integer ruleId) {
        ArmrRuleSummary summary = ruleService.getRule(policyId, ruleId);
        ArmrMod mod = summary.getMod();
        ArmrApp old = ArmrParser.parse(mod.getContent());
        ArmrRule oldRule = ruleService.findArmrRule(old, summary);
        List<ArmrRule> rules = old.getRules().stream().filter(rule -> rule != oldRule).toList();
        if (rules.isEmpty()) {
            modRepository.delete(mod);
        } else {
            modService.setApp(mod, new ArmrApp(old.getName(), old.getVersion(), old.getMetadata(), rules));
        }
        regenerateRulesFile(mod.getPolicy());
        LOG.info(AuditMessages.ARMR_RULE_DELETED, summary, mod.getPolicy(), currentUser());
    }

    /**
     * Mandatory fields, the rule name rules, and no other rule of the policy than ownRuleId (null
     * for a new rule) with the same name.
     */
    private void checkWizardRequest(Integer policyId, BaseRulesWizardRequest<?> request, Integer ownRuleId) {
        GroupValidator.validateFields(request, ErrorCode.MANDATORY_FIELD);
        ArmrModService.checkName("rule", request.getName()).ifPresent(message -> {
            throw new ValidationException(singleton(new ValidationError(ErrorCode.FIELD_FORMAT, "name", message)));
        });
        if (ruleRepository.findByModPolicyIdAndNameIgnoreCase(policyId, request.getName()).stream()
                .anyMatch(other -> !other.getId().equals(ownRuleId))) {
            throw new DuplicatedEntityException(ErrorCode.DUPLICATED_RULE, String.format(DUPLICATED_ENTITY, "rule", request.getName()));
        }
    }

    private void regenerateRulesFile(Policy policy) {
        List<String> texts = new ArrayList<>();
        for (ArmrMod mod : modRepository.findByPolicyIdOrderById(policy.getId())) {
            if (mod.isEnabled()) {
                Set<String> enabledRules = mod.getRules().stream().filter(ArmrRuleSummary::isEnabled)
                        .map(ArmrRuleSummary::getName).collect(Collectors.toSet());
                ArmrApp app = ArmrParser.parse(mod.getContent());
                texts.add(ArmrPrinter.print(new ArmrApp(app.getName(), app.getVersion(), app.getMetadata(),
                        app.getRules().stream()
                                .filter(rule -> enabledRules.contains(ArmrPrimitives.toJavaString(rule.getName())))
                                .toList())));
            }
        }
        byte[] content = String.join("\n", texts).getBytes(StandardCharsets.UTF_8);
        if (policy.getRulesFile() == null) {
            policy.setRulesFile(new File(policy.getId() + ".armr", content));
        } else {
            policy.getRulesFile().setContent(content);
        }
        policy.setLastUpdated(ZonedDateTime.now());
    }

    private static String currentUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication != null && authentication.getName() != null ? authentication.getName() : Constants.SYSTEM;
    }
}
