/*
 * Drives the policy endpoints end to end through MockMvc, as the administrator signed in by the
 * base class. The first test takes one policy through its whole life: create, describe, list, add
 * two mods from rule text, disable one rule and one whole mod, download the rules file, then
 * delete. The second test checks the refusals: a missing name, a name that differs only in case,
 * and a request that names the same id on both sides of an apply/detach or enable/disable pair.
 */
package portal.domain.policy;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;

/**
 * /api/policies: the policy itself, toggling its mods and rules, and its rules file.
 */
class PolicyControllerTest extends PolicyIntegrationTest {

    @Test
    void createsTogglesDownloadsAndDeletesAPolicy() throws Exception {
        int id = newPolicy();
        String url = "/api/policies/" + id;
        // The description is changed with PUT and then read back, and the list of all policies
        // must still contain the new id.
        call(put(url), "{\"description\":\"guards\"}").andExpect(status().isOk());
        call(get(url), "").andExpect(jsonPath("$.description").value("guards"));
        call(get("/api/policies"), "").andExpect(jsonPath("$[*].id", hasItem(id)));

        // In Java source, "\\n" puts a backslash and n into the JSON text, which JSON reads as a
        // newline. Mod A has two rules, header H and marshal M, each followed by a setting line
        // indented by one space. Mod B has no rules.
        ResultActions mods = addMods(id, "mod A\\nversion 2.5\\nrule header H\\n remove Server\\nrule marshal M\\n action log",
                "mod B\\nversion 2.5").andExpect(status().isCreated());
        // These are mod A's rule ids in text order, so index 0 is rule H.
        List<Integer> rules = read(mods, "$.mods[0].rules[*].id");
        int modB = read(mods, "$.mods[1].id");
        // Disabling rule H and the whole of mod B should leave only rule M in the rules file.
        call(put(url + "/rules"), "{\"rulesToDisable\":[" + rules.get(0) + "]}").andExpect(status().isOk());
        call(put(url + "/mods"), "{\"modsToDisable\":[" + modB + "]}").andExpect(status().isOk());

        // The download is sent as an attachment named after the policy id, e.g. policy 12 gives
        // "12.armr".
        String file = call(get(url + "/rules-file"), "")
                .andExpect(header().string("Content-Disposition", "attachment; filename=" + id + ".armr"))
                .andReturn().getResponse().getContentAsString();
        // Only mod A and its marshal rule are printed. The setting comes back indented by four
        // spaces, although it was written with one.
        assertThat(file).isEqualTo("mod A\nversion 2.5\nrule marshal M\n    action log\n");

        call(delete(url), "").andExpect(status().isNoContent());
        // After the delete, reading the same policy gives 404.
        call(get(url), "").andExpect(status().isNotFound());
    }

    @Test
    void refusesMissingNamesDuplicatesAndConflictingLists() throws Exception {
        // A missing name is reported as a list of field errors, so the path is $[0]. A duplicate
        // name below is reported as a single object, so the path is $.errorCode.
        call(post("/api/policies"), "{}").andExpect(jsonPath("$[0].errorCode").value("MANDATORY_FIELD"));
        String name = UUID.randomUUID().toString();
        call(post("/api/policies"), "{\"name\":\"" + name + "\"}");
        // The same name in upper case is refused, so the duplicate check ignores case.
        call(post("/api/policies"), "{\"name\":\"" + name.toUpperCase() + "\"}")
                .andExpect(jsonPath("$.errorCode").value("DUPLICATED_POLICY"));
        String url = "/api/policies/" + newPolicy();
        // Each pair of lists is refused when the same id appears on both sides. The policy itself
        // is valid, so only the conflict causes the error.
        call(put(url + "/applications"), "{\"applicationsToApply\":[1],\"applicationsToDetach\":[1]}")
                .andExpect(jsonPath("$[0].errorCode").value("APPLICATIONS_APPLY_DETACH"));
        call(put(url + "/mods"), "{\"modsToEnable\":[1],\"modsToDisable\":[1]}")
                .andExpect(jsonPath("$[0].errorCode").value("MODS_ENABLE_DISABLE"));
        call(put(url + "/rules"), "{\"rulesToEnable\":[1],\"rulesToDisable\":[1]}")
                .andExpect(jsonPath("$[0].errorCode").value("RULES_ENABLE_DISABLE"));
    }
}
