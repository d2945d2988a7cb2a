/*
 * Captures generation values at creation and later reports whether the watched route or playback
 * session still matches them. kind says which constructor's layout the fields follow: 0 for a
 * media route, 1 for a playback session. isStarted gives the same answer as isReady.
 */
package cast.extension;

import app.cast.ProjectionSession;
import app.cast.ReceiverEndpoint;
import app.capability.PlaybackSession;
import app.capability.SessionFlags;

public final class StateGuard implements SessionFlags {

    public final int kind;

    public final Object target;

    public final long stamp;

    public final long token;

    public final Object other;


    public StateGuard(MediaRoute route, long senderGeneration, long mediaGeneration, GenerationGuard active) {
        this.kind = 0;
        this.target = route;
        this.stamp = senderGeneration;
        this.token = mediaGeneration;
        this.other = active;
    }


    public StateGuard(PlaybackSession session, long mediaGeneration, SessionFlags guardMode, long requestedGeneration) {
        this.kind = 1;
        this.target = session;
        this.stamp = mediaGeneration;
        this.other = guardMode;
        this.token = requestedGeneration;
    }

    @Override public boolean isReady() {
        switch (kind) {
        case 0: {
            MediaRoute route = (MediaRoute) target;
            GenerationGuard active = (GenerationGuard) other;
            // Stale when the tracker no longer treats stamp as current or the media generation has
            // moved. Otherwise a route without a projection passes, and one with a projection
            // needs its endpoint to be the very object held as the active snapshot.
            if (!route.generationTracker.isCurrent(stamp, SessionFlags.EMPTY) || route.mediaGeneration != token) {
                return false;
            }
            ProjectionSession provider = route.projection;
            return provider == null || ((ReceiverEndpoint) provider.snapshot.endpoint) == active.activeSnapshot;
        }
        default: {
            PlaybackSession session = (PlaybackSession) target;
            // All three captured values must still match, with the mode compared by reference.
            return session.mediaGeneration == stamp && session.playbackMode == other && session.errorCount == token;
        }
        }
    }

    @Override public boolean isStarted() {
        switch (kind) {
        case 0:
            return isReady();
        default:
            return isReady();
        }
    }
}
