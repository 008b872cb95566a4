/*
 * Runs the application with multi-tenancy on and checks how tenants are kept apart. Creating a
 * tenant gives it a migrated schema, an Administrator owner, its settings and a password-setup
 * mail. Agent events, API calls and sign-ins are then routed by the X-OrgId header or by the
 * tenant id inside the token. The inTenant helper sets the tenant on MultiTenancyService only for
 * one block of work, so the test reads each tenant's own rows.
 */
package portal.domain.multitenancy;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.jayway.jsonpath.JsonPath;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import portal.core.auth.JwtService;
import portal.core.auth.TokenType;
import portal.domain.iast.application.ApplicationFilter;
import portal.domain.iast.application.ApplicationKey;
import portal.domain.iast.application.ApplicationService;
import portal.domain.iast.application.NewApplication;
import portal.domain.iast.vulnerability.VulnerabilityOccurrenceRepository;
import portal.domain.organization.Organization;
import portal.domain.organization.OrganizationRepository;
import portal.domain.systemsetting.SystemSettingCode;
import portal.domain.systemsetting.SystemSettingService;
import portal.domain.useraccount.UserAccount;
import portal.domain.useraccount.UserAccountRepository;

/**
 * In multi-tenant mode a tenant gets its own migrated schema, organization and first user, and each
 * request works in the schema of the tenant its token or X-OrgId header names.
 */
@SpringBootTest(properties = "portal.multitenancy.enabled=true")
@AutoConfigureMockMvc
class MultiTenancyTest {

    /**
     * Static, so one SMTP server on a free port serves every test; tenant creation sends its mail
     * here.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @Autowired
    MockMvc mockMvc;
    @Autowired
    MultiTenancyService multiTenancyService;
    @Autowired
    TenantIdentifierResolver tenantIdentifierResolver;
    @Autowired
    TenantManagementService tenantManagementService;
    @Autowired
    MultiTenancyFlywayMigrationTask migrationTask;
    @Autowired
    OrganizationRepository organizationRepository;
    @Autowired
    SystemSettingService systemSettingService;
    @Autowired
    UserAccountRepository userAccountRepository;
    @Autowired
    ApplicationService applicationService;
    @Autowired
    VulnerabilityOccurrenceRepository occurrenceRepository;
    @Autowired
    JwtService jwtService;
    @Autowired
    JdbcClient jdbcClient;
    @Autowired
    PasswordEncoder passwordEncoder;

    @Test
    void createsMigratesAndListsTenants() throws Exception {
        // Points outgoing mail at GreenMail. The finally block turns mail off again, even if
        // creation fails, so later tests send nothing.
        systemSettingService.setValue(SystemSettingCode.EMAIL_SERVER_HOST, "127.0.0.1");
        systemSettingService.setValue(SystemSettingCode.EMAIL_SERVER_PORT, String.valueOf(greenMail.getSmtp().getPort()));
        systemSettingService.setValue(SystemSettingCode.EMAIL_SERVER_ENABLED, "true");
        String email = "owner-" + UUID.randomUUID() + "@example.test";
        String id;
        try {
            // Returns the new tenant's id, which names its schema and is used by inTenant below.
            id = JsonPath.read(mockMvc.perform(post("/admin/api/tenants").contentType(MediaType.APPLICATION_JSON)
                            .content("{\"tenant\":\"Acme\",\"email\":\"" + email + "\",\"armrPushPolicy\":\"ON_ENABLED\"}"))
                    .andExpect(status().isCreated())
                    .andReturn().getResponse().getContentAsString(), "$.id");
            // Waits up to ten seconds for exactly the one owner mail.
            assertThat(greenMail.waitForIncomingEmail(10_000, 1)).isTrue();
        } finally {
            systemSettingService.setValue(SystemSettingCode.EMAIL_SERVER_ENABLED, "false");
        }

        // The owner exists only in the new tenant's schema, so the lookup must run inside
        // inTenant.
        UserAccount owner = inTenant(id, () -> userAccountRepository.findByUsernameIgnoreCaseAndDeletedFalse(email).orElseThrow());
        assertThat(owner.getRole().getName()).isEqualTo("Administrator");
        assertThat(inTenant(id, () -> systemSettingService.getValue(SystemSettingCode.ARMR_PUSH_POLICY))).contains("ON_ENABLED");
        // The mail must carry the owner's create-password link with its reset token, and the
        // tenant id.
        assertThat(GreenMailUtil.getBody(greenMail.getReceivedMessages()[0]))
                .contains("/create-password/" + owner.getResetPasswordToken(), id);
        // With no tenant set, id 1 is read from the default schema.
        UserAccount admin = userAccountRepository.findById(1).orElseThrow();
        mockMvc.perform(get("/admin/api/tenants").header("Authorization", "Bearer " + tokenFor(admin)))
                .andExpect(jsonPath("$[*].id", hasItem(id)));

        // At start every tenant schema is migrated, also one whose schema is still missing.
        String unmigrated = UUID.randomUUID().toString();
        // Only the organization row is written here, so this tenant has no schema yet. Running the
        // migrations must create one holding user_account.
        organizationRepository.create(new Organization(unmigrated, "Later"));
        migrationTask.runMigrations();
        assertThat(jdbcClient.sql("select count(*) from information_schema.tables where table_schema = ? and table_name = 'user_account'")
                .param(unmigrated).query(Integer.class).single()).isOne();
    }

    @Test
    void routesEachRequestToItsTenant() throws Exception {
        String emailA = "a-" + UUID.randomUUID() + "@example.test";
        // The third argument is left null here, unlike the push policy passed through the endpoint
        // above.
        String a = tenantManagementService.createTenant("A", emailA, null);
        String b = tenantManagementService.createTenant("B", "b-" + UUID.randomUUID() + "@example.test", null);
        ApplicationKey key = inTenant(a, () -> applicationService.createKey(
                applicationService.create(new NewApplication("app-of-a", null)), "agent"));
        String tokenA = inTenant(a, () -> tokenFor(userAccountRepository.findByUsernameIgnoreCaseAndDeletedFalse(emailA).orElseThrow()));

        // The agent's credentials work only with tenant A's header. B and an unknown id give 401,
        // and only A's schema gains an occurrence.
        postEvents(a, key).andExpect(status().isOk());
        postEvents(b, key).andExpect(status().isUnauthorized());
        postEvents("no-such-tenant", key).andExpect(status().isUnauthorized());
        assertThat(inTenant(a, () -> occurrenceRepository.count())).isOne();
        assertThat(inTenant(b, () -> occurrenceRepository.count())).isZero();

        // No X-OrgId is sent: the tenant comes from tokenA alone, and both applications land in A.
        mockMvc.perform(post("/api/iast/applications").header("Authorization", "Bearer " + tokenA)
                .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"second-of-a\"}")).andExpect(status().isCreated());
        mockMvc.perform(get("/api/iast/applications").header("Authorization", "Bearer " + tokenA))
                .andExpect(jsonPath("$[*].name", contains("app-of-a", "second-of-a")));
        // After the requests the test thread is back on the default tenant, so no request leaves
        // its tenant set.
        assertThat(tenantIdentifierResolver.resolveCurrentTenantIdentifier()).isEqualTo(TenantIdentifierResolver.DEFAULT_TENANT);
        assertThat(inTenant(b, () -> applicationService.getByFilter(ApplicationFilter.EMPTY))).isEmpty();
    }

    @Test
    void signsInATenantsUserWithItsOrgHeader() throws Exception {
        String email = "login-" + UUID.randomUUID() + "@example.test";
        String a = tenantManagementService.createTenant("A", email, null);
        String b = tenantManagementService.createTenant("B", "b-" + UUID.randomUUID() + "@example.test", null);
        inTenant(a, () -> {
            UserAccount owner = userAccountRepository.findByUsernameIgnoreCaseAndDeletedFalse(email).orElseThrow();
            owner.setPassword(passwordEncoder.encode("secret"));
            return userAccountRepository.save(owner);
        });

        // Signing in with X-OrgId issues tokens for that tenant, and the refresh below keeps it.
        MvcResult signIn = login(email, a).andExpect(status().isOk()).andReturn();
        String token = JsonPath.read(signIn.getResponse().getContentAsString(), "$.accessToken");
        assertThat(jwtService.decode(token).getTenantId()).isEqualTo(a);
        mockMvc.perform(post("/api/applications").header("Authorization", "Bearer " + token)
                .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"app-of-a\",\"operatingSystem\":\"LINUX\"}"))
                .andExpect(status().isCreated());
        mockMvc.perform(get("/api/applications").header("Authorization", "Bearer " + token))
                .andExpect(jsonPath("$[*].name", contains("app-of-a")));
        String refreshed = JsonPath.read(mockMvc.perform(post("/api/auth/refresh").cookie(signIn.getResponse().getCookies()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(), "$.accessToken");
        assertThat(jwtService.decode(refreshed).getTenantId()).isEqualTo(a);

        // The user exists only in A, so B, an unknown id or no header all give 401. Admin still
        // signs in without a header against the default schema.
        login(email, b).andExpect(status().isUnauthorized());
        login(email, "no-such-tenant").andExpect(status().isUnauthorized());
        login(email, null).andExpect(status().isUnauthorized());
        mockMvc.perform(post("/api/auth/login").contentType(MediaType.APPLICATION_JSON)
                .content("{\"username\":\"admin\",\"password\":\"admin\"}")).andExpect(status().isOk());
    }

    /**
     * Every sign-in uses the password "secret", which is set on A's owner above.
     */
    private ResultActions login(String username, String tenant) throws Exception {
        MockHttpServletRequestBuilder request = post("/api/auth/login");
        if (tenant != null) {
            request.header("X-OrgId", tenant);
        }
        return mockMvc.perform(request.contentType(MediaType.APPLICATION_JSON).content("{\"username\":\"" + username + "\",\"password\":\"secret\"}"));
    }

    private ResultActions postEvents(String tenant, ApplicationKey key) throws Exception {
        // HTTP Basic uses the application id as username and the key as password. The body is one
        // header-only CEF line, which yields one occurrence.
        return mockMvc.perform(post("/api/iast/v1/events").header("X-OrgId", tenant)
                .with(httpBasic(String.valueOf(key.getApplication().getId()), key.getKey()))
                .contentType(MediaType.TEXT_PLAIN).content("CEF:0|Acme|Agent|1.0|100|SQL injection|9|"));
    }

    private String tokenFor(UserAccount user) {
        return jwtService.tokenFor(user, TokenType.ACCESS, jwtService.newAbsoluteExpiration());
    }

    /**
     * Sets the tenant, runs the work, and clears the tenant in finally, so later code on this
     * thread is back on the default tenant even if the work throws.
     */
    private <T> T inTenant(String tenant, Supplier<T> work) {
        multiTenancyService.setTenantByTenantIdStr(Optional.of(tenant));
        try {
            return work.get();
        } finally {
            multiTenancyService.clearTenant();
        }
    }
}
