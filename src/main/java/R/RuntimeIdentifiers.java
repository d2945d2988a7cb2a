package R;

import java.util.regex.Pattern;

/**
 * Loading this class compiles the pattern, so a regex error would fail initialization.
 */
public final class RuntimeIdentifiers {
    static {
        // Compiled at class initialization; the result is not kept.
        Pattern.compile("[a-z][A-Za-z0-9._-]{0,31}");
    }
}
