/*
 * Checks CefEvent.parse on good and bad CEF lines. Header fields split at unescaped pipes and have
 * their backslash escapes undone. Extension values run up to the next key. A refused line raises
 * CefFormatException with an offset and a description, and parseSafe returns null for the same
 * line.
 */
package portal.domain.iast.cef;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The CEF line rules the agent intake rests on, and the lines it refuses.
 */
class CefEventTest {

    /**
     * The line is 41 characters long. It has seven header fields and a closing pipe, so anything
     * added to it starts the extension part at offset 41.
     */
    private static final String HEADER = "CEF:0|Acme|Agent|1.0|100|SQL injection|9|";

    @Test
    void readsHeaderFieldsWithEscapes() throws Exception {
        // In the line itself, \| becomes a literal pipe and \\ becomes one backslash.
        CefEvent event = CefEvent.parse("CEF:0|Ac\\|me|Back\\\\slash|1.0|100|SQL injection|9|");

        assertThat(event).isEqualTo(new CefEvent("0", "Ac|me", "Back\\slash", "1.0", "100",
                "SQL injection", "9", Map.of()));
    }

    @Test
    void readsExtensionValuesUpToTheNextKey() throws Exception {
        CefEvent event = CefEvent.parse(HEADER
                + "src=10.0.0.1 msg=  one   two  act=a\\=b\\\\c\\nd end=last  ");

        assertThat(event.extensions()).isEqualTo(Map.of(
                "src", "10.0.0.1",
                "msg", "one two",
                "act", "a=b\\c\nd",
                "end", "last"));
    }

    /**
     * Offsets are indexes into the line, and the header ends at 41. The header missing its last
     * pipe fails at its end, 40. "msg" with no '=' fails at 44. In "msg=x =y" the bare '=' sits at
     * 47. A trailing backslash fails at the line's end, 47.
     */
    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "LEEF:1.0|Acme|Agent|1.0|100|;                         0;  The line is not a CEF event",
        "CEF:0|Acme|Agent|1.0|100|SQL injection|9;             40; Invalid End-Of-Message inside header field",
        "CEF:0|Acme|Ag\\nent|1.0|100|SQL injection|9|;         13; Invalid header escape character",
        "CEF:0|Acme|Agent|1.0|100|SQL injection|9|msg;         44; No value defined for the first extension",
        "CEF:0|Acme|Agent|1.0|100|SQL injection|9|msg=x =y;    47; Unescaped '=' character in extension value",
        "CEF:0|Acme|Agent|1.0|100|SQL injection|9|msg=x\\;     47; Invalid escape and end-of-line"
    })
    void refusesMalformedLines(String line, int offset, String description) {
        assertThatThrownBy(() -> CefEvent.parse(line))
                .isInstanceOfSatisfying(CefFormatException.class, e -> {
                    assertThat(e.offset()).isEqualTo(offset);
                    assertThat(e.description()).isEqualTo(description);
                });
        assertThat(CefEvent.parseSafe(line)).isNull();
    }
}
