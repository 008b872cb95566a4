/*
 * Holds an error code and an optional message. NON_NULL inclusion drops a null message, such as
 * the one the one-argument constructor leaves, from the JSON instead of writing null.
 */
package portal.core.exception;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * An error answer: its code and, where there is one, a message.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorResponseBody {

    private final ErrorCode errorCode;
    private final String message;

    public ErrorResponseBody(ErrorCode errorCode) {
        this(errorCode, null);
    }

    public ErrorResponseBody(ErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
