/*
 * Operations on applications and their keys, used by the REST controller and by agent
 * authentication. Keys are always addressed through their owning application id. The nested
 * exception reports a duplicate application name.
 */
package portal.domain.iast.application;

import java.util.List;

import portal.core.config.Constants;
import portal.core.exception.DuplicatedEntityException;
import portal.core.exception.ErrorCode;

public interface ApplicationService {

	Application get(int id);

	/**
	 *
	 * @param filter
	 * @return applications that match the filter
	 */
	List<Application> getByFilter(ApplicationFilter filter);

	/**
	 * Returns the id of the new application, which the controller sends back as the creation
	 * response.
	 */
	int create(NewApplication newApplication) throws DuplicateApplicationException;

	void update(int id, ApplicationUpdate applicationUpdates) throws DuplicateApplicationException;

	void delete(int id);

	ApplicationKey getKey(int applicationId, int keyId);

	List<ApplicationKey> getKeys(int applicationId);

	ApplicationKey createKey(int applicationId, String name);

	void updateKey(int applicationId, int keyId, boolean enabled);

	/**
	 * Regenerates the key for the provided applicationId and keyId and returns the
	 * new generated key
	 */
	String regenerateKey(int applicationId, int keyId);

	void deleteKey(int applicationId, int keyId);

	/**
	 * Used by ApplicationKeyAuthenticationProvider, which treats a NotFoundException from here as
	 * a bad id/key pair.
	 */
	ApplicationKey getKeyByValue(int applicationId, String keyValue);

	/**
	 * Carries DUPLICATED_APPLICATION and the shared duplicate-entity message filled with
	 * "application" and the clashing name.
	 */
	static class DuplicateApplicationException extends DuplicatedEntityException {
		private static final long serialVersionUID = -2427065684075791723L;

		public DuplicateApplicationException(String name) {
			super(ErrorCode.DUPLICATED_APPLICATION,
					String.format(Constants.ErrorMessages.DUPLICATED_ENTITY, "application", name));
		}
	}

}
