/*
 * Persisted access key belonging to one application. Its value is a random UUID string created on
 * construction or on regeneration. The key is usable only while enabled. Deleting a key sets a
 * flag and also disables the key, so one enabled check is enough to reject deleted keys as well.
 * Outside callers see only a masked form of the value.
 */
package portal.domain.iast.application;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.time.ZonedDateTime;
import java.util.UUID;

import portal.domain.BaseEntity;
import portal.domain.iast.IdName;

@Entity
@Table(name = "iast_application_key")
public class ApplicationKey extends BaseEntity<Integer> {

	private static final long serialVersionUID = -1801093542910915554L;
	private static final String MASK = "****";

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "iast_application_key_seq_gen")
	@SequenceGenerator(name = "iast_application_key_seq_gen", sequenceName = "iast_application_key_key_id_seq", allocationSize = 1)
	@Column(name = "key_id")
	private Integer id;

	@NotNull
	@ManyToOne
	@JoinColumn(name = "application_id")
	private Application application;

	private String name;

	@Column(name = "key_value")
	private String key;

	private boolean enabled;

	private boolean deleted;

	@NotNull
	@Column(name = "creation_date")
	private ZonedDateTime creationDate;

	public static enum Status {
		ACTIVE, REVOKED
	}

	protected ApplicationKey() {
	}

	/**
	 * enabled is set to true before generateKey runs, because generateKey throws for a disabled
	 * key.
	 */
	public ApplicationKey(Application application, String name) {
		this.application = application;
		this.name = name;
		this.enabled = true;
		this.deleted = false;
		this.creationDate = ZonedDateTime.now();
		generateKey();
	}

	public ApplicationKey(
			Integer id,
			Application application,
			String name,
			String key,
			boolean enabled,
			boolean deleted,
			ZonedDateTime creationDate) {
		super();
		this.application = application;
		this.id = id;
		this.name = name;
		this.key = key;
		this.enabled = enabled;
		this.deleted = deleted;
		this.creationDate = creationDate;
	}

	@Override
	public Integer getId() {
		return this.id;
	}

	public Application getApplication() {
		return application;
	}

	public String getName() {
		return this.name;
	}

	public String getKey() {
		return key;
	}

	/**
	 * A generated value is a 36-character UUID string, so substring(32) keeps its last four
	 * characters: "****" plus those four.
	 */
	public String getMaskedKey() {
		return MASK + key.substring(32);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isDeleted() {
		return this.deleted;
	}

	public IdName getIdName() {
		return new IdName(this.id, this.name);
	}

	public ZonedDateTime getCreationDate() {
		return creationDate;
	}

	/**
	 * Only an enabled key can get a new value; each call replaces the old value with a fresh
	 * random UUID.
	 */
	public void generateKey() {
		if (!isEnabled())
			throw new IllegalArgumentException("Cannot regenerate a disabled key");
		this.key = UUID.randomUUID().toString();
	}

	/**
	 * Throws on a second call; disabling the key here means an enabled check also turns away
	 * deleted keys.
	 */
	public void delete() {
		if (this.deleted)
			throw new IllegalStateException("Already deleted");
		this.deleted = true;
		enable(false);
	}

	public void enable(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String toStringHook() {
		return ", name=" + this.name;
	}
}
