/*
 * Base class for the application-area integration tests: it starts the whole application on a
 * random port with MockMvc and hands subclasses a JdbcClient. Test rows are inserted straight into
 * the database under names from unique. signedIn turns a stored account into an authentication,
 * and call attaches that authentication to each request, which it always sends as JSON. teamUser
 * chains these steps: it inserts a user and a team role, then signs that user in, so the team must
 * already exist, for example from newTeam.
 */
package portal.domain.application;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;

import com.jayway.jsonpath.JsonPath;

import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

import portal.core.auth.JwtAuthenticatedSession;
import portal.domain.useraccount.UserAccount;
import portal.domain.useraccount.UserAccountRepository;

/**
 * Base of this area's tests: calls as signed-in users, and rows made with unique names.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
public abstract class AppsIntegrationTest {

    /**
     * Role id passed to teamUser when a test needs a team editor.
     */
    protected static final int TEAM_EDITOR = 3;

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected JdbcClient jdbc;

    @Autowired
    private UserAccountRepository userAccountRepository;

    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * The prefix, a hyphen and the first 8 characters of a random UUID, enough to keep names apart
     * between tests and runs.
     */
    protected static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    protected ResultActions call(RequestPostProcessor user, MockHttpServletRequestBuilder request, String body)
            throws Exception {
        // Every request gets the JSON content type and the given body, even a GET sent with "".
        return mvc.perform(request.with(user).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    protected static int id(ResultActions result) throws Exception {
        // Reads the top-level id from the response body; if the body has no $.id, JsonPath throws
        // and the test fails.
        return JsonPath.read(result.andReturn().getResponse().getContentAsString(), "$.id");
    }

    protected RequestPostProcessor admin() {
        return signedIn("admin");
    }

    /**
     * A user with no role of its own, holding the given role on one team.
     */
    protected RequestPostProcessor teamUser(int teamId, int roleId) {
        String username = unique("user");
        // The new account gets no role of its own, only the team_role row inserted below.
        int userId = jdbc.sql("insert into user_account (username, enabled, auth_type) values (?, true, 'DATABASE') "
                + "returning user_account_id").params(username).query(Integer.class).single();
        jdbc.sql("insert into team_role (user_account_id, team_id, role_id) values (?, ?, ?)")
                .params(userId, teamId, roleId).update();
        return signedIn(username);
    }

    protected int newTeam() {
        return jdbc.sql("insert into team (name) values (?) returning team_id").params(unique("team"))
                .query(Integer.class).single();
    }

    protected int newInstance() {
        return jdbc.sql("insert into instance (alias, status) values (?, 'ACTIVE') returning instance_id")
                .params(unique("instance")).query(Integer.class).single();
    }

    private RequestPostProcessor signedIn(String username) {
        // getAuthorities is called while the transaction is still open, so the authorities are
        // already at hand when the session is used after the transaction has closed.
        UserAccount user = transactionTemplate.execute(status -> {
            // orElseThrow fails the test when no undeleted account matches the name, compared
            // without regard to case.
            UserAccount found = userAccountRepository.findByUsernameIgnoreCaseAndDeletedFalse(username).orElseThrow();
            found.getAuthorities();
            return found;
        });
        return authentication(new JwtAuthenticatedSession("test", user, "public", Optional.empty(), false));
    }
}
