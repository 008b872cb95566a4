/*
 * Shared base for the policy and rule endpoint tests. Before each test it signs in through the
 * login endpoint and keeps the access token. call then sends that token as a bearer header on
 * every request. read takes a value out of a response body by JSON path, and newPolicy and addMods
 * build on call so a test can set up a policy or its mods in one line.
 */
package portal.domain.policy;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Base of the policy area's tests: calls signed in as the seeded administrator, on policies and
 * mods made with unique names.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class PolicyIntegrationTest {

    @Autowired
    protected MockMvc mvc;

    /**
     * The token is set anew by signIn before each test, so call must only be used inside a test.
     */
    private String token;

    @BeforeEach
    void signIn() throws Exception {
        token = read(mvc.perform(post("/api/auth/login").contentType(MediaType.APPLICATION_JSON)
                .content("{\"username\":\"admin\",\"password\":\"admin\"}")), "$.accessToken");
    }

    protected ResultActions call(MockHttpServletRequestBuilder request, String body) throws Exception {
        // Every request, GET and DELETE included, is sent as JSON. Callers pass "" when there is
        // no body.
        return mvc.perform(request.header("Authorization", "Bearer " + token)
                .contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /**
     * The result type is taken from what the caller assigns it to. For example, an id path gives
     * an Integer, and a [*] path gives a List.
     */
    protected static <T> T read(ResultActions result, String path) throws Exception {
        return JsonPath.read(result.andReturn().getResponse().getContentAsString(), path);
    }

    protected int newPolicy() throws Exception {
        // A random UUID as the name keeps each new policy from hitting the case-insensitive
        // duplicate-name check against policies made by other tests.
        return read(call(post("/api/policies"), "{\"name\":\"" + UUID.randomUUID() + "\"}")
                .andExpect(status().isCreated()), "$.id");
    }

    /**
     * Adds one mod per (JSON-escaped) text.
     */
    protected ResultActions addMods(int policyId, String... texts) throws Exception {
        // The texts are pasted in without escaping, so they must already be valid JSON string
        // content. For example, "a" and "b" give [{"content":"a"},{"content":"b"}]. With no texts
        // at all, the join gives "", so one mod with empty content is sent.
        return call(post("/api/policies/" + policyId + "/mods"), "[{\"content\":\"" + String.join("\"},{\"content\":\"", texts) + "\"}]");
    }
}
