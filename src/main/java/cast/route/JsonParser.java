/*
 * Reads JSON objects from a string by moving a single cursor, position, that every method shares
 * and advances. readObject reads string keys and values that are nested objects, strings, integers
 * held as Long, null, true or false. Arrays and fractions are rejected, and so are duplicate keys.
 * readObject and readString skip leading whitespace themselves, while consume, consumeLiteral and
 * peek look only at the current character. Every syntax error is thrown as
 * IllegalArgumentException with a short message.
 */
package cast.route;

import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;

import java.util.LinkedHashMap;

public final class JsonParser {
    public final String json;
    public int position;

    /**
     * A zero position is replaced by 3; value has no effect on the parser's fields.
     */
    public JsonParser(int position, long value, String json) {
        this.position = position == 0 ? 3 : position;
        Math.max(0, value);
        this.json = json;
    }

    /**
     * Starts at position 0 and keeps json exactly as passed.
     */
    public JsonParser(String json) {
        super();
        this.json = json;
    }

    /**
     * A null text becomes the empty string, so readObject then fails with "expected '{'" instead
     * of a NullPointerException.
     */
    public JsonParser(int position, String text) {
        this.position = position;
        if (text == null) {
            text = "";
        }
        this.json = text;
    }

    /**
     * Null text becomes empty as above, and a zero index becomes 3.
     */
    public JsonParser(String text, int index) {
        this.json = text == null ? "" : text;
        this.position = index == 0 ? 3 : index;
    }

    public JsonParser(int position, String json, boolean flag) {
        super();
        this.position = position;
        this.json = json;
    }

    /**
     * Advances only on a match; at the end of input peek returns false, so nothing moves.
     */
    public boolean consume(char expected) {
        if (!this.peek(expected)) {
            return false;
        }
        ++this.position;
        return true;
    }

    /**
     * Matches a prefix only: on "nullx" it consumes "null", and the caller's later expect then
     * fails on 'x'. regionMatches returns false rather than throwing when the literal would run
     * past the end.
     */
    public boolean consumeLiteral(String literal) {
        if (!this.json.regionMatches(this.position, literal, 0, literal.length())) {
            return false;
        }
        this.position += literal.length();
        return true;
    }

    /**
     * The message names the missing character, for example "expected ':'".
     */
    public void expect(char expected) {
        this.skipWhitespace();
        if (this.consume(expected)) {
            return;
        }
        StringBuilder message = new StringBuilder();
        message.append("expected '");
        message.append(expected);
        message.append('\'');
        throw new IllegalArgumentException(message.toString());
    }

    /**
     * Starts reading at position 3 through the three-argument constructor.
     */
    public static JsonParser ofLong(long value, String json) {
        return new JsonParser(3, value, json);
    }

    /**
     * Callers need no bounds check, because a cursor at or past the end returns false.
     */
    public boolean peek(char expected) {
        return this.position < this.json.length() && this.json.charAt(this.position) == expected;
    }

    public LinkedHashMap readObject() {
        this.skipWhitespace();
        this.expect('{');
        LinkedHashMap map = new LinkedHashMap();
        // "{}" and "{ }" both return an empty map here.
        this.skipWhitespace();
        if (this.consume('}')) {
            return map;
        }
        // Each pass reads one key and value, then requires either '}' or ','. A trailing comma, as
        // in {"a":1,}, fails because readString then expects '"' and finds '}'.
        while (true) {
            String key = this.readString();
            this.skipWhitespace();
            this.expect(':');
            this.skipWhitespace();
            Object value;
            if (this.peek('{')) {
                value = this.readObject();
            } else if (this.peek('"')) {
                value = this.readString();
            } else {
                // '\0' stands in at the end of input, so a missing value falls through to
                // "unsupported JSON value".
                char next = this.position >= this.json.length() ? '\0' : this.json.charAt(this.position);
                // A number such as 1.5 reads as 1, and the '.' then fails in expect(',').
                if (this.peek('-') || (next >= '0' && next <= '9')) {
                    value = Long.valueOf(this.readLongLiteral());
                } else if (this.consumeLiteral("null")) {
                    value = null;
                } else if (this.consumeLiteral("true")) {
                    value = Boolean.TRUE;
                } else if (this.consumeLiteral("false")) {
                    value = Boolean.FALSE;
                } else {
                    throw new IllegalArgumentException("unsupported JSON value");
                }
            }
            // containsKey is needed because put returns null both for a new key and for an earlier
            // null value. With {"a":null,"a":1}, only containsKey catches the repeat.
            if (map.containsKey(key) || map.put(key, value) != null) {
                throw new IllegalArgumentException(ReceiverConstants.concatTwo("duplicate JSON field: ", key));
            }

            this.skipWhitespace();
            if (this.consume('}')) {
                return map;
            }

            // A missing comma between members throws "expected ','".
            this.expect(',');
        }
    }

    /**
     * start is taken before the optional '-' so that the sign is part of the parsed text. Leading
     * zeros pass, so "007" gives 7.
     */
    private long readLongLiteral() {
        int start = this.position;
        this.consume('-');
        int digitsStart = this.position;
        while (this.position < this.json.length()) {
            char digit = this.json.charAt(this.position);
            if (digit < '0' || digit > '9') {
                break;
            }

            ++this.position;
        }

        // Rejects a lone "-" that has no digits after it.
        if (digitsStart == this.position) {
            throw new IllegalArgumentException("invalid JSON integer");
        }
        try {
            return Long.parseLong(this.json.substring(start, this.position));
        }
        catch (NumberFormatException e) {
            // For example "9223372036854775808" is one past Long.MAX_VALUE and lands here.
            throw new IllegalArgumentException("JSON integer is outside long range", e);
        }
    }

    /**
     * The returned value excludes the quotes, and escapes are decoded into their characters.
     */
    public String readString() {
        this.skipWhitespace();
        this.expect('"');
        StringBuilder builder = new StringBuilder();
        while (true) {
            if (this.position >= this.json.length()) {
                throw new IllegalArgumentException("unterminated JSON string");
            }

            // The post-increment moves past the character before it is examined, so the closing
            // quote is consumed too.
            char current = this.json.charAt(this.position++);
            if (current == '"') {
                return builder.toString();
            }

            if (current == '\\') {
                if (this.position >= this.json.length()) {
                    throw new IllegalArgumentException("truncated JSON escape");
                }

                char escaped = this.json.charAt(this.position++);
                if (escaped == '\"') {
                    builder.append('\"');
                    continue;
                }

                if (escaped == '\\') {
                    builder.append('\\');
                    continue;
                }

                if (escaped == '/') {
                    builder.append('/');
                    continue;
                }

                if (escaped == 'b') {
                    builder.append('\b');
                    continue;
                }

                if (escaped == 'f') {
                    builder.append('\f');
                    continue;
                }

                if (escaped == 'n') {
                    builder.append('\n');
                    continue;
                }

                if (escaped == 'r') {
                    builder.append('\r');
                    continue;
                }

                if (escaped == 't') {
                    builder.append('\t');
                    continue;
                }

                if (escaped != 'u') {
                    throw new IllegalArgumentException("invalid JSON escape");
                }

                // All four hex digits must be present before any of them is read.
                if (this.position + 4 > this.json.length()) {
                    throw new IllegalArgumentException("truncated unicode escape");
                }

                int count = 0;
                int code = 0;
                while (count < 4) {
                    int digit = Character.digit(this.json.charAt(this.position++), 16);
                    if (digit < 0) {
                        throw new IllegalArgumentException("invalid unicode escape");
                    }

                    code = (code << 4) + digit;
                    ++count;
                }

                builder.append((char) code);
                continue;
            }
            else if (current < '\u0020') {
                throw new IllegalArgumentException("control character in JSON string");
            }

            builder.append(current);
        }
    }

    /**
     * Skips every character that Character.isWhitespace accepts, which is a wider set than the
     * four JSON whitespace characters.
     */
    public void skipWhitespace() {
        while (this.position < this.json.length()) {
            if (!Character.isWhitespace(this.json.charAt(this.position))) {
                break;
            }
            ++this.position;
        }
    }
}
