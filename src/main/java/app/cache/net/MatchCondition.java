/*
 * Implements PlaybackPosition as a staleness check on a playback session. It passes while the
 * session still holds the same adapter (mode 1) or image renderer (other modes) and the same media
 * generation. Unless ignoreState is set, the session's playback mode must also be the stored
 * SessionFlags object, and that object must be ready. The string constructor stores request values
 * with mode 0.
 */
package app.cache.net;

import app.capability.PlaybackPosition;
import app.capability.PlaybackSession;
import app.capability.PlayerAdapter;
import app.capability.SessionFlags;
import app.image.ImageRenderer;

public final class MatchCondition implements PlaybackPosition {
    public final int mode;
    public final Object owner;
    public final Object target;
    public final boolean ignoreState;
    public final Object other;
    public final long position;

    public MatchCondition(String value, boolean allowExisting, String packageName, long captureTimeMs, int screenOrientation, String existingId) {
        this.mode = 0;
        this.target = value;
        this.ignoreState = allowExisting;
        this.other = packageName;
        // A negative capture time is clamped to 0.
        this.position = Math.max(0L, captureTimeMs);
        Math.max(0, screenOrientation);
        // A null existing id becomes empty; any other is trimmed.
        this.owner = existingId == null ? "" : existingId.trim();
    }

    public MatchCondition(PlaybackSession playbackSession, Object obj, long j, boolean z, SessionFlags sessionFlags, int i) {
        this.mode = i;
        this.owner = playbackSession;
        this.target = obj;
        this.position = j;
        this.ignoreState = z;
        this.other = sessionFlags;
    }

    @Override
    public boolean isReady() {
        switch (this.mode) {
            case 1:
                PlaybackSession playbackSession = (PlaybackSession) this.owner;
                // Identity comparisons: the check passes only while the session holds this exact
                // adapter and the media generation recorded at creation.
                if (playbackSession.adapter != ((PlayerAdapter) this.target) || playbackSession.mediaGeneration != this.position) {
                    return false;
                }
                // With ignoreState set, the playback-mode check is skipped.
                if (this.ignoreState) {
                    return true;
                }
                SessionFlags sessionFlags = ((PlaybackSession) this.owner).playbackMode;
                SessionFlags sessionFlags2 = (SessionFlags) this.other;
                // The mode must be the very same SessionFlags object, and that object must report
                // ready.
                return sessionFlags == sessionFlags2 && sessionFlags2.isReady();
            default:
                PlaybackSession playbackSession2 = (PlaybackSession) this.owner;
                // The same test as mode 1, made against the session's image renderer.
                if (playbackSession2.imageRenderer != ((ImageRenderer) this.target) || playbackSession2.mediaGeneration != this.position) {
                    return false;
                }
                if (this.ignoreState) {
                    return true;
                }
                SessionFlags sessionFlags3 = ((PlaybackSession) this.owner).playbackMode;
                SessionFlags sessionFlags4 = (SessionFlags) this.other;
                return sessionFlags3 == sessionFlags4 && sessionFlags4.isReady();
        }
    }

    @Override
    public long getPosition() {
        // Both branches return the stored position.
        switch (this.mode) {
            case 1:
                return this.position;
            default:
                return this.position;
        }
    }

    @Override
    public boolean isStarted() {
        // In every mode, started is the same test as ready.
        switch (this.mode) {
            case 1:
                return isReady();
            default:
                return isReady();
        }
    }
}
