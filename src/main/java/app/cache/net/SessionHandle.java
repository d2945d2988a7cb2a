package app.cache.net;

import app.capability.MediaSourceUtils;
import app.capability.SessionFlags;
import app.capability.MediaSource2;
import app.capability.PlaybackSession;
import app.capability.SeekResult;
import app.capability.TrackRenderer;
import app.capability.VideoFormat;
import errors.PlaybackError;

/**
 * Forwards renderer callbacks to a {@link PlaybackSession}, tagged with this
 * handle's session id.
 */
public final class SessionHandle implements TrackRenderer {
    public final PlaybackSession session;
    public final long sessionId;

    public SessionHandle(PlaybackSession session, long sessionId) {
        this.session = session;
        this.sessionId = sessionId;
    }

    @Override
    public void reportError(long id, String message) {
        session.onFirstFrameRendered(this.sessionId, id, message);
    }

    /**
     * The check and the scope read share the session lock. The terminal stop runs after the
     * lock is released.
     */
    @Override
    public boolean commit(long id) {
        PlaybackSession s = this.session;
        long sessionId = this.sessionId;
        SessionFlags boundary;
        synchronized (s) {
            // A negative session id, a non-positive media id, or stale media is refused without
            // touching the boundary.
            if (sessionId < 0L || id <= 0L || !s.isCallbackCurrent(sessionId, id)) {
                return false;
            }
            boundary = s.playbackMode;
        }
        return s.stop(true, boundary, sessionId, id);
    }

    @Override
    public void reportInfo(long id, String message) {
        session.onStatusMessage(this.sessionId, id, message);
    }

    @Override
    public void updateState(long id, PlaybackError state) {
        session.onError(this.sessionId, id, state, true);
    }

    /** Publishes the state for the session's current media generation. */
    @Override
    public void updateCurrentState(PlaybackError state) {
        session.onError(this.sessionId, session.mediaGeneration, state, false);
    }

    @Override
    public void reportCode(int code, long id) {
        session.onStateChanged(this.sessionId, id, code);
    }

    /**
     * Confirms a seek reported by the renderer. Ignored unless the generation is
     * the session's current one and the current media is not an image.
     */
    @Override
    public void confirmSeek(long mediaGeneration, long seekId, long positionMs, String providerId) {
        PlaybackSession s = this.session;
        SessionHandle handle = this;
        SeekResult result;
        // The generation must match both isCurrentMedia and the session's own mediaGeneration.
        synchronized (s) {
            if (!s.isCallbackCurrent(handle.sessionId, mediaGeneration)
                    || mediaGeneration != s.mediaGeneration
                    || PlaybackSession.isImageMedia(s.currentMedia)) return;
            // With no current media, the duration is 0 and the uri is empty.
            long durationMs = MediaSourceUtils.resolveDuration(
                    s.currentMedia == null ? 0L : s.currentMedia.durationMs, s.currentMedia);
            String mediaUri = s.currentMedia == null ? "" : s.currentMedia.uri;
            // The raw position goes to the tracker. Only the logged value is clamped at zero.
            result = s.seekTracker.confirmSeek(seekId, mediaGeneration, positionMs, durationMs,
                    mediaUri, System.currentTimeMillis(), providerId);
            if (result != null) {
                s.logStatus("seek confirmed id=" + seekId + " generation=" + mediaGeneration
                        + " actualPosition=" + Math.max(0L, positionMs)
                        + " evidence=" + providerId);
            } else {
                s.logStatus("seek completion ignored id=" + seekId + " generation=" + mediaGeneration
                        + " actualPosition=" + Math.max(0L, positionMs)
                        + " evidence=" + providerId);
            }
        }
        // Listeners and publishState run outside the lock. State is published even when the seek
        // was ignored.
        if (result != null) s.notifySeekEvent(result);
        s.publishState();
    }

    @Override
    public void deliverResult(long id, VideoFormat size) {
        session.onVideoSize(this.sessionId, id, size);
    }
}
