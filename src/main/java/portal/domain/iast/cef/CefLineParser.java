package portal.domain.iast.cef;

import java.util.HashMap;
import java.util.Map;

final class CefLineParser {

    private final String line;
    /**
     * Starts after the "CEF:" prefix checked in parse.
     */
    private int position = 4;

    // Current word buffer; between values it holds the next extension key, null if there is none
    private StringBuilder nextWord;

    // Whether a space is pending before the next word in parseExtensionValue
    private boolean hasUnwrittenSpace;

    private CefLineParser(String line) {
        this.line = line;
    }

    static CefEvent parseSafe(String line) {
        try {
            return parse(line);
        } catch (CefFormatException e) {
            // The failure is printed and swallowed; callers only see null.
            e.printStackTrace();
            return null;
        }
    }

    static CefEvent parse(String line) throws CefFormatException {
        if (!line.startsWith("CEF:")) {
            throw new CefFormatException(line, 0, "The line is not a CEF event");
        }

        CefLineParser parser = new CefLineParser(line);

        // Seven header fields in fixed order; each must end with '|', so a line with fewer
        // separators throws.
        String cefVersion = parser.readHeaderField();
        String deviceVendor = parser.readHeaderField();
        String deviceProduct = parser.readHeaderField();
        String deviceVersion = parser.readHeaderField();
        String eventId = parser.readHeaderField();
        String name = parser.readHeaderField();
        String severity = parser.readHeaderField();

        Map<String, String> extensions = new HashMap<>();
        // Must run after the last header read, since it relies on position sitting just past the
        // seventh '|'.
        parser.setUpFirstKey();
        while (parser.hasNextExtension()) {
            // A repeated key overwrites the earlier value.
            extensions.put(parser.getExtensionKey(), parser.parseExtensionValue());
        }

        return new CefEvent(cefVersion, deviceVendor, deviceProduct, deviceVersion,
                eventId, name, severity, extensions);
    }

    private String readHeaderField() throws CefFormatException {
        var res = new StringBuilder();
        int ptr = position;

        while (ptr < line.length()) {
            char next = line.charAt(ptr);
            switch (next) {
                case '|':
                    // Header field read
                    position = ptr + 1;
                    return res.toString();
                // In headers an escape keeps the next character literally, so "\|" yields '|' and
                // "\\" yields '\'; escaped r or n are rejected.
                case '\\':
                    ptr++;
                    if (ptr == line.length()) {
                        throw new CefFormatException(this.line, this.line.length(), "Invalid End-Of-Message inside header field");
                    }
                    next = line.charAt(ptr);

                    if (next == 'r' || next == 'n') {
                        throw new CefFormatException(this.line, ptr - 1, "Invalid header escape character");
                    }
            }
            res.append(next);
            ptr++;
        }

        throw new CefFormatException(this.line, this.line.length(), "Invalid End-Of-Message inside header field");
    }

    private void setUpFirstKey() throws CefFormatException {
        // A line ending right after the last '|' has no extensions and the map stays empty.
        if (position == line.length()) {
            // No extensions
            return;
        }

        // Positioned after the last header separator; the name of the first extension
        // should follow at position
        nextWord = new StringBuilder();
        while (position < line.length()) {
            char next = line.charAt(position);
            // Key characters are taken as they are, with no escape handling and no trimming, so a
            // leading space becomes part of the first key.
            if (next == '=') {
                // First extension read, position is set over the equal sign
                return;
            }
            nextWord.append(next);
            position++;
        }

        // There is a key, but no value ; bad CEF message
        throw new CefFormatException(this.line, this.line.length(), "No value defined for the first extension");
    }

    private boolean hasNextExtension() {
        return nextWord != null;
    }

    private String getExtensionKey() {
        // In setUpFirstKey/parseExtensionValue, we ensure that we are only calling this
        // method if there is a next extension
        // So we can just read nextWord and convert it to string
        return this.nextWord.toString();
    }

    private String parseExtensionValue() throws CefFormatException {
        // Move over the equal sign
        position++;
        // Spaces seen before the first word are dropped because a space is only left pending once
        // the value holds something, and none is pending at the start.
        hasUnwrittenSpace = false;

        // Cleared so the loop stops unless a trailing word turns out to be the next key.
        nextWord = null;
        var result = new StringBuilder();

        while (position < line.length()) {
            char next = line.charAt(position);

            if (next == '\\') {
                flushBuffer(result);

                // Jump over the antislash
                position++;
                if (position == line.length()) {
                    throw new CefFormatException(this.line, this.line.length(), "Invalid escape and end-of-line");
                }

                // nextWord is null after the flush, so the escaped character
                // goes straight to the result
                char esc = line.charAt(position);
                // Escaped r and n become CR and LF; any other escaped character, such as '=' or
                // '\', is kept literally.
                if (esc == 'r') {
                    result.append('\r');
                } else if (esc == 'n') {
                    result.append('\n');
                } else {
                    result.append(esc);
                }
                position++;
            } else if (next == ' ') {
                // Whitespace; flush the current word buffer to the result
                if (nextWord != null) {
                    flushBuffer(result);
                }
                // Runs of spaces collapse to one, written only when another word or escape
                // follows, so trailing spaces are dropped; none is pending before the first word.
                hasUnwrittenSpace = result.length() > 0;
                position++;
            } else if (next == '=') {
                // A bare '=' just after a space cannot start a key, so it is an error.
                throw new CefFormatException(this.line, position, "Unescaped '=' character in extension value");
            } else {
                if (nextWord == null) {
                    // We were not processing a word, so we start a new word
                    nextWord = new StringBuilder();
                }

                nextWord.append(next);
                position++;

                // Keep appending chars to nextWord until the word ends
                while (true) {
                    if (position == line.length()) {
                        // End of the line
                        flushBuffer(result);
                        return result.toString();
                    }

                    char maybeWordChar = line.charAt(position);
                    // The word is left in nextWord without flushing, so it becomes the next key;
                    // the space before it is left pending and is discarded. Example: "a=x y b=z"
                    // gives a="x y" and b="z".
                    if (maybeWordChar == '=') {
                        // End of value, start of the next extension
                        // This word is the key of the next extension
                        return result.toString();
                    }

                    if (maybeWordChar == '\\' || maybeWordChar == ' ') {
                        // End of word, exit the loop
                        break;
                    }

                    nextWord.append(maybeWordChar);
                    position++;
                }
            }
        }

        // Reached when the value ends in a space or an escape; nextWord is then null and the loop
        // in parse ends. A pending trailing space is not written.
        return result.toString();
    }

    private void flushBuffer(StringBuilder buffer) {
        if (hasUnwrittenSpace) {
            buffer.append(' ');
            hasUnwrittenSpace = false;
        }
        if (nextWord != null) {
            buffer.append(nextWord);
            nextWord = null;
        }
    }
}
