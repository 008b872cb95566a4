/*
 * Maps a row of the audited armr_mod table: one mod of a policy, with its name, version, enabled
 * flag, text, and the rule summaries it owns. JSON output covers only fields in the Restricted
 * view and leaves out the policy link. Saving or removing a mod cascades to its summaries, and a
 * summary taken out of the list is deleted.
 */
package portal.domain.mod;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonView;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.envers.Audited;

import portal.domain.BaseEntity;
import portal.domain.Views;
import portal.domain.policy.Policy;
import portal.domain.rule.ArmrRuleSummary;

/**
 * A mod of a policy: the printed ARMR text of the mod, with its name and version read from it, and
 * one summary row per rule in it. Only enabled mods go into the policy's rules file.
 */
@Entity
@Audited
@Table(name = "armr_mod")
public class ArmrMod extends BaseEntity<Integer> {

    private static final long serialVersionUID = 4310269812740577013L;

    /**
     * With an allocation size of 1, each new mod takes its id from armr_mod_mod_id_seq, one value
     * per insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "armr_mod_seq_gen")
    @SequenceGenerator(name = "armr_mod_seq_gen", sequenceName = "armr_mod_mod_id_seq", allocationSize = 1)
    @Column(name = "mod_id")
    @JsonView(Views.Restricted.class)
    private Integer id;

    /**
     * Set only through setName. Nothing in this class derives it from content, so whoever changes
     * the text keeps name and version in step.
     */
    @JsonView(Views.Restricted.class)
    private String name;

    @JsonView(Views.Restricted.class)
    private String version;

    /**
     * Starts as true, so a newly built mod counts as enabled until setEnabled(false) is called.
     */
    @JsonView(Views.Restricted.class)
    private boolean enabled = true;

    @JsonView(Views.Restricted.class)
    private String content;

    /**
     * This side holds the policy_id column, so setPolicy decides which policy the row belongs to.
     * JsonIgnore keeps the policy out of the mod's JSON.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "policy_id")
    private Policy policy;

    /**
     * Loaded with the mod, as mods are written to JSON after their transaction ends.
     */
    @JsonView(Views.Restricted.class)
    @OneToMany(mappedBy = "mod", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @OrderBy("id")
    private List<ArmrRuleSummary> rules = new ArrayList<>();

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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Policy getPolicy() {
        return policy;
    }

    public void setPolicy(Policy policy) {
        this.policy = policy;
    }

    /**
     * Returns the live list. Because the summary side owns the link (mappedBy "mod"), a summary
     * added here must also reference this mod to be stored against it. One removed from the list
     * is deleted on flush.
     */
    public List<ArmrRuleSummary> getRules() {
        return rules;
    }

    /**
     * Leaves out the content and the rule list, which keeps log lines short.
     */
    @Override
    protected String toStringHook() {
        return ", name=" + name + ", version=" + version + ", enabled=" + enabled;
    }
}
