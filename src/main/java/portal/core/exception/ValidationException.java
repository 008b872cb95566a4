/*
 * Unchecked exception that keeps the collection of validation errors it is given and builds its
 * message from their messages.
 */
package portal.core.exception;

import java.util.Collection;

/**
 * A request failed validation; answered with 400 and the list of errors.
 */
public class ValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Collection<ValidationError> validationErrors;

    public ValidationException(Collection<ValidationError> validationErrors) {
        // The message is the list's string form; two errors give "[first, second]".
        super(String.valueOf(validationErrors.stream().map(ValidationError::getMessage).toList()));
        this.validationErrors = validationErrors;
    }

    public Collection<ValidationError> getValidationErrors() {
        return validationErrors;
    }
}
