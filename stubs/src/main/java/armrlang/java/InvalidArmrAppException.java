/*
 * Stand-in for the ARMR rules language library's (armrlang, the product maker's own, not to be had)
 * check failure: a mod that parses but is not a valid ARMR app.
 */
package armrlang.java;

/**
 * A mod that reads well but breaks a rule of the language, e.g. a version out of bounds.
 */
public class InvalidArmrAppException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidArmrAppException(String message) {
        super(message);
    }
}
