/*
 * Stand-in for the ARMR rules language library's (armrlang, the product maker's own, not to be had)
 * syntax error, thrown by ArmrParser with the line at fault.
 */
package armrlang.java;

/**
 * A text that does not follow the form ArmrParser documents; the message starts with the line
 * at fault (counted from 1).
 */
public class InvalidArmrSyntaxError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidArmrSyntaxError(int line, String message) {
        super("Line " + line + ": " + message);
    }
}
