package portal.domain.useraccount;

/**
 * The UI theme a user chose; SYSTEM follows the browser.
 */
public enum UserTheme {
    SYSTEM,
    /**
     * LIGHT and DARK apply regardless of the browser.
     */
    LIGHT,
    DARK
}
