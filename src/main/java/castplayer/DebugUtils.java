package castplayer;

import android.util.Log;

/** State checks and debug logging. */
public final class DebugUtils {

    private DebugUtils() {
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
