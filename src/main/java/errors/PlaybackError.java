package errors;

import app.capability.ErrorCategory;

/**
 * A playback failure as the players report it to the session: its category, a stable code, the
 * message shown or logged, the cause, and the severity (1 fatal, 2 recoverable, 3 video output
 * lost, which the session may retry on a new surface).
 */
public final class PlaybackError {
    public final ErrorCategory category;
    public final String code;
    public final String message;
    public final Throwable cause;
    public final int severity;

    public PlaybackError(ErrorCategory category, String code, String message, Throwable cause, int severity) {
        this.category = category;
        this.code = code == null ? "" : code;
        this.message = message == null ? "" : message;
        this.cause = cause;
        this.severity = severity;
    }
}
