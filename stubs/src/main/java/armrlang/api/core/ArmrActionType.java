/*
 * Stand-in for the ARMR rules language library's (armrlang, the product maker's own, not to be had)
 * action types, as far as the rules wizard chooses one.
 */
package armrlang.api.core;

/**
 * What a rule does when it matches: only record the event, or also stop the request.
 */
public enum ArmrActionType {
    LOG,
    BLOCK
}
