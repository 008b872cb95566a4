/*
 * Works through a policy's mod endpoints with helpers inherited from PolicyIntegrationTest. The
 * first test walks one mod through dry-run parsing, adding, reading its metadata, replacing and
 * deleting. The second checks the error codes and messages for bad texts, duplicate names and a
 * mod read through another policy.
 */
package portal.domain.mod;

import static org.hamcrest.Matchers.startsWith;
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
 * /api/policies/{policyId}/mods: testing, adding, replacing and deleting mod texts.
 */
class PolicyModControllerTest extends PolicyIntegrationTest {

    /**
     * Inside the JSON body each \n decodes to a newline. The "meta owner = web" line is what the
     * metadata endpoint returns as owner.
     */
    private static final String MOD = "mod Shop\\nversion 2.5\\nmeta owner = web\\nrule marshal M\\n action block\\n uri /a";

    @Test
    void testsAddsReplacesAndDeletesMods() throws Exception {
        int policy = newPolicy();
        String url = "/api/policies/" + policy + "/mods";
        call(post(url + "/test"), "{\"content\":\"" + MOD + "\"}").andExpect(jsonPath("$[0].rules[0].name").value("M"));
        // The test endpoint only parses, so nothing is stored and the list stays empty.
        call(get(url), "").andExpect(content().json("[]"));

        int mod = read(addMods(policy, MOD).andExpect(status().isCreated()), "$.mods[0].id");
        call(get(url + "/" + mod + "/metadata"), "").andExpect(jsonPath("$.owner").value("web"));
        int rule = read(call(get(url + "/" + mod), ""), "$.rules[0].id");
        // Replacing renames the mod, bumps the version and changes the action. Rule M must keep
        // the id read before the replacement.
        call(put(url + "/" + mod), "{\"content\":\"mod Shop 2\\nversion 2.6\\nrule marshal M\\n action log\"}")
                .andExpect(status().isOk());
        call(get(url + "/" + mod), "").andExpect(jsonPath("$.version").value("2.6"))
                .andExpect(jsonPath("$.rules[0].id").value(rule));
        call(delete(url + "/" + mod), "").andExpect(status().isNoContent());
        call(get(url), "").andExpect(content().json("[]"));
    }

    @Test
    void refusesBadTextsDuplicatesAndModsOfOtherPolicies() throws Exception {
        int policy = newPolicy();
        String url = "/api/policies/" + policy + "/mods";
        call(post(url + "/test"), "{\"content\":\"mod X\\nversion 2.5\\nrule marshal M\\n action jump\"}")
                .andExpect(jsonPath("$.errorCode").value("INVALID_ARMR_FILE"))
                .andExpect(jsonPath("$.message", startsWith("Line 4:")));
        addMods(policy, "mod X|Y\\nversion 2.5")
                .andExpect(jsonPath("$.message").value("The '|' character is not allowed in mod name."));
        // 129 characters is one more than the allowed 128.
        addMods(policy, "mod " + "n".repeat(129) + "\\nversion 2.5")
                .andExpect(jsonPath("$.message").value("The maximum length of a mod name is 128 characters."));
        // When one text in a batch fails, none are stored, as the empty list after these calls
        // confirms.
        addMods(policy, MOD, "mod Y\\nversion 2.5\\nfoo").andExpect(status().isBadRequest());
        // "shop" clashes with "Shop" in the same batch, so names are compared without regard to
        // case.
        addMods(policy, MOD, "mod shop\\nversion 2.5").andExpect(jsonPath("$.errorCode").value("DUPLICATED_MOD"));
        call(get(url), "").andExpect(content().json("[]"));

        int mod = read(addMods(policy, MOD), "$.mods[0].id");
        // A name already stored in the policy is refused the same way.
        addMods(policy, MOD).andExpect(jsonPath("$.errorCode").value("DUPLICATED_MOD"));
        int other = newPolicy();
        // Reading a mod through a policy it does not belong to gives 400 and a plain-text message.
        call(get("/api/policies/" + other + "/mods/" + mod), "").andExpect(status().isBadRequest())
                .andExpect(content().string("Mod '" + mod + "' does not belong in Policy '" + other + "'"));
    }
}
