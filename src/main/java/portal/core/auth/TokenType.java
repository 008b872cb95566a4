package portal.core.auth;

/**
 * What a signed token is for. It is written in the token's {@code emt} claim, so a token made for
 * one purpose is refused where another is expected.
 */
public enum TokenType {
    /**
     * Sent as {@code Authorization: Bearer} on API calls.
     */
    ACCESS,
    /**
     * Held in the refresh cookie; exchanged at the refresh endpoint for a new access token.
     */
    REFRESH,
    /**
     * Names the subscriber in the unsubscribe link of event alert emails.
     */
    EVENT_ALERT
}
