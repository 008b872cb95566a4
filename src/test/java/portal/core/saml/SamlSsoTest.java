/*
 * Drives SAML sign-in through MockMvc. Each test gets a fresh provider from SamlProviderService.
 * The sso helper writes a SAML Response as XML text, Base64-encodes it, posts it to the provider's
 * token URL and returns the result for redirect checks. Accounts, teams, mappings and settings are
 * written through the real repositories and services, so the data stays between tests. Random
 * names keep the tests apart, and settings one test changes are restored in a finally block.
 */
package portal.core.saml;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.Cookie;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import portal.core.security.authority.mapping.AuthorityMapping;
import portal.core.security.authority.mapping.AuthorityMappingRepository;
import portal.domain.saml.SamlConfigurationControllerTest;
import portal.domain.saml.SamlProviderRequest;
import portal.domain.saml.SamlProviderService;
import portal.domain.systemsetting.SystemSettingCode;
import portal.domain.systemsetting.SystemSettingService;
import portal.domain.team.Team;
import portal.domain.team.TeamRepository;
import portal.domain.useraccount.AuthenticationType;
import portal.domain.useraccount.UserAccount;
import portal.domain.useraccount.UserAccountRepository;
import portal.domain.useraccount.UserRoleRepository;

/**
 * Hand-made SAML responses posted to the SSO path of a configured provider.
 */
@SpringBootTest
@AutoConfigureMockMvc
class SamlSsoTest {

    static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";

    @Autowired
    MockMvc mvc;
    @Autowired
    SamlProviderService samlProviderService;
    @Autowired
    SystemSettingService systemSettingService;
    @Autowired
    UserAccountRepository userAccountRepository;
    @Autowired
    UserRoleRepository userRoleRepository;
    @Autowired
    TeamRepository teamRepository;
    @Autowired
    AuthorityMappingRepository authorityMappingRepository;
    @Autowired
    JdbcClient jdbc;

    String idp;
    String token;

    @BeforeEach
    void createProvider() {
        // A random name gives each test its own provider; the metadata template is formatted with
        // the same name that sso puts into the Issuer URL.
        idp = "idp-" + UUID.randomUUID();
        // Built through Jackson because SamlProviderRequest has no setters; Jackson fills the
        // private fields behind its getters.
        SamlProviderRequest request = new ObjectMapper().convertValue(
                Map.of("name", idp, "metadata", SamlConfigurationControllerTest.METADATA.formatted(idp), "enabled", true),
                SamlProviderRequest.class);
        token = samlProviderService.create(request).getToken();
    }

    @Test
    void signsInPreconfiguredUserAndRefreshes() throws Exception {
        String username = newSamlUser(true);
        String setCookie = sso(username, SUCCESS, "")
                .andExpect(status().isFound())
                .andExpect(redirectedUrl("/"))
                .andReturn().getResponse().getHeader("Set-Cookie");
        assertThat(setCookie).startsWith("session_refresh=");
        // Only the first Set-Cookie header is read, and the value is the text between the prefix
        // and the first semicolon, e.g. session_refresh=abc; Path=/ gives abc.
        String value = setCookie.split(";")[0].substring("session_refresh=".length());
        // The refresh endpoint must accept that cookie alone and return a non-empty access token.
        mvc.perform(post("/api/auth/refresh").cookie(new Cookie("session_refresh", value)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.accessToken").isNotEmpty());
    }

    @Test
    void redirectsRefusedSignInsToErrorPages() throws Exception {
        // Each refusal has its own error page: an unknown NameID, a disabled SAML account, the
        // name admin, and a Requester status sent for an enabled account.
        sso("nobody-" + UUID.randomUUID(), SUCCESS, "").andExpect(redirectedUrl("/error/saml/user-not-found"));
        sso(newSamlUser(false), SUCCESS, "").andExpect(redirectedUrl("/error/saml/user-disabled"));
        sso("admin", SUCCESS, "").andExpect(redirectedUrl("/error/saml/user-invalid"));
        sso(newSamlUser(true), "urn:oasis:names:tc:SAML:2.0:status:Requester", "")
                .andExpect(redirectedUrl("/error/saml/auth-failed"));
    }

    @Test
    void createsUserWithAttributesAndTeamRoles() throws Exception {
        String username = "created-" + UUID.randomUUID();
        String group = "group-" + UUID.randomUUID();
        Team team = teamRepository.save(new Team("team-" + UUID.randomUUID()));
        // A SAML authority mapping ties the random group to the new team with role 3; the
        // assertion below lists that group under the groups attribute.
        authorityMappingRepository.save(new AuthorityMapping(group, AuthenticationType.SAML, team,
                userRoleRepository.findById(3).orElseThrow()));
        // These settings are shared stored rows, so they change only inside try and are restored
        // in finally, even when the request fails.
        systemSettingService.setValue(SystemSettingCode.SAML_USER_PROVISIONING_MODE, "USERS_CREATED");
        systemSettingService.setValue(SystemSettingCode.SAML_GROUPS_ATTRIBUTE, "groups");
        try {
            sso(username, SUCCESS, attribute("email", username + "@example.com") + attribute("firstName", "Ada")
                    + attribute("lastName", "Lovelace") + attribute("groups", group))
                    .andExpect(redirectedUrl("/"));
        } finally {
            systemSettingService.setValue(SystemSettingCode.SAML_USER_PROVISIONING_MODE, "USERS_PRECONFIGURED");
            // Storing null makes getValue report the setting as unset again.
            systemSettingService.setValue(SystemSettingCode.SAML_GROUPS_ATTRIBUTE, null);
        }
        // The account must exist with SAML authentication, the posted email and last name, role 2
        // as its own role, and exactly one team role carrying role 3 from the mapping.
        UserAccount user = userAccountRepository.findByUsernameIgnoreCaseAndDeletedFalse(username).orElseThrow();
        assertThat(user.getAuthenticationType()).isEqualTo(AuthenticationType.SAML);
        assertThat(user.getEmail()).isEqualTo(username + "@example.com");
        assertThat(user.getLastName()).isEqualTo("Lovelace");
        assertThat(user.getRole().getId()).isEqualTo(2);
        assertThat(user.getTeamRoles()).singleElement()
                .satisfies(teamRole -> assertThat(teamRole.getRole().getId()).isEqualTo(3));
    }

    @Test
    void signsInThroughProviderWhoseTokenHoldsTheSeparatorReplacement() throws Exception {
        // Provider 2279's signed token holds "9xq", the replacement of its separators.
        idp = "idp-2279";
        // on conflict do nothing lets the fixed row outlive repeated runs against the same
        // database.
        jdbc.sql("insert into saml_provider (saml_provider_id, name, metadata, enabled) values (2279, ?, ?, true) on conflict do nothing")
                .params(idp, SamlConfigurationControllerTest.METADATA.formatted(idp)).update();
        // Replaces the provider name and token set by createProvider, so sso posts to provider
        // 2279 with its issuer.
        token = samlProviderService.loadAll().stream().filter(provider -> provider.getId() == 2279).findFirst().orElseThrow().getToken();
        sso(newSamlUser(true), SUCCESS, "").andExpect(redirectedUrl("/"));
    }

    /**
     * Saves, ahead of sign-in, an account with a random saml- name, SAML authentication and role
     * 2, and returns the stored username for use as the NameID.
     */
    private String newSamlUser(boolean enabled) {
        UserAccount user = new UserAccount();
        user.setUsername("saml-" + UUID.randomUUID());
        user.setAuthenticationType(AuthenticationType.SAML);
        user.setEnabled(enabled);
        user.setRole(userRoleRepository.findById(2).orElseThrow());
        return userAccountRepository.save(user).getUsername();
    }

    private ResultActions sso(String nameId, String status, String attributes) throws Exception {
        String xml = """
                <samlp:Response xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol" xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion">
                  <saml:Issuer>https://idp.test/%1$s</saml:Issuer>
                  <samlp:Status><samlp:StatusCode Value="%2$s"/></samlp:Status>
                  <saml:Assertion>
                    <saml:Issuer>https://idp.test/%1$s</saml:Issuer>
                    <saml:Subject>
                      <saml:NameID>%3$s</saml:NameID>
                      <saml:SubjectConfirmation><saml:SubjectConfirmationData InResponseTo="req-1"/></saml:SubjectConfirmation>
                    </saml:Subject>
                    <saml:AttributeStatement>%4$s</saml:AttributeStatement>
                  </saml:Assertion>
                </samlp:Response>""".formatted(idp, status, nameId, attributes);
        // Posts the XML, Base64-encoded from UTF-8, as the SAMLResponse form parameter to
        // /saml2/sso/ followed by the provider token.
        return mvc.perform(post("/saml2/sso/" + token)
                .param("SAMLResponse", Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8))));
    }

    private static String attribute(String name, String value) {
        // Inserts name and value without XML escaping, so they must contain no markup characters;
        // e.g. attribute("groups", "g") yields one Attribute element holding one AttributeValue g.
        return "<saml:Attribute Name=\"" + name + "\"><saml:AttributeValue>" + value + "</saml:AttributeValue></saml:Attribute>";
    }
}
