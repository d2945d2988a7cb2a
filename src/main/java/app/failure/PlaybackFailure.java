package app.failure;

import app.capability.ErrorCategory;

/** How a player failure is reported: its category, a stable code and the severity (1 fatal, 2 recoverable, 3 video output lost). */
public final class PlaybackFailure {

    public final ErrorCategory category;

    public final String code;

    public final int severity;

    public PlaybackFailure(ErrorCategory category, String code, int severity) {
        this.category = category;
        this.code = code;
        this.severity = severity;
    }
}
