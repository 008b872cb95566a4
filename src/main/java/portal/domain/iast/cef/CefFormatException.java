/*
 * Checked exception for a malformed CEF line, keeping the line, the character offset where parsing
 * failed and a description.
 */
package portal.domain.iast.cef;

public final class CefFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String cefLine;
    private final int offset;
    private final String description;

    public CefFormatException(String cefLine, int offset, String description) {
        // For example, a line without the "CEF:" prefix gives "Invalid CEF event at 0: The line is
        // not a CEF event (in event …)".
        super("Invalid CEF event at " + offset + ": " + description + " (in event " + cefLine + ")");

        this.cefLine = cefLine;
        this.offset = offset;
        this.description = description;
    }

    public String cefLine() {
        return cefLine;
    }

    public int offset() {
        return offset;
    }

    public String description() {
        return description;
    }
}
