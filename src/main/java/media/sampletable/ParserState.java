/*
 * Holds a list of entries, a line count and an offset starting at zero, plus two static parsers
 * built once at class load, one around a ':' separator and one around a '*' separator.
 */
package media.sampletable;

import app.task.OverlayMessage;
import app.task.RuntimeStateHolder;
import app.text.CharSeparator;

import java.util.ArrayList;

public final class ParserState {
    public static final OverlayMessage colonParser;
    public static final OverlayMessage starParser;
    public final ArrayList entries = new ArrayList();
    public int lineCount;
    public int offset = 0;

    static {
        CharSeparator separator = new CharSeparator(':');
        colonParser = new OverlayMessage(new RuntimeStateHolder(26, separator));
        separator = new CharSeparator('*');
        starParser = new OverlayMessage(new RuntimeStateHolder(26, separator));
    }
}
