/*
 * Raised when a SAML group mapping name is already taken. It carries the
 * DUPLICATED_SAML_GROUP_MAPPING code and the shared duplicate-entity message filled with "saml
 * group mapping" and the name.
 */
package portal.domain.saml;

import portal.core.config.Constants;
import portal.core.exception.DuplicatedEntityException;
import portal.core.exception.ErrorCode;

public class DuplicateSamlGroupMappingException extends DuplicatedEntityException {

    private static final long serialVersionUID = -2427065684075791723L;

    public DuplicateSamlGroupMappingException(String name) {
        super(ErrorCode.DUPLICATED_SAML_GROUP_MAPPING,
                String.format(Constants.ErrorMessages.DUPLICATED_ENTITY, "saml group mapping", name));
    }

}
