package portal.domain.rule;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonView;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import org.hibernate.envers.Audited;

import portal.domain.BaseEntity;
import portal.domain.Views;
import portal.domain.mod.ArmrMod;

/**
 * One rule of a mod: its name and type as read from the mod's text, and whether it goes into the
 * policy's rules file. The rule itself lives in the mod's text, found there by its name.
 */
@Entity
@Audited
@Table(name = "armr_rule")
public class ArmrRuleSummary extends BaseEntity<Integer> {

    private static final long serialVersionUID = -7716040409281519660L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "armr_rule_seq_gen")
    @SequenceGenerator(name = "armr_rule_seq_gen", sequenceName = "armr_rule_rule_id_seq", allocationSize = 1)
    @Column(name = "rule_id")
    @JsonView(Views.Restricted.class)
    private Integer id;

    @JsonView(Views.Restricted.class)
    private String name;

    @JsonView(Views.Restricted.class)
    private String type;

    /**
     * New summaries go into the rules file unless turned off.
     */
    @JsonView(Views.Restricted.class)
    private boolean enabled = true;

    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "mod_id")
    private ArmrMod mod;

    /**
     * Needed by JPA.
     */
    public ArmrRuleSummary() {
    }

    /**
     * The id stays null until saved, when the sequence assigns it.
     */
    public ArmrRuleSummary(ArmrMod mod, String name, String type) {
        this.mod = mod;
        this.name = name;
        this.type = type;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ArmrMod getMod() {
        return mod;
    }

    /**
     * The mod and policy by id alone, as the mod itself is left out of JSON.
     */
    @JsonView(Views.Restricted.class)
    public Integer getModId() {
        // Needs a mod: a summary without one throws NullPointerException here and when written as
        // JSON.
        return mod.getId();
    }

    @JsonView(Views.Restricted.class)
    public Integer getPolicyId() {
        // Read through the mod; ArmrRuleService relies on it to check a rule's policy.
        return mod.getPolicy().getId();
    }

    @Override
    protected String toStringHook() {
        return ", name=" + name + ", type=" + type + ", enabled=" + enabled;
    }
}
