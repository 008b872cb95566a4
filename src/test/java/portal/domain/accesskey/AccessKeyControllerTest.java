/*
 * Drives one access key through its whole life over HTTP as the administrator, and after each
 * change checks what a fresh GET returns. Only the create response is expected to carry the
 * secret. The key is then disabled, renamed, refused to an editor of a new team, deleted, and
 * finally looked up for a 404.
 */
package portal.domain.accesskey;

import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;

import portal.domain.application.AppsIntegrationTest;

/**
 * /api/access-keys: a key's whole life, its secret shown once, and refused to other teams.
 */
class AccessKeyControllerTest extends AppsIntegrationTest {

    private static final String URL = "/api/access-keys";

    @Test
    void createsListsTogglesUpdatesAndDeletesAKey() throws Exception {
        String name = unique("key");
        int id = id(call(admin(), post(URL), "{\"name\":\"" + name + "\"}").andExpect(status().isCreated())
                .andExpect(jsonPath("$.secret").isNotEmpty()));
        call(admin(), get(URL + "/" + id), "").andExpect(jsonPath("$.name").value(name))
                .andExpect(jsonPath("$.enabled").value(true)).andExpect(jsonPath("$.secret").doesNotExist());
        // jsonPath over $[*].secret collects nothing when no listed key has a secret field, so
        // isEmpty holds only if every entry in the list leaves it out.
        call(admin(), get(URL), "").andExpect(jsonPath("$[*].id", hasItem(id))).andExpect(jsonPath("$[*].secret").isEmpty());

        // Toggle flips the enabled flag, so a key that starts enabled after creation must read as
        // false on the next GET.
        call(admin(), put(URL + "/" + id + "/toggle"), "{}").andExpect(status().isOk());
        call(admin(), get(URL + "/" + id), "").andExpect(jsonPath("$.enabled").value(false));
        call(admin(), put(URL + "/" + id), "{\"name\":\"" + name + "2\"}").andExpect(status().isOk());
        call(admin(), get(URL + "/" + id), "").andExpect(jsonPath("$.name").value(name + "2"));

        // The editor belongs to a team made just now, one that has nothing to do with this key, so
        // even reading it is forbidden.
        call(teamUser(newTeam(), TEAM_EDITOR), get(URL + "/" + id), "").andExpect(status().isForbidden());
        call(admin(), delete(URL + "/" + id), "").andExpect(status().isNoContent());
        call(admin(), get(URL + "/" + id), "").andExpect(status().isNotFound());
    }
}
