/*
 * Maps one row of the audited file table to a JPA entity that holds a file's name and raw bytes,
 * with the bytes left out of JSON.
 */
package portal.domain.file;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import org.hibernate.envers.Audited;

import portal.domain.BaseEntity;

/**
 * A stored file: its name and bytes.
 */
@Entity
@Audited
@Table(name = "file")
public class File extends BaseEntity<Integer> {

    private static final long serialVersionUID = -5046365186325446620L;

    /**
     * With an allocation size of 1, each new file takes its id straight from the file_file_id_seq
     * sequence, one value per insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "file_seq_gen")
    @SequenceGenerator(name = "file_seq_gen", sequenceName = "file_file_id_seq", allocationSize = 1)
    @Column(name = "file_id")
    private Integer id;

    @Column(name = "name")
    private String name;

    /**
     * JsonIgnore on the field also covers getContent, so a serialized File carries its id and name
     * but never the bytes.
     */
    @JsonIgnore
    @Column(name = "content")
    private byte[] content;

    public File() {
    }

    /**
     * Keeps the given array itself, not a copy; the id stays null until the entity is persisted.
     */
    public File(String name, byte[] content) {
        this.name = name;
        this.content = content;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    /**
     * The fragment starts with a comma so it reads on from the fields printed before it.
     */
    @Override
    protected String toStringHook() {
        return ", name=" + name;
    }
}
