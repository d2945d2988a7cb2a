package cast.extension;

import app.capability.PlaybackRequest;

/**
 * A media load that waits for the player UI: the route's pendingAttempt. Seek and Play commands
 * that arrive while it waits are kept in it and applied when it resumes.
 */
public final class MediaRouteAttempt {
    public final long generation;
    public final PlaybackRequest request;
    public final String sessionKey;
    public long position;
    public float rate;
    public boolean playRequested;

    public MediaRouteAttempt(long generation, PlaybackRequest request, String sessionKey, float rate) {
        this.generation = generation;
        this.request = request;
        this.sessionKey = sessionKey;
        this.rate = rate;
    }
}
