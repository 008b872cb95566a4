/*
 * Starts the full application on a random port and drives it with java.net.http, so every request
 * passes through the real security filters. Tests sign in at /api/auth/login, then take the access
 * token from the JSON body and the refresh token from the session_refresh cookie. They then check
 * which of these tokens, or forged or missing ones, each endpoint accepts. Users are inserted
 * straight into user_account with the application's own PasswordEncoder, so their stored hashes
 * match at sign-in.
 */
package portal.domain.login;

import static org.assertj.core.api.Assertions.assertThat;

import com.jayway.jsonpath.JsonPath;

import io.jsonwebtoken.Jwts;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.security.crypto.password.PasswordEncoder;

import portal.domain.saml.SamlProviderRepository;

/**
 * Sign-in, the API chain, refresh, login options and the actuator's HTTP Basic, through a running
 * server.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LoginControllerTest {

    /**
     * Role id given to second users; the tests expect it to be refused policy creation and
     * actuator info.
     */
    private static final int VIEWER = 2;
    private static final String PASSWORD = "Secret-pass-1";

    @LocalServerPort
    int port;

    @Autowired
    JdbcClient jdbc;

    @Autowired
    PasswordEncoder passwordEncoder;

    @Autowired
    SamlProviderRepository samlProviderRepository;

    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * Extra headers come as flat name, value pairs. Content-Type is JSON even on bodiless
     * requests.
     */
    private HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json");
        // HttpRequest.Builder.headers rejects an empty array, so the call is skipped when no pairs
        // are given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> login(String username, String password) throws Exception {
        // Values are pasted into the JSON unescaped, so they must not contain quotes or
        // backslashes.
        return send("POST", "/api/auth/login", "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}");
    }

    private String accessToken(HttpResponse<String> response) {
        return JsonPath.read(response.body(), "$.accessToken");
    }

    /**
     * The refresh token from the response's Set-Cookie header.
     */
    private String refreshToken(HttpResponse<String> response) {
        String cookie = response.headers().firstValue("Set-Cookie").orElseThrow();
        // Takes the first Set-Cookie and cuts between the cookie name and the first ';'. For
        // example, "session_refresh=abc; Path=/api/auth/refresh" gives "abc", so the cookie must
        // carry attributes.
        return cookie.substring("session_refresh=".length(), cookie.indexOf(';'));
    }

    private String newUser(int roleId, boolean enabled) {
        // Eight hex characters of a random UUID keep usernames apart across tests on the same
        // database.
        String username = "user-" + UUID.randomUUID().toString().substring(0, 8);
        jdbc.sql("insert into user_account (username, password, role_id, enabled, auth_type) values (?, ?, ?, ?, 'DATABASE')")
                .params(username, passwordEncoder.encode(PASSWORD), roleId, enabled).update();
        return username;
    }

    /**
     * The header value is "Basic " plus the Base64 of "user:password" in UTF-8.
     */
    private static String basic(String username, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void signsInTheAdministratorAndRefusesBadCredentials() throws Exception {
        HttpResponse<String> response = login("admin", "admin");
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(accessToken(response)).isNotBlank();
        assertThat(response.headers().firstValue("Set-Cookie").orElseThrow())
                .startsWith("session_refresh=").contains("Path=/api/auth/refresh", "HttpOnly");

        // The three refusals are a wrong password, an unknown username and a disabled account.
        // Each must give 401 with an empty body, so the cases can't be told apart.
        for (HttpResponse<String> refused : List.of(login("admin", "wrong"), login("nobody-" + UUID.randomUUID(), PASSWORD),
                login(newUser(VIEWER, false), PASSWORD))) {
            assertThat(refused.statusCode()).isEqualTo(401);
            assertThat(refused.body()).isEmpty();
        }
    }

    @Test
    void callsTheApiWithTheAccessToken() throws Exception {
        HttpResponse<String> adminLogin = login("admin", "admin");
        assertThat(send("GET", "/api/policies", null, "Authorization", "Bearer " + accessToken(adminLogin)).statusCode())
                .isEqualTo(200);

        // The claims look like an access token, but they are signed with a freshly generated HS256
        // key the server has never seen. A 401 shows the signature is verified.
        String forged = Jwts.builder().subject("admin").claim("emt", "ACCESS").claim("oid", "public")
                .signWith(Jwts.SIG.HS256.key().build()).compact();
        assertThat(send("GET", "/api/policies", null).statusCode()).isEqualTo(401);
        assertThat(send("GET", "/api/policies", null, "Authorization", "Bearer " + forged).statusCode()).isEqualTo(401);
        // A refresh token used as a bearer token is refused, so the API tells the token kinds
        // apart.
        assertThat(send("GET", "/api/policies", null, "Authorization", "Bearer " + refreshToken(adminLogin)).statusCode())
                .isEqualTo(401);

        // The viewer's token is valid, so the POST gets past authentication and fails
        // authorization with 403 and ACCESS_DENIED.
        String viewerToken = accessToken(login(newUser(VIEWER, true), PASSWORD));
        HttpResponse<String> denied = send("POST", "/api/policies", "{\"name\":\"p-" + UUID.randomUUID() + "\"}",
                "Authorization", "Bearer " + viewerToken);
        assertThat(denied.statusCode()).isEqualTo(403);
        assertThat(denied.body()).contains("ACCESS_DENIED");
    }

    @Test
    void refreshesTheAccessTokenFromTheCookie() throws Exception {
        String refreshToken = refreshToken(login("admin", "admin"));

        // A valid refresh cookie yields a new access token and a new session_refresh cookie.
        HttpResponse<String> refreshed = send("POST", "/api/auth/refresh", null, "Cookie", "session_refresh=" + refreshToken);
        assertThat(refreshed.statusCode()).isEqualTo(200);
        assertThat(refreshed.headers().firstValue("Set-Cookie")).hasValueSatisfying(c -> assertThat(c).startsWith("session_refresh="));
        assertThat(send("GET", "/api/policies", null, "Authorization", "Bearer " + accessToken(refreshed)).statusCode())
                .isEqualTo(200);

        assertThat(send("POST", "/api/auth/refresh", null).statusCode()).isEqualTo(401);
        assertThat(send("POST", "/api/auth/refresh", null, "Cookie", "session_refresh=bad").statusCode()).isEqualTo(401);
        // An access token placed in the refresh cookie is refused, the reverse of the bearer check
        // above.
        assertThat(send("POST", "/api/auth/refresh", null, "Cookie", "session_refresh=" + accessToken(refreshed)).statusCode())
                .isEqualTo(401);
    }

    @Test
    void listsTheEnabledSamlProvidersTokens() throws Exception {
        // Needs no token. The number of returned entries must equal the enabled SAML providers in
        // the repository.
        HttpResponse<String> response = send("POST", "/api/auth/login/options", null);
        assertThat(response.statusCode()).isEqualTo(200);
        List<String> tokens = JsonPath.read(response.body(), "$");
        assertThat(tokens).hasSize(samlProviderRepository.findAllByEnabledTrue().size());
    }

    @Test
    void actuatorInfoNeedsHttpBasicOfAUserHoldingActuatorsView() throws Exception {
        // Health is open. Info asks for HTTP Basic: admin gets 200, a viewer 403, and no
        // credentials 401.
        assertThat(send("GET", "/actuator/health", null).statusCode()).isEqualTo(200);
        assertThat(send("GET", "/actuator/info", null, "Authorization", basic("admin", "admin")).statusCode()).isEqualTo(200);
        assertThat(send("GET", "/actuator/info", null, "Authorization", basic(newUser(VIEWER, true), PASSWORD)).statusCode())
                .isEqualTo(403);
        assertThat(send("GET", "/actuator/info", null).statusCode()).isEqualTo(401);
    }
}
