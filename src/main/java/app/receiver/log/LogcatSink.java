/*
 * Sends every event to Android logcat under one tag, choosing the priority from its severity. It
 * keeps no state, so the buffering and lifecycle methods do nothing.
 */
package app.receiver.log;

import android.util.Log;

import app.cast.CastChannel;
import app.cast.SafeLogEvent;

/** Writes log events to logcat. */
public final class LogcatSink implements CastChannel {

    private static final String TAG = "CastReceiver";

    @Override
    public void setListener(SafeLogEvent event) {
        String message = event.describe();
        // The payload is appended only when it is non-empty.
        if (!event.payload.isEmpty()) {
            message = message + " throwable=" + event.payload;
        }
        switch (event.severity) {
            case 4: // error
                Log.e(TAG, message);
                break;
            case 3: // warning
                Log.w(TAG, message);
                break;
            case 1: // debug
                Log.d(TAG, message);
                break;
            // Severity 2, and any unlisted value, is logged at info priority.
            default:
                Log.i(TAG, message);
                break;
        }
    }

    @Override
    public boolean isSupported(int level) {
        // No filtering happens here, so every severity is sent to logcat.
        return true;
    }

    @Override
    public long getPosition() {
        return 0L;
    }

    @Override
    public void close() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void flush() {
    }
}
