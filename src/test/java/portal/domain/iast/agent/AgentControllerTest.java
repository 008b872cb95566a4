/*
 * Covers the endpoint that agents post events to. The request authenticates with HTTP Basic, using
 * the application id as user name and an application key as password, and its text/plain body
 * holds CEF lines. Each test makes its own application and key through ApplicationService, posts
 * through MockMvc, and reads the stored occurrence and extension rows with JdbcClient. Lines that
 * do not parse are dropped, and the refused requests tested here store nothing.
 */
package portal.domain.iast.agent;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import portal.domain.iast.application.ApplicationKey;
import portal.domain.iast.application.ApplicationService;
import portal.domain.iast.application.NewApplication;

/**
 * Agents post CEF lines with their application id and key; parsed lines become vulnerability
 * occurrences of that application.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AgentControllerTest {

    @Autowired
    MockMvc mockMvc;

    @Autowired
    ApplicationService applicationService;

    @Autowired
    JdbcClient jdbcClient;

    @Test
    void storesEachParsedLineAsAnOccurrence() throws Exception {
        ApplicationKey key = newKey();
        // Contains a CEF line with extensions that ends in CRLF, a line that is not CEF, an empty
        // line, and a CEF line with no extensions; only the two CEF lines should become
        // occurrences.
        String body = "CEF:0|Acme|Agent|1.0|100|SQL injection|9|src=10.0.0.1 msg=select from users\r\n"
                + "not a cef line\n\n"
                + "CEF:0|Acme|Agent|1.0|200|XSS|7|\n";

        postEvents(key.getApplication().getId(), key.getKey(), body).andExpect(status().isOk());

        // Each occurrence keeps the signature id, name and severity from its header, e.g. 100,
        // "SQL injection" and 9 for the first line, and is linked to the key that was used.
        assertThat(jdbcClient.sql("select event_type_id || ':' || name || ':' || severity from iast_vulnerability_occurrence"
                        + " where application_id = :app and key_id = :key order by event_type_id")
                .param("app", key.getApplication().getId()).param("key", key.getId())
                .query(String.class).list())
                .containsExactly("100:SQL injection:9", "200:XSS:7");
        // The extensions split into key=value pairs, and a value may contain spaces, as msg=select
        // from users shows.
        assertThat(jdbcClient.sql("select e.extension_key || '=' || e.extension_value from iast_vulnerability_occurrence_extension e"
                        + " join iast_vulnerability_occurrence o using (occurrence_id) where o.application_id = :app")
                .param("app", key.getApplication().getId())
                .query(String.class).list())
                .containsExactlyInAnyOrder("src=10.0.0.1", "msg=select from users");
    }

    @Test
    void refusesWrongOtherAndDisabledKeysAndAcceptsAnEmptyBody() throws Exception {
        ApplicationKey key = newKey();
        ApplicationKey other = newKey();
        int applicationId = key.getApplication().getId();
        String line = "CEF:0|Acme|Agent|1.0|100|SQL injection|9|";

        // A random key, another application's key and this application's disabled key are each
        // refused with 401.
        postEvents(applicationId, UUID.randomUUID().toString(), line).andExpect(status().isUnauthorized());
        postEvents(applicationId, other.getKey(), line).andExpect(status().isUnauthorized());
        applicationService.updateKey(applicationId, key.getId(), false);
        postEvents(applicationId, key.getKey(), line).andExpect(status().isUnauthorized());
        // An empty body with a valid key is accepted and simply stores nothing.
        postEvents(other.getApplication().getId(), other.getKey(), "").andExpect(status().isOk());

        // A count of zero across both applications shows that none of the refused posts stored the
        // line.
        assertThat(jdbcClient.sql("select count(*) from iast_vulnerability_occurrence where application_id in (:ids)")
                .param("ids", List.of(applicationId, other.getApplication().getId()))
                .query(Integer.class).single()).isZero();
    }

    private ApplicationKey newKey() {
        int applicationId = applicationService.create(new NewApplication("agent-" + UUID.randomUUID(), null));
        return applicationService.createKey(applicationId, "agent");
    }

    /**
     * The application id goes out as the Basic user name and the key as the password.
     */
    private ResultActions postEvents(int applicationId, String key, String body) throws Exception {
        return mockMvc.perform(post("/api/iast/v1/events")
                .with(httpBasic(String.valueOf(applicationId), key))
                .contentType(MediaType.TEXT_PLAIN)
                .content(body));
    }
}
