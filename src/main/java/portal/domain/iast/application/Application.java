/*
 * Persisted application that owns its access keys and is soft-deleted through a flag. Keys cascade
 * with the application and load eagerly. The public key accessors hide soft-deleted keys, while
 * getKeysIncludingDeleted returns the live stored set. New keys enter only through createKey, so
 * the cascade saves them together with the application.
 */
package portal.domain.iast.application;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import portal.domain.BaseEntity;
import portal.domain.iast.IdName;

@Entity(name = "iast_application")
@Table(name = "iast_application")
public class Application extends BaseEntity<Integer> {

	private static final long serialVersionUID = 313501203441230958L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "iast_application_seq_gen")
	@SequenceGenerator(name = "iast_application_seq_gen", sequenceName = "iast_application_application_id_seq", allocationSize = 1)
	@Column(name = "application_id")
	private Integer id;

	@NotNull
	@Size(max = 128)
	private String name;

	private String description;

	private boolean deleted;

	@NotNull
	@Column(name = "creation_date")
	private ZonedDateTime creationDate;

	/**
	 * Also holds deleted keys, because key deletion only sets a flag on them; the ALL cascade
	 * saves keys added here whenever the application is saved.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "application_id")
	private Set<ApplicationKey> keys;

	public Application() {
	}

	/**
	 * The id stays null until persistence takes it from the sequence; the key set starts empty and
	 * mutable so createKey can add to it.
	 */
	public Application(NewApplication newApplication) {
		this.name = newApplication.name();
		this.description = newApplication.description();
		this.deleted = false;
		this.creationDate = ZonedDateTime.now();
		this.keys = new HashSet<>();
	}

	public Application(
			Integer id,
			String name,
			String description,
			boolean deleted,
			ZonedDateTime creationDate,
			Set<ApplicationKey> keys) {
		super();
		this.id = id;
		this.name = name;
		this.description = description;
		this.deleted = deleted;
		this.creationDate = creationDate;
		// A null key set becomes an empty set, so getKeys and createKey never meet null.
		this.keys = keys == null ? new HashSet<>() : keys;
	}

	@Override
	public Integer getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public String getDescription() {
		return this.description;
	}

	public boolean isDeleted() {
		return this.deleted;
	}

	public IdName getIdName() {
		return new IdName(this.id, this.name);
	}

	public ZonedDateTime getCreationDate() {
		return this.creationDate;
	}

	/**
	 * Collects a new set of the non-deleted keys, so changing the result leaves the entity's own
	 * set untouched.
	 */
	public Set<ApplicationKey> getKeys() {
		return this.keys.stream()
				.filter(Predicate.not(ApplicationKey::isDeleted))
				.collect(Collectors.toSet());
	}

	public Optional<ApplicationKey> getKey(int keyId) {
		return this.getKeys()
				.stream()
				.filter(key -> key.getId() == keyId)
				.findFirst();
	}

	/**
	 * Matches the full key value exactly and only among non-deleted keys.
	 */
	public Optional<ApplicationKey> getKeyByKey(String keyValue) {
		return this.getKeys()
				.stream()
				.filter(key -> key.getKey().equals(keyValue))
				.findFirst();
	}

	public Set<ApplicationKey> getKeysIncludingDeleted() {
		return keys;
	}

	public ApplicationKey createKey(String name) {
		ApplicationKey applicationKey = new ApplicationKey(this, name);
		this.keys.add(applicationKey);
		return applicationKey;
	}

	public int getKeyCount() {
		return this.getKeys().size();
	}

	/**
	 * Only the fields the update reports as present are overwritten; the others keep their stored
	 * values.
	 */
	public void applyUpdates(ApplicationUpdate applicationUpdates) {
		if (applicationUpdates.hasName()) {
			this.name = applicationUpdates.name();
		}
		if (applicationUpdates.hasDescription()) {
			this.description = applicationUpdates.description();
		}
	}

	public void delete() {
		if (this.deleted)
			throw new IllegalStateException("Already deleted");
		this.deleted = true;
		// getKeys() already skips deleted keys, so ApplicationKey.delete, which throws on a second
		// call, runs exactly once for each live key.
		this.getKeys().forEach(ApplicationKey::delete);
	}

	@Override
	public String toStringHook() {
		return ", name=" + this.name;
	}
}
