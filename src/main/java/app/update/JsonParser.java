/*
 * Parses JSON text by recursive descent over a String source, with pos as the single cursor that
 * every read method advances. readValue dispatches on the first non-whitespace character and
 * recurses for object members and array elements, building LinkedHashMap, ArrayList, String,
 * Boolean, Integer, Long, Double or null. Each failure throws an IllegalArgumentException from
 * syntaxError carrying the cursor index. The CastOptions constructor instead fills source with a
 * BufferPool of channel holders.
 */
package app.update;

import app.buffer.BufferPool;
import app.options.CastOptions;
import app.cast.CastChannel;
import app.cast.ChannelHolder;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class JsonParser {
    public final Object source;
    /**
     * When true, a repeated object key is rejected; when false, the later value replaces the
     * earlier one.
     */
    public final boolean lenient;
    /**
     * Index of the next unread character; after readValue it points just past the value consumed.
     */
    public int pos;

    public JsonParser(int pos, String source, boolean lenient) {
        this.lenient = lenient;
        this.source = source;
        this.pos = pos;
    }

    public JsonParser(CastOptions o) {
        pos = o.level;
        ArrayList<ChannelHolder> holders = new ArrayList<>();
        // Null channels are skipped, and so is any channel whose reset throws a RuntimeException,
        // so only channels that reset without error get a holder.
        for (CastChannel channel : (List<CastChannel>) o.channels) {
            if (channel == null) continue;
            try {
                channel.reset();
            } catch (RuntimeException ignored) {
                continue;
            }
            holders.add(new ChannelHolder(channel));
        }
        // lenient records whether at least one channel got a holder.
        this.lenient = !holders.isEmpty();
        // The second argument is an eighth of the capacity capped at 32: capacity 100 gives 12,
        // capacity 400 gives 32.
        this.source = new BufferPool(o.capacity, Math.min(32, o.capacity / 8), holders);
    }
    public JsonParser(String input, boolean lenient) {
        // A null input parses as empty text, so readValue then fails with "Unexpected end of
        // JSON." at index 0.
        this.source = input == null ? "" : input;
        this.lenient = lenient;
    }
    /**
     * Returns after exactly one value, so text after it stays unread; callers that need the whole
     * input consumed must check pos themselves.
     */
    public Serializable readValue() {
        skipWhitespace();
        if (pos >= ((String) source).length()) {
            throw syntaxError("Unexpected end of JSON.");
        }
        char c = ((String) source).charAt(pos);
        if (c == '{') {
            expectChar('{');
            LinkedHashMap result = new LinkedHashMap();
            skipWhitespace();
            // An empty object is accepted only right after the brace; a trailing comma as in
            // {"a":1,} fails in readString, which expects a quote.
            if (peekChar('}')) {
                pos++;
                return result;
            }
            while (true) {
                skipWhitespace();
                String key = readString();
                skipWhitespace();
                expectChar(':');
                // The duplicate check runs after the colon and before the value is parsed, so the
                // error index points just past the colon.
                if (lenient && result.containsKey(key)) {
                    throw syntaxError("Duplicate key.");
                }
                Object value = readValue();
                // LinkedHashMap keeps first-insertion order, so a replaced key keeps its original
                // place.
                result.put(key, value);
                skipWhitespace();
                if (peekChar('}')) {
                    pos++;
                    return result;
                }
                expectChar(',');
            }
        }
        if (c == '[') {
            expectChar('[');
            ArrayList<Object> result = new ArrayList<>();
            skipWhitespace();
            if (peekChar(']')) {
                pos++;
                return result;
            }
            // A trailing comma as in [1,] reaches readValue at ']' and fails with "Unexpected
            // value."
            while (true) {
                Object value = readValue();
                result.add(value);
                skipWhitespace();
                if (peekChar(']')) {
                    pos++;
                    return result;
                }
                expectChar(',');
            }
        }
        if (c == '"') {
            return readString();
        }
        if (c == 't') {
            expectLiteral("true");
            return Boolean.TRUE;
        }
        if (c == 'f') {
            expectLiteral("false");
            return Boolean.FALSE;
        }
        if (c == 'n') {
            expectLiteral("null");
            return null;
        }
        // Leading zeros pass: 007 scans as one digit run and parses as 7.
        if (c == '-' || c >= '0' && c <= '9') {
            int start = pos;
            // Scan sign, integer part, fraction and exponent.
            boolean fractional = false;
            boolean exponent = false;
            // A lone minus sign, or a dot or exponent with no digits after it, fails in skipDigits
            // with "Expected digit."
            if (peekChar('-')) {
                pos++;
            }
            skipDigits();
            if (peekChar('.')) {
                pos++;
                fractional = true;
                skipDigits();
            }
            if (peekChar('e') || peekChar('E')) {
                pos++;
                exponent = true;
                if (peekChar('+') || peekChar('-')) {
                    pos++;
                }
                skipDigits();
            }
            String text = ((String) source).substring(start, pos);
            try {
                // Any fraction or exponent gives a Double: 1e2 yields 100.0, and 2.0 stays a
                // Double though it is whole.
                if (fractional || exponent) {
                    return Double.valueOf(text);
                }
                // Integers in int range become Integer and larger ones Long: 42 gives Integer,
                // 3000000000 gives Long, and a value beyond long range throws
                // NumberFormatException, reported as "Invalid number."
                long value = Long.parseLong(text);
                if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                    return Integer.valueOf((int) value);
                }
                return Long.valueOf(value);
            } catch (NumberFormatException ex) {
                throw syntaxError("Invalid number.");
            }
        }
        throw syntaxError("Unexpected value.");
    }
    /**
     * expectChar skips whitespace before the opening quote; every character other than backslash
     * and quote is copied as it is.
     */
    public String readString() {
        expectChar('"');
        StringBuilder sb = new StringBuilder();
        while (pos < ((String) source).length()) {
            char ch = ((String) source).charAt(pos++);
            if (ch == '"') {
                return sb.toString();
            }
            if (ch == '\\') {
                if (pos >= ((String) source).length()) {
                    throw syntaxError("Unterminated escape.");
                }
                ch = ((String) source).charAt(pos++);
                if (ch == '"' || ch == '\\' || ch == '/') {
                    sb.append(ch);
                } else if (ch == 'b') {
                    sb.append('\b');
                } else if (ch == 'f') {
                    sb.append('\f');
                } else if (ch == 'n') {
                    sb.append('\n');
                } else if (ch == 'r') {
                    sb.append('\r');
                } else if (ch == 't') {
                    sb.append('\t');
                } else if (ch == 'u') {
                    if (pos + 4 > ((String) source).length()) {
                        throw syntaxError("Invalid unicode escape.");
                    }
                    int code = 0;
                    for (int i = 0; i < 4; i++) {
                        int digit = Character.digit(((String) source).charAt(pos++), 16);
                        if (digit < 0) {
                            throw syntaxError("Invalid unicode escape.");
                        }
                        code = (code << 4) + digit;
                    }
                    sb.append((char) code);
                } else {
                    throw syntaxError("Unsupported escape.");
                }
            } else {
                sb.append(ch);
            }
        }
        throw syntaxError("Unterminated string.");
    }
    /**
     * Matches the literal in place without looking at what follows, so truex consumes true and
     * leaves x at pos.
     */
    public void expectLiteral(String literal) {
        if (!((String) source).startsWith(literal, pos)) {
            throw syntaxError("Invalid literal.");
        }
        pos += literal.length();
    }
    public void expectChar(char expected) {
        // Skips whitespace first, so callers need not.
        skipWhitespace();
        if (!peekChar(expected)) {
            throw syntaxError("Expected '" + expected + "'.");
        }
        pos++;
    }
    /**
     * Only space, newline, carriage return and tab count as whitespace.
     */
    public void skipWhitespace() {
        while (pos < ((String) source).length()) {
            char c = ((String) source).charAt(pos);
            if (c != ' ' && c != '\n' && c != '\r' && c != '\t') {
                return;
            }
            pos++;
        }
    }
    public void skipDigits() {
        int start = pos;
        while (pos < ((String) source).length()) {
            char c = ((String) source).charAt(pos);
            if (c < '0' || c > '9') break;
            pos++;
        }
        // At least one digit is required; this is what rejects inputs such as 1. and a bare minus.
        if (start == pos) {
            throw syntaxError("Expected digit.");
        }
    }
    /**
     * Returns false at end of input instead of throwing, so callers can probe past the end without
     * their own bounds checks.
     */
    public boolean peekChar(char expected) {
        return pos < ((String) source).length() && ((String) source).charAt(pos) == expected;
    }
    /**
     * Builds but does not throw the exception; callers throw it, and the message records pos at
     * that moment, e.g. "Invalid literal. index=5".
     */
    public IllegalArgumentException syntaxError(String detail) {
        return new IllegalArgumentException(detail + " index=" + pos);
    }
}
