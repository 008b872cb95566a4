/*
 * Holds one parsed CEF event: the seven header fields as strings plus the extension key-value
 * pairs. parse throws CefFormatException on bad input, while parseSafe prints the error and
 * returns null.
 */
package portal.domain.iast.cef;

import java.util.Map;

public record CefEvent(
        String cefVersion,
        String deviceVendor,
        String deviceProduct,
        String deviceVersion,
        String eventTypeId,
        String name,
        String severity,
        Map<String, String> extensions
) {
    public static CefEvent parse(String line) throws CefFormatException {
        return CefLineParser.parse(line);
    }

    public static CefEvent parseSafe(String line) {
        return CefLineParser.parseSafe(line);
    }
}
