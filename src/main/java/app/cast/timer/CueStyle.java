/*
 * Holds one cue's id, window, text, timing, on-screen placement and visibility settings as final
 * fields, and provides static helpers that read single fields from flat JSON text. All helpers go
 * through findFieldValueStart to locate a value. parseQuotedField decodes a string value, while
 * parseRawField returns any other value as raw text. Each helper reports a missing or malformed
 * field as an empty string instead of throwing.
 */
package app.cast.timer;

public final class CueStyle {
    public final String cueId;
    public final long windowStartUs;
    public final long windowEndUs;
    public final String text;
    public final long startTimeUs;
    public final long endTimeUs;
    public final long durationUs;
    public final String visibilityMode;
    public final float lineFraction;
    public final float positionFraction;
    public final boolean hideable;
    public final String hiddenState;
    public final String styleName;

    public CueStyle(String cueId, long windowStartUs, long windowEndUs, String text,
            long startTimeUs, long endTimeUs, long durationUs, String visibilityMode,
            float lineFraction, float positionFraction, boolean hideable, String hiddenState,
            String styleName) {
        this.cueId = cueId;
        this.windowStartUs = windowStartUs;
        this.windowEndUs = windowEndUs;
        this.text = text;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
        this.durationUs = durationUs;
        this.visibilityMode = visibilityMode;
        this.lineFraction = lineFraction;
        this.positionFraction = positionFraction;
        this.hideable = hideable;
        this.hiddenState = hiddenState;
        this.styleName = styleName;
    }

    /**
     * Any one condition is enough: the cue is not hideable, the visibility mode is HIDE or LEAVE,
     * or the hidden state is HIDDEN. A null mode or state just fails its equals test, because the
     * literal is the receiver.
     */
    public boolean isHiddenCursor() {
        return !hideable || "HIDE".equals(visibilityMode)
                || "LEAVE".equals(visibilityMode) || "HIDDEN".equals(hiddenState);
    }

    /**
     * Accepts only finite values from 0 to 1 inclusive, so 0 and 1 pass while NaN, infinities and
     * 1.01 fail.
     */
    public static boolean isValidFraction(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value) && value >= 0 && value <= 1;
    }

    public static String parseQuotedField(String json, String fieldName) {
        return parseQuotedField(256, json, fieldName);
    }

    /** As above, with maxLength decoded chars at the most. */
    public static String parseQuotedField(int maxLength, String json, String fieldName) {
        int valueStart = findFieldValueStart(json, fieldName);
        // A missing key, a value at the very end of the text, and a value that does not open with
        // a quote all give an empty string, the same result as an empty quoted value.
        if (valueStart < 0 || valueStart >= json.length() || json.charAt(valueStart) != '"') {
            return "";
        }
        StringBuilder value = new StringBuilder();
        boolean escaping = false;
        for (int i = valueStart + 1; i < json.length(); i++) {
            char ch = json.charAt(i);
            if (escaping) {
                if (ch == '"' || ch == '\\' || ch == '/') {
                    value.append(ch);
                } else if (ch == 'n') {
                    value.append('\n');
                } else if (ch == 'r') {
                    value.append('\r');
                } else if (ch == 't') {
                    value.append('\t');
                } else {
                    return "";
                }
                escaping = false;
            } else if (ch == '\\') {
                escaping = true;
            } else if (ch == '"') {
                return value.toString();
            } else {
                value.append(ch);
            }
            // The cap is checked after each appended character, so with maxLength 3 the value
            // "abcd" is rejected as its fourth character is added.
            if (value.length() > maxLength) {
                return "";
            }
        }
        // Reached when no closing quote is found, so an unterminated string also yields empty.
        return "";
    }

    /**
     * Returns the trimmed text from the value start up to the next comma or closing brace. For
     * "n": 42 } the result is 42, while a value that holds a comma or brace is cut at that
     * character.
     */
    public static String parseRawField(String json, String fieldName) {
        int valueStart = findFieldValueStart(json, fieldName);
        if (valueStart < 0) {
            return "";
        }
        int valueEnd = valueStart;
        while (valueEnd < json.length()) {
            char ch = json.charAt(valueEnd);
            if (ch == ',' || ch == '}') {
                break;
            }
            valueEnd++;
        }
        return json.substring(valueStart, valueEnd).trim();
    }

    /**
     * Matches the first place the quoted name appears anywhere in the text, then skips whitespace
     * after the next colon. The result can equal json.length(), so callers must check it against
     * the bounds.
     */
    public static int findFieldValueStart(String json, String fieldName) {
        String key = "\"" + fieldName + "\"";
        int nameIndex = json.indexOf(key);
        if (nameIndex < 0) {
            return -1;
        }
        int colonIndex = json.indexOf(':', nameIndex + key.length());
        if (colonIndex < 0) {
            return -1;
        }
        int valueStart = colonIndex + 1;
        while (valueStart < json.length() && Character.isWhitespace(json.charAt(valueStart))) {
            valueStart++;
        }
        return valueStart;
    }

}
