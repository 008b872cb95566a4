/*
 * Stores a SAML identity provider as a JPA entity built from a provider request, keeping its name,
 * IdP metadata XML and enabled flag. Only the fields marked with the Restricted view appear in
 * answers written with that view, so the metadata stays out of them. The token is not persisted
 * and holds only what a caller last set on this instance.
 */
package portal.domain.saml;

import com.fasterxml.jackson.annotation.JsonView;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import portal.domain.BaseEntity;
import portal.domain.Views;

/**
 * A SAML identity provider users can sign in with, described by its IdP metadata XML. The token
 * naming it on the SSO path is not stored: it is computed for each answer.
 */
@Entity
@Table(name = "saml_provider")
public class SamlProvider extends BaseEntity<Integer> {

    private static final long serialVersionUID = 3120495846722017613L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "saml_provider_seq_gen")
    @SequenceGenerator(name = "saml_provider_seq_gen", sequenceName = "saml_provider_id_seq", allocationSize = 1)
    @Column(name = "saml_provider_id")
    @JsonView(Views.Restricted.class)
    private Integer id;

    @Column(name = "name")
    @JsonView(Views.Restricted.class)
    private String name;

    @Column(name = "metadata")
    private String metadata;

    @Column(name = "enabled")
    @JsonView(Views.Restricted.class)
    private boolean enabled;

    /**
     * JPA neither saves nor loads a transient field, so it is null on every provider read from the
     * database until it is set.
     */
    @Transient
    @JsonView(Views.Restricted.class)
    private String token;

    protected SamlProvider() {
        // used by JPA
    }

    /**
     * Only these three values are taken from the request; the id comes from the sequence when the
     * entity is saved.
     */
    public SamlProvider(SamlProviderRequest request) {
        this.name = request.getName();
        this.metadata = request.getMetadata();
        this.enabled = request.isEnabled();
    }

    @Override
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMetadata() {
        return metadata;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    protected String toStringHook() {
        // Leaves out the metadata and the token.
        return ", name=" + name + ", enabled=" + enabled;
    }
}
