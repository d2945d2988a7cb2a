package drm;

import android.os.Looper;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.analytics.PlayerId;

/** Hands out DRM sessions for the formats a player plays. */
public interface SessionProvider {

    void setPlayer(Looper playbackLooper, PlayerId playerId);

    void prepare();

    /** A session for format, or null for clear content. */
    ProtectedSession acquireSession(SessionEvents events, Format format);

    /** A reference that keeps a session ready ahead of time. */
    SessionHandle preacquireSession(SessionEvents events, Format format);

    /** 0 for clear content, otherwise the crypto type the format needs. */
    int cryptoTypeFor(Format format);

    void release();
}
