/*
 * Tests the IAST application and key endpoints as the administrator account, loaded from the
 * database and signed in again before each test. create posts a new application and returns its
 * id, and call sends any request with that session and a JSON content type. One test takes an
 * application and a key through their whole lifecycle: the key is shown in full only when it is
 * created or regenerated, and masked on every read after that. The other tests cover name
 * validation and regenerating a disabled key.
 */
package portal.domain.iast.application;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasLength;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

import portal.core.auth.JwtAuthenticatedSession;
import portal.domain.useraccount.UserAccountRepository;

/**
 * The IAST application and key endpoints, called as the signed-in administrator.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ApplicationControllerTest {

    @Autowired
    MockMvc mockMvc;

    @Autowired
    UserAccountRepository userAccountRepository;

    /**
     * Set by signIn before each test and attached to every request by call.
     */
    RequestPostProcessor admin;

    @BeforeEach
    void signIn() {
        // orElseThrow fails setup if no undeleted account named admin exists.
        admin = authentication(new JwtAuthenticatedSession(null,
                userAccountRepository.findByUsernameIgnoreCaseAndDeletedFalse("admin").orElseThrow(),
                null, Optional.empty(), false));
    }

    @Test
    void managesApplicationsAndKeys() throws Exception {
        String name = "iast-" + UUID.randomUUID();
        int id = create(name);
        String url = "/api/iast/applications/" + id;

        call(get(url)).andExpect(status().isOk()).andExpect(jsonPath("$.name").value(name));
        // The search term is the name's first 20 characters plus %, and ids names this application
        // and id + 1000; exactly this one application is expected back.
        call(get("/api/iast/applications").param("search", name.substring(0, 20) + "%")
                .param("ids", String.valueOf(id), String.valueOf(id + 1000)))
                .andExpect(jsonPath("$[*].id", contains(id)));
        // A PUT that carries only a description leaves the name unchanged, as the next read shows.
        call(put(url).content("{\"description\":\"changed\"}")).andExpect(status().isOk());
        call(get(url)).andExpect(jsonPath("$.name").value(name)).andExpect(jsonPath("$.description").value("changed"));

        // The full key is 36 characters long, the length of a UUID's text form.
        String created = call(post(url + "/keys").content("{\"name\":\"ci\"}"))
                .andExpect(status().isCreated()).andExpect(jsonPath("$.key", hasLength(36)))
                .andReturn().getResponse().getContentAsString();
        String key = JsonPath.read(created, "$.key");
        String keyUrl = url + "/keys/" + JsonPath.read(created, "$.id");
        // Later reads show only "****" followed by the characters from index 32 on, i.e. the last
        // 4 of the 36.
        call(get(keyUrl)).andExpect(jsonPath("$.maskedKey").value("****" + key.substring(32)))
                .andExpect(jsonPath("$.key").doesNotExist());
        call(get(url + "/keys")).andExpect(jsonPath("$[*].name", contains("ci")));
        // Regenerating returns a new key in full, again 36 characters long.
        call(post(keyUrl + "/regenerate")).andExpect(status().isOk()).andExpect(jsonPath("$.key", hasLength(36)));
        call(put(keyUrl).content("{\"enabled\":false}")).andExpect(status().isOk());
        call(get(keyUrl)).andExpect(jsonPath("$.enabled").value(false));
        // After the key is deleted, reading it gives 404; the application itself is then deleted
        // and checked the same way.
        call(delete(keyUrl)).andExpect(status().isNoContent());
        call(get(keyUrl)).andExpect(status().isNotFound());

        call(delete(url)).andExpect(status().isNoContent());
        call(get(url)).andExpect(status().isNotFound());
    }

    @Test
    void refusesBlankAndDuplicatedNames() throws Exception {
        // A name made of a single space counts as missing, reported as MANDATORY_FIELD for name.
        call(post("/api/iast/applications").content("{\"name\":\" \"}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$[0].errorCode").value("MANDATORY_FIELD"))
                .andExpect(jsonPath("$[0].expectedValue").value("name"));

        String name = "iast-" + UUID.randomUUID();
        create(name);
        // The upper-cased copy of an existing name is refused, so the duplicate check ignores
        // case.
        call(post("/api/iast/applications").content("{\"name\":\"" + name.toUpperCase() + "\"}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.errorCode").value("DUPLICATED_APPLICATION"));
    }

    @Test
    void refusesToRegenerateADisabledKey() throws Exception {
        String url = "/api/iast/applications/" + create("iast-" + UUID.randomUUID()) + "/keys";
        // The status is not checked here; managesApplicationsAndKeys already covers key creation.
        String created = call(post(url).content("{\"name\":\"ci\"}")).andReturn().getResponse().getContentAsString();
        String keyUrl = url + "/" + JsonPath.read(created, "$.id");
        call(put(keyUrl).content("{\"enabled\":false}")).andExpect(status().isOk());

        // Once the key is disabled, regenerating it is refused with 400.
        call(post(keyUrl + "/regenerate")).andExpect(status().isBadRequest());
    }

    private int create(String name) throws Exception {
        String body = call(post("/api/iast/applications").content("{\"name\":\"" + name + "\"}"))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        return JsonPath.read(body, "$.id");
    }

    /**
     * No body is set here, so requests that need one add it with content before they are passed
     * in.
     */
    private org.springframework.test.web.servlet.ResultActions call(MockHttpServletRequestBuilder request) throws Exception {
        return mockMvc.perform(request.with(admin).contentType(MediaType.APPLICATION_JSON));
    }
}
