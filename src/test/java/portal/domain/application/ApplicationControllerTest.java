/*
 * Exercises the general application endpoints through the shared base class: a full lifecycle as
 * administrator, the errors for bad create requests, and the limits on a user who holds a role on
 * a single team. create posts the JSON that body builds and returns the new id. instanceRow reads
 * an instance row straight from the database, so the effect of assigning can be checked without
 * going through the API. Each test makes its own teams, users and instances, with unique names so
 * they do not clash with other rows.
 */
package portal.domain.application;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/**
 * /api/applications for unscoped and team-scoped users, and the requests they are refused.
 */
class ApplicationControllerTest extends AppsIntegrationTest {

    private static final String URL = "/api/applications";

    private int create(RequestPostProcessor user, String name, Integer teamId) throws Exception {
        return id(call(user, post(URL), body(name, teamId)).andExpect(status().isCreated()));
    }

    /**
     * teamId is concatenated as is, so a null becomes the JSON literal null and the application is
     * created without a team.
     */
    private static String body(String name, Integer teamId) {
        return "{\"name\":\"" + name + "\",\"operatingSystem\":\"LINUX\",\"teamId\":" + teamId + "}";
    }

    /**
     * Returns the application id and the status separated by a space, with '-' in place of the id
     * when the instance has no application, e.g. "- RULES_UPDATE_PENDING" after unassigning.
     */
    private String instanceRow(int id) {
        return jdbc.sql("select coalesce(application_id::text, '-') || ' ' || status from instance where instance_id = ?")
                .params(id).query(String.class).single();
    }

    @Test
    void createsReadsUpdatesListsAndDeletesAnApplication() throws Exception {
        String name = unique("app");
        int id = create(admin(), name, null);
        String app = URL + "/" + id;
        call(admin(), get(app), "").andExpect(jsonPath("$.name").value(name));
        call(admin(), put(app), "{\"name\":\"" + name + "2\",\"operatingSystem\":\"WINDOWS\",\"database\":\"MYSQL\"}")
                .andExpect(jsonPath("$.name").value(name + "2"));
        call(admin(), get(URL), "").andExpect(jsonPath("$[*].id", hasItem(id)));

        call(admin(), get(app + "/application-key"), "").andExpect(jsonPath("$.appKeyEnabled").value(true));
        call(admin(), put(app + "/application-key/enable"), "{\"appKeyEnabled\":false}")
                .andExpect(jsonPath("$.appKeyEnabled").value(false));
        // A PUT with no body on application-key turns appKeyEnabled back to true right after it
        // was switched off.
        call(admin(), put(app + "/application-key"), "").andExpect(jsonPath("$.appKeyEnabled").value(true));
        call(admin(), put(app + "/discovery/settings"), "{\"discoveryEnabled\":\"DISABLED\"}")
                .andExpect(status().isNoContent());
        call(admin(), get(app), "").andExpect(jsonPath("$.discoveryEnabled").value("DISABLED"));

        int instance = newInstance();
        call(admin(), put(app + "/instances"), "{\"assign\":[" + instance + "]}").andExpect(status().isOk());
        // Assigning links the ACTIVE instance to this application and moves it to
        // RULES_UPDATE_PENDING.
        assertThat(instanceRow(instance)).isEqualTo(id + " RULES_UPDATE_PENDING");
        // While an instance is still assigned, deleting the application is refused with 400.
        call(admin(), delete(app), "").andExpect(status().isBadRequest());
        // The status is set back to ACTIVE directly in the database first, so the check after
        // unassigning shows that unassigning itself sets RULES_UPDATE_PENDING.
        jdbc.sql("update instance set status = 'ACTIVE' where instance_id = ?").params(instance).update();
        call(admin(), put(app + "/instances"), "{\"unassign\":[" + instance + "]}").andExpect(status().isOk());
        assertThat(instanceRow(instance)).isEqualTo("- RULES_UPDATE_PENDING");

        // With no instance assigned any more, the same delete now succeeds.
        call(admin(), delete(app), "").andExpect(status().isNoContent());
        call(admin(), get(URL), "").andExpect(jsonPath("$[*].id", not(hasItem(id))));
    }

    @Test
    void refusesDuplicateNamesUnknownTeamOrPolicyAndMissingFields() throws Exception {
        String name = unique("app");
        create(admin(), name, null);
        // The upper-cased copy of an existing name is refused, so the duplicate check ignores
        // case.
        call(admin(), post(URL), body(name.toUpperCase(), null)).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.errorCode").value("DUPLICATED_APPLICATION"));
        // No test creates a team with id 987654, so the request answers 404; the same id used as a
        // policy below gives 404 as well.
        call(admin(), post(URL), body(unique("app"), 987654)).andExpect(status().isNotFound());
        call(admin(), post(URL), "{\"name\":\"" + unique("app") + "\",\"operatingSystem\":\"LINUX\",\"policyId\":987654}")
                .andExpect(status().isNotFound());
        // An empty body reports one entry per missing field, each naming its field in
        // expectedValue.
        call(admin(), post(URL), "{}").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$[*].expectedValue", hasItem("name")))
                .andExpect(jsonPath("$[*].expectedValue", hasItem("operatingSystem")));
    }

    @Test
    void teamScopedUsersActOnlyWithinTheirTeam() throws Exception {
        int team = newTeam();
        int otherTeam = newTeam();
        RequestPostProcessor editor = teamUser(team, TEAM_EDITOR);
        int own = create(editor, unique("app"), team);
        // The editor may create an application in its own team, but not in another team.
        call(editor, post(URL), body(unique("app"), otherTeam)).andExpect(status().isForbidden());

        int foreign = create(admin(), unique("app"), otherTeam);
        call(editor, get(URL), "").andExpect(jsonPath("$[*].id", hasItem(own)))
                .andExpect(jsonPath("$[*].id", not(hasItem(foreign))));
        call(editor, get(URL + "/" + foreign), "").andExpect(status().isForbidden());

        int foreignInstance = newInstance();
        // The instance is first assigned to the other team's application, so the editor's attempt
        // to move it into its own application is forbidden.
        call(admin(), put(URL + "/" + foreign + "/instances"), "{\"assign\":[" + foreignInstance + "]}");
        call(editor, put(URL + "/" + own + "/instances"), "{\"assign\":[" + foreignInstance + "]}")
                .andExpect(status().isForbidden());
    }
}
