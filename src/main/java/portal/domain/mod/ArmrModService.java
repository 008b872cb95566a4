package portal.domain.mod;

import static portal.core.config.Constants.ErrorMessages.ARMR_NAME_INVALID_CHARACTER;
import static portal.core.config.Constants.ErrorMessages.ARMR_NAME_TOO_LONG;
import static portal.core.config.Constants.ErrorMessages.DUPLICATED_ENTITY;
import static portal.core.config.Constants.ErrorMessages.INCORRECT_POLICY_FOR_MOD;
import static portal.core.config.Constants.ErrorMessages.RECORD_NOT_FOUND;

import armrlang.api.ArmrApp;
import armrlang.api.ArmrRule;
import armrlang.java.ArmrParser;
import armrlang.java.ArmrPrimitives;
import armrlang.java.ArmrPrinter;
import armrlang.java.InvalidArmrAppException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import portal.core.config.Constants;
import portal.core.exception.DuplicatedEntityException;
import portal.core.exception.ErrorCode;
import portal.core.exception.ResourceNotFoundException;
import portal.domain.policy.Policy;
import portal.domain.policy.PolicyRepository;
import portal.domain.rule.ArmrRuleSummary;

/**
 * Reads mod texts into mods of a policy: parses them, checks them (ARMR version bounds, the
 * Constants.Armr name rules, unique mod names in a policy) and keeps a mod's rule summaries in step
 * with its text.
 */
@Service
@Transactional
public class ArmrModService {

    @Autowired
    private ArmrModRepository repository;

    @Autowired
    private PolicyRepository policyRepository;

    public List<ArmrMod> loadByFilter(ArmrModFilter filter) {
        return repository.findByPolicyIdOrderById(filter.getPolicyId());
    }

    /**
     * The mod the text makes in the policy, not saved.
     */
    public List<ArmrMod> parseFile(Integer policyId, ArmrModRequest request)
            throws DuplicatedEntityException, InvalidArmrAppException {
        Policy policy = policyRepository.findById(policyId)
                .orElseThrow(() -> new ResourceNotFoundException(String.format(RECORD_NOT_FOUND, policyId)));
        return List.of(newMod(policy, read(policyId, request.getContent(), null)));
    }

    public ArmrMod getMod(Integer policyId, Integer modId) {
        ArmrMod mod = repository.findById(modId)
                .orElseThrow(() -> new ResourceNotFoundException(String.format(RECORD_NOT_FOUND, modId)));
        if (!mod.getPolicy().getId().equals(policyId)) {
            throw new IllegalArgumentException(String.format(INCORRECT_POLICY_FOR_MOD, modId, policyId));
        }
        return mod;
    }

    public Map<String, Object> getModMetadata(Integer policyId, Integer modId) {
        return new LinkedHashMap<>(ArmrParser.parse(getMod(policyId, modId).getContent()).getMetadata());
    }

    /**
     * Parses a mod text and checks it as {@link #checkApp} does.
     */
    public ArmrApp read(Integer policyId, String content, Integer ownModId) {
        ArmrApp app = ArmrParser.parse(content);
        checkApp(policyId, app, ownModId);
        return app;
    }

    /**
     * Checks the mod's version and rules, its and its rules' names, and that no other mod of the
     * policy than ownModId (null for a new mod) has its name.
     */
    public void checkApp(Integer policyId, ArmrApp app, Integer ownModId) {
        app.check(Constants.Armr.MIN_ARMR_VERSION, Constants.Armr.MAX_ARMR_VERSION);
        String name = ArmrPrimitives.toJavaString(app.getName());
        checkName("mod", name).ifPresent(message -> {
            throw new InvalidArmrAppException(message);
        });
        for (ArmrRule rule : app.getRules()) {
            checkName("rule", ArmrPrimitives.toJavaString(rule.getName())).ifPresent(message -> {
                throw new InvalidArmrAppException(message);
            });
        }
        repository.findTopByPolicyIdAndNameIgnoreCase(policyId, name)
                .filter(other -> !other.getId().equals(ownModId))
                .ifPresent(other -> {
                    throw new DuplicatedEntityException(ErrorCode.DUPLICATED_MOD, String.format(DUPLICATED_ENTITY, "mod", name));
                });
    }

    /**
     * The message for a name of the given kind ("mod", "rule") that breaks the Constants.Armr name
     * rules, if it does.
     */
    public static Optional<String> checkName(String kind, String name) {
        if (name.length() > Constants.Armr.ARMR_MAX_NAME_LENGTH) {
            return Optional.of(String.format(ARMR_NAME_TOO_LONG, kind));
        }
        if (name.contains(ArmrPrimitives.toJavaString(Constants.Armr.INVALID_NAME_CHARACTER))) {
            return Optional.of(String.format(ARMR_NAME_INVALID_CHARACTER, Constants.Armr.INVALID_NAME_CHARACTER, kind));
        }
        return Optional.empty();
    }

    public ArmrMod newMod(Policy policy, ArmrApp app) {
        ArmrMod mod = new ArmrMod();
        mod.setPolicy(policy);
        setApp(mod, app);
        return mod;
    }

    /**
     * Stores the printed mod in the mod and matches its rule summaries to the mod's rules by name:
     * a rule that keeps its name keeps its id and enabled flag, new rules start enabled.
     */
    public void setApp(ArmrMod mod, ArmrApp app) {
        mod.setName(ArmrPrimitives.toJavaString(app.getName()));
        mod.setVersion(app.getVersion().toString());
        mod.setContent(ArmrPrinter.print(app));
        Map<String, ArmrRuleSummary> existing = mod.getRules().stream()
                .collect(Collectors.toMap(ArmrRuleSummary::getName, Function.identity()));
        List<ArmrRuleSummary> summaries = new ArrayList<>();
        for (ArmrRule rule : app.getRules()) {
            String ruleName = ArmrPrimitives.toJavaString(rule.getName());
            ArmrRuleSummary summary = existing.get(ruleName);
            if (summary == null) {
                summary = new ArmrRuleSummary(mod, ruleName, rule.getType());
            }
            summary.setType(rule.getType());
            summaries.add(summary);
        }
        mod.getRules().clear();
        mod.getRules().addAll(summaries);
    }
}
