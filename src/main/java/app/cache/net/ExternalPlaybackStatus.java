package app.cache.net;

/**
 * Status of an external playback session as reported to the sender. Times are in seconds,
 * the timestamp in microseconds; state 0 idle, 1 playing, 2 paused, 3 ended, 4 failed.
 */
public final class ExternalPlaybackStatus {
    public final long sessionId;
    public final int state;
    public final double durationSec;
    public final double positionSec;
    public final double bufferedSec;
    public final double rate;
    public final boolean active;
    public final boolean seekable;
    public final long timestampUs;
    public final long epochToken;

    public ExternalPlaybackStatus(long sessionId, int state, double durationSec, double positionSec, double bufferedSec, double rate, boolean active, boolean seekable, long timestampUs, long epochToken) {
        this.sessionId = sessionId;
        this.state = state;
        this.durationSec = durationSec;
        this.positionSec = positionSec;
        this.bufferedSec = bufferedSec;
        this.rate = rate;
        this.active = active;
        this.seekable = seekable;
        this.timestampUs = timestampUs;
        this.epochToken = epochToken;
    }
}
