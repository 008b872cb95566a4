package portal.core.exception;

/**
 * The answer to an ARMR text that could not be parsed or checked.
 */
public class ArmrParsingError extends ErrorResponseBody {

    /**
     * Adds nothing to the body; the type alone marks a parsing failure.
     */
    public ArmrParsingError(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
