/*
 * Maps a row of the instance table: an agent instance with its alias, status, optional application
 * and deleted flag. The application link is lazy. The named graph instanceWithApplicationAndTeam
 * lets a query fetch the application and that application's team together with the instance.
 * setApplication assigns or unassigns the instance, and isAssigned reads the same field.
 */
package portal.domain.instance;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedAttributeNode;
import jakarta.persistence.NamedEntityGraph;
import jakarta.persistence.NamedSubgraph;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import portal.domain.BaseEntity;
import portal.domain.application.Application;

/**
 * A running agent, known by its alias; it belongs to an application once assigned to one. Agents
 * register instances, this program only assigns them.
 */
@Entity
@Table(name = "instance")
@NamedEntityGraph(name = "instanceWithApplicationAndTeam",
        attributeNodes = @NamedAttributeNode(value = "application", subgraph = "applicationWithTeam"),
        subgraphs = @NamedSubgraph(name = "applicationWithTeam", attributeNodes = @NamedAttributeNode("team")))
public class Instance extends BaseEntity<Integer> {

    private static final long serialVersionUID = -3547022410417325371L;

    // With an allocation size of 1, ids come one at a time from the instance_instance_id_seq
    // sequence.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "instance_seq_gen")
    @SequenceGenerator(name = "instance_seq_gen", sequenceName = "instance_instance_id_seq", allocationSize = 1)
    @Column(name = "instance_id")
    private Integer id;

    @Column(name = "alias")
    private String alias;

    // Stored as the constant's name, so renaming an InstanceStatus constant would no longer match
    // rows already saved.
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private InstanceStatus status;

    // Lazy, so reading the application's fields needs an open persistence context unless the
    // instance was loaded through the named entity graph.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "application_id")
    private Application application;

    // Deleted instances remain as rows with this flag set. findByApplicationIds still returns
    // them, and InstanceFilter can select on the flag.
    @Column(name = "deleted")
    private boolean deleted;

    @Override
    public Integer getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    public void setStatus(InstanceStatus status) {
        this.status = status;
    }

    public Application getApplication() {
        return application;
    }

    /**
     * Null unassigns the instance.
     */
    public void setApplication(Application application) {
        this.application = application;
    }

    // Checks only the reference, so it does not need the lazy application to be loaded.
    public boolean isAssigned() {
        return application != null;
    }

    // Only the alias is added, so the lazy application is not touched when printing.
    @Override
    protected String toStringHook() {
        return ", alias=" + alias;
    }
}
