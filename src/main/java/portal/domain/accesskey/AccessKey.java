/*
 * JPA entity for an access key: a name, a secret string, an enabled flag, a creation time and an
 * optional team, with its id drawn from a database sequence. The secret and the team object are
 * kept out of JSON by @JsonIgnore; getTeamId exposes the team by id instead. The public
 * constructor sets every field but the id, which is assigned on save; the protected no-argument
 * constructor is the one JPA needs.
 */
package portal.domain.accesskey;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.ZonedDateTime;

import portal.domain.BaseEntity;
import portal.domain.team.Team;
import portal.domain.team.TeamEntity;

/**
 * A credential that agents present; its secret is written to JSON only once, in
 * {@link CreateAccessKeyResponse}, and the team is shown by id.
 */
@Entity
@Table(name = "access_key")
public class AccessKey extends BaseEntity<Integer> implements TeamEntity {

    private static final long serialVersionUID = 5148470261930383112L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "access_key_seq_gen")
    @SequenceGenerator(name = "access_key_seq_gen", sequenceName = "access_key_access_key_id_seq", allocationSize = 1)
    @Column(name = "access_key_id")
    private Integer id;

    @Column(name = "name")
    private String name;

    @JsonIgnore
    @Column(name = "secret")
    private String secret;

    @Column(name = "enabled")
    private boolean enabled;

    @Column(name = "creation_date")
    private ZonedDateTime creationDate;

    @ManyToOne
    @JoinColumn(name = "team_id")
    @JsonIgnore
    private Team team;

    protected AccessKey() {
    }

    /**
     * A new key starts enabled.
     */
    public AccessKey(String name, String secret, Team team) {
        this.name = name;
        this.secret = secret;
        this.team = team;
        this.enabled = true;
        // Creation time comes from the server clock in its default zone at construction, not at
        // save.
        this.creationDate = ZonedDateTime.now();
    }

    @Override
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSecret() {
        return secret;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ZonedDateTime getCreationDate() {
        return creationDate;
    }

    @Override
    public Team getTeam() {
        return team;
    }

    /**
     * Null when the key has no team.
     */
    public Integer getTeamId() {
        return team != null ? team.getId() : null;
    }

    public void setTeam(Team team) {
        this.team = team;
    }

    @Override
    protected String toStringHook() {
        // Appended to the text BaseEntity builds for toString; only the name is added, never the
        // secret.
        return ", name=" + name;
    }
}
