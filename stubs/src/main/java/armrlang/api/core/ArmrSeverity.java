/*
 * Stand-in for the ARMR rules language library's (armrlang, the product maker's own, not to be had)
 * event severity, as far as the portal passes one to an event alert error email.
 */
package armrlang.api.core;

/**
 * How serious an event a rule reports is.
 */
public enum ArmrSeverity {
    LOW,
    MEDIUM,
    HIGH
}
