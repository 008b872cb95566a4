/*
 * Tests the XXE rules wizard through the policy rule endpoints. One rule is built from wizard
 * fields, read back field by field, updated, and followed into its metadata and the policy's rules
 * file. It is then deleted, which leaves the policy with no mods. A second test checks what the
 * wizard refuses: a rule written as plain mod text, a duplicate or badly formed name, and a rule
 * asked for under a policy it does not belong to.
 */
package portal.domain.rule;

import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;

import portal.domain.policy.PolicyIntegrationTest;

/**
 * /api/policies/{policyId}/rules and /api/rules: the XXE rules wizard and rule summaries.
 */
class PolicyRuleControllerTest extends PolicyIntegrationTest {

    /**
     * The template takes the rule name through %s. The other fields stay fixed across both tests.
     */
    private static final String XXE = "{\"name\":\"%s\",\"version\":\"2.6\",\"actionType\":\"BLOCK\","
            + "\"paths\":[\"/up\",\"/in\"],\"referenceLimit\":5}";

    @Test
    void buildsReadsUpdatesAndDeletesAnXxeRule() throws Exception {
        int policy = newPolicy();
        String url = "/api/policies/" + policy + "/rules";
        int rule = read(call(post(url + "/XXE"), String.format(XXE, "Guard")).andExpect(status().isCreated()), "$.id");
        // The comparison is strict (true), so the response may hold no other fields.
        // referenceExpansionLimit was not sent and comes back null.
        call(get(url + "/" + rule), "").andExpect(content().json("{\"type\":\"XXE\",\"name\":\"Guard\",\"version\":\"2.6\","
                + "\"actionType\":\"BLOCK\",\"paths\":[\"/up\",\"/in\"],\"referenceLimit\":5,\"referenceExpansionLimit\":null}", true));
        // The update sends no paths and no referenceLimit. The rules file below prints neither of
        // them.
        call(put(url + "/XXE/" + rule), "{\"name\":\"Guard 2\",\"version\":\"2.7\",\"actionType\":\"LOG\","
                + "\"referenceExpansionLimit\":0}").andExpect(status().isNoContent());
        // The mod keeps the name made from the first rule name, "Guard", after the rule is
        // renamed. Settings are read back as strings, so the limit is "0".
        call(get(url + "/" + rule + "/metadata"), "").andExpect(jsonPath("$.mod").value("Mod for Guard"))
                .andExpect(jsonPath("$.settings.reference-expansion-limit").value("0"));
        // The action type LOG is printed in lower case, as "action log".
        call(get("/api/policies/" + policy + "/rules-file"), "").andExpect(content().string(
                "mod Mod for Guard\nversion 2.7\nrule marshal Guard 2\n    action log\n    reference-expansion-limit 0\n"));
        call(get("/api/rules"), "").andExpect(jsonPath("$[*].id", hasItem(rule)));
        call(delete(url + "/" + rule), "").andExpect(status().isNoContent());
        // With the only rule deleted, the policy lists no mods, so the rule's mod is removed too.
        call(get("/api/policies/" + policy + "/mods"), "").andExpect(content().json("[]"));
    }

    @Test
    void refusesRulesNoWizardReadsDuplicatesAndRulesOfOtherPolicies() throws Exception {
        int policy = newPolicy();
        String url = "/api/policies/" + policy + "/rules";
        // This rule comes from mod text, not from the wizard, so the wizard can neither read it
        // nor update it.
        int raw = read(addMods(policy, "mod Raw\\nversion 2.5\\nrule header H\\n remove Server"), "$.mods[0].rules[0].id");
        call(get(url + "/" + raw), "").andExpect(status().isBadRequest())
                .andExpect(content().string("Unable to create a Rules Wizard request from rule: '{H}'"));
        call(put(url + "/XXE/" + raw), String.format(XXE, "H2")).andExpect(status().isBadRequest());
        // "h" differs from the existing rule H only in case, and is refused as a duplicate.
        call(post(url + "/XXE"), String.format(XXE, "h")).andExpect(jsonPath("$.errorCode").value("DUPLICATED_RULE"));
        // A name containing "|" fails the format check. This error comes as a list, unlike the
        // duplicate error above.
        call(post(url + "/XXE"), String.format(XXE, "a|b")).andExpect(jsonPath("$[0].errorCode").value("FIELD_FORMAT"));
        int other = newPolicy();
        // The rule exists, but under another policy, so the request is refused with 400 rather
        // than 404.
        call(get("/api/policies/" + other + "/rules/" + raw), "").andExpect(status().isBadRequest())
                .andExpect(content().string("Rule '" + raw + "' does not belong in Policy '" + other + "'"));
    }
}
