package portal.core.exception;

/**
 * More records than allowed; answered with 403 and the validation error.
 */
public class TooManyRecordsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ValidationError validationError;

    public TooManyRecordsException(ValidationError validationError) {
        // The validation error's message becomes the exception text; a null error throws here.
        super(validationError.getMessage());
        this.validationError = validationError;
    }

    public ValidationError getValidationError() {
        return validationError;
    }
}
