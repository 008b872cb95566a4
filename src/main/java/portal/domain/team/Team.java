/*
 * Persists a team row with a sequence-generated id and a name. Equality and hashing follow that
 * database id, and toStringHook adds the name to the string form.
 */
package portal.domain.team;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Objects;

import portal.domain.BaseEntity;

/**
 * A team of users; applications, policies and access keys may belong to one.
 */
@Entity
@Table(name = "team")
public class Team extends BaseEntity<Integer> {

    private static final long serialVersionUID = 4409213837452283114L;

    /**
     * With allocationSize 1, each insert takes its id directly from team_team_id_seq, one sequence
     * call per new team.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "team_seq_gen")
    @SequenceGenerator(name = "team_seq_gen", sequenceName = "team_team_id_seq", allocationSize = 1)
    @Column(name = "team_id")
    private Integer id;

    @Column(name = "name")
    private String name;

    public Team() {
    }

    public Team(String name) {
        this.name = name;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    protected String toStringHook() {
        return ", name=" + name;
    }

    @Override
    public boolean equals(Object o) {
        // Only ids decide equality: a team whose id is still null equals only itself, and two
        // loaded copies of the same row are equal. Every team with a null id hashes to 0.
        if (this == o) return true;
        if (!(o instanceof Team other)) return false;
        return id != null && id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
