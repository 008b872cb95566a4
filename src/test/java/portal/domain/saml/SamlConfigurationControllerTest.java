/*
 * Tests SAML identity providers and group mappings through /api/saml, with no login call. Each
 * request carries an authentication built from the stored administrator account. The first test
 * creates, lists, updates and deletes a provider, then does the same for a group mapping to a team
 * saved straight through the repository. The second test checks the refusals: metadata that is not
 * an entity descriptor, missing fields, a provider name that differs only in case, a repeated
 * mapping, and a mapping to a team or role that does not exist. Provider names and team names
 * carry a random UUID, so runs in one context do not collide.
 */
package portal.domain.saml;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import portal.core.auth.JwtAuthenticatedSession;
import portal.domain.team.Team;
import portal.domain.team.TeamRepository;
import portal.domain.useraccount.UserAccountRepository;

/**
 * SAML providers and group mappings through /api/saml, as the administrator.
 */
@SpringBootTest
@AutoConfigureMockMvc
public class SamlConfigurationControllerTest {

    /**
     * The template is a multi-line text block with %s as the last part of the entity ID. It holds
     * quotes and newlines, which providerJson escapes before putting it into JSON.
     */
    public static final String METADATA = """
            <md:EntityDescriptor xmlns:md="urn:oasis:names:tc:SAML:2.0:metadata" entityID="https://idp.test/%s">
              <md:IDPSSODescriptor protocolSupportEnumeration="urn:oasis:names:tc:SAML:2.0:protocol">
                <md:SingleSignOnService Binding="urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST" Location="https://idp.test/sso"/>
              </md:IDPSSODescriptor>
            </md:EntityDescriptor>""";

    @Autowired
    MockMvc mvc;
    @Autowired
    UserAccountRepository userAccountRepository;
    @Autowired
    TeamRepository teamRepository;

    @Test
    void configuresProvidersAndGroupMappings() throws Exception {
        String name = "idp-" + UUID.randomUUID();
        // The provider is made enabled, and the response must carry a token.
        String created = call(post("/api/saml/providers"), providerJson(name, METADATA.formatted(name), true))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.token").isNotEmpty())
                .andReturn().getResponse().getContentAsString();
        int id = JsonPath.read(created, "$.id");
        // The filter [?(@.id == n)] returns a list, so isEmpty on metadata shows that the listing
        // leaves the metadata out while it still shows the token.
        call(get("/api/saml/providers"), null)
                .andExpect(jsonPath("$[?(@.id == " + id + ")].token").isNotEmpty())
                .andExpect(jsonPath("$[?(@.id == " + id + ")].metadata").isEmpty());
        // The body sends only enabled. The check that follows finds false in the filtered list.
        call(put("/api/saml/providers/" + id), "{\"enabled\":false}").andExpect(status().isOk());
        call(get("/api/saml/providers"), null).andExpect(jsonPath("$[?(@.id == " + id + ")].enabled", hasItem(false)));
        call(delete("/api/saml/providers/" + id), null).andExpect(status().isNoContent());
        call(get("/api/saml/providers"), null).andExpect(jsonPath("$[*].id", not(hasItem(id))));

        // The team is saved through the repository rather than the API, to get a real team id for
        // the mapping.
        int teamId = teamRepository.save(new Team("team-" + UUID.randomUUID())).getId();
        String mapping = call(post("/api/saml/groupmappings"), mappingJson(name, teamId, 3))
                .andExpect(status().isCreated())
                .andReturn().getResponse().getContentAsString();
        int mappingId = JsonPath.read(mapping, "$.id");
        // A null name makes mappingJson leave the name out, so only the team and the role (3 to 4)
        // are sent.
        call(put("/api/saml/groupmappings/" + mappingId), mappingJson(null, teamId, 4)).andExpect(status().isOk());
        call(get("/api/saml/groupmappings"), null)
                .andExpect(jsonPath("$[?(@.id == " + mappingId + ")].roleId", hasItem(4)));
        call(delete("/api/saml/groupmappings/" + mappingId), null).andExpect(status().isNoContent());
        call(get("/api/saml/groupmappings"), null).andExpect(jsonPath("$[*].id", not(hasItem(mappingId))));
    }

    @Test
    void refusesInvalidProvidersAndMappings() throws Exception {
        String name = "idp-" + UUID.randomUUID();
        // A bare EntitiesDescriptor is refused with 400, and the body text says the IdP metadata
        // is invalid.
        call(post("/api/saml/providers"), providerJson(name, "<md:EntitiesDescriptor/>", true))
                .andExpect(status().isBadRequest())
                .andExpect(content().string(containsString("Invalid IdP metadata")));
        // Without metadata and enabled, the list of field errors must include MANDATORY_FIELD.
        call(post("/api/saml/providers"), "{\"name\":\"" + name + "\"}")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$[*].errorCode", hasItem("MANDATORY_FIELD")));
        call(post("/api/saml/providers"), providerJson(name, METADATA.formatted(name), false)).andExpect(status().isCreated());
        // The name differs only in case and the metadata is the same, so the second provider is
        // refused as a duplicate.
        call(post("/api/saml/providers"), providerJson(name.toUpperCase(), METADATA.formatted(name), false))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.errorCode").value("DUPLICATED_SAML_PROVIDER"));

        int teamId = teamRepository.save(new Team("team-" + UUID.randomUUID())).getId();
        call(post("/api/saml/groupmappings"), mappingJson(name, teamId, 3)).andExpect(status().isCreated());
        // The same name, team and role a second time is refused.
        call(post("/api/saml/groupmappings"), mappingJson(name, teamId, 3))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.errorCode").value("DUPLICATED_SAML_GROUP_MAPPING"));
        // The "-x" name keeps the duplicate check from applying. That leaves the team id
        // Integer.MAX_VALUE, which was never saved, as the cause of the 404.
        call(post("/api/saml/groupmappings"), mappingJson(name + "-x", Integer.MAX_VALUE, 3)).andExpect(status().isNotFound());
        // Here the team exists and the role id Integer.MAX_VALUE is the one that is not found.
        call(post("/api/saml/groupmappings"), mappingJson(name + "-x", teamId, Integer.MAX_VALUE)).andExpect(status().isNotFound());
    }

    private ResultActions call(MockHttpServletRequestBuilder request, String json) throws Exception {
        // The admin account is loaded from the repository on each call. If that account is
        // missing, orElseThrow makes the test fail at this point.
        JwtAuthenticatedSession admin = new JwtAuthenticatedSession(null,
                userAccountRepository.findByUsernameIgnoreCaseAndDeletedFalse("admin").orElseThrow(), null, Optional.empty(), false);
        // with changes the builder itself, so the request below carries the authentication without
        // using the return value.
        request.with(authentication(admin));
        // With a null body, no content type is set, e.g. for GET and DELETE.
        return mvc.perform(json == null ? request : request.contentType(MediaType.APPLICATION_JSON).content(json));
    }

    private static String providerJson(String name, String metadata, boolean enabled) {
        // Only the metadata is escaped: each quote becomes \" and each newline becomes \n, so a
        // multi-line document fits in one JSON string. The name is inserted as it is.
        return "{\"name\":\"%s\",\"metadata\":\"%s\",\"enabled\":%s}"
                .formatted(name, metadata.replace("\"", "\\\"").replace("\n", "\\n"), enabled);
    }

    private static String mappingJson(String name, int teamId, int roleId) {
        // For example, (null, 5, 4) gives {"teamId":5,"roleId":4}, and ("g", 5, 4) gives
        // {"name":"g","teamId":5,"roleId":4}.
        return (name == null ? "{" : "{\"name\":\"" + name + "\",") + "\"teamId\":" + teamId + ",\"roleId\":" + roleId + "}";
    }
}
