/*
 * Carries one validation failure as an error code with an optional expected value and message, and
 * builds one from a Spring FieldError.
 */
package portal.core.exception;

import org.springframework.validation.FieldError;

public class ValidationError {
    private ErrorCode errorCode;
    /**
     * Left null by the constructors that omit it; fromFieldError stores the field name here.
     */
    private Object expectedValue;
    private String message;

    public ValidationError(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ValidationError(ErrorCode errorCode, Object expectedValue) {
        this.errorCode = errorCode;
        this.expectedValue = expectedValue;
    }

    public ValidationError(ErrorCode errorCode, Object expectedValue, String message) {
        this.errorCode = errorCode;
        this.expectedValue = expectedValue;
        this.message = message;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object getExpectedValue() {
        return expectedValue;
    }

    public String getMessage() {
        return message;
    }

    static ValidationError fromFieldError(FieldError fieldError) {
        // Only the NotBlank and NotNull constraint codes count as missing fields; any other code,
        // such as Size or Email, is reported as a format problem.
        ErrorCode errorCode = switch (fieldError.getCode()) {
            case "NotBlank", "NotNull" -> ErrorCode.MANDATORY_FIELD;
            default -> ErrorCode.FIELD_FORMAT;
        };
        return new ValidationError(errorCode, fieldError.getField(), fieldError.getDefaultMessage());
    }
}
