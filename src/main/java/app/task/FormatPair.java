package app.task;

import com.google.android.exoplayer2.Format;

import session.SessionInfo;

/**
 * Both references are final and assigned only by the constructor.
 */
public final class FormatPair {
    public final Format format;
    public final SessionInfo sessionInfo;

    public FormatPair(Format format, SessionInfo sessionInfo) {
        this.format = format;
        this.sessionInfo = sessionInfo;
    }
}
