/*
 * Defines an abstract PCM audio sink. Its mutating calls carry a generation value, so an
 * implementation can reject requests meant for an earlier instance. Subclasses supply writing,
 * starting, flushing, rate and volume control and clock queries. The base class gives no-op
 * defaults for prepare, silence, pending data and presentation-time mapping, and builds
 * queryTiming on top of getPlaybackTime.
 */
package com.pelvilia.receiver.airplay;


import java.nio.ByteBuffer;

public abstract class AudioOutput implements AutoCloseable {
    public abstract void start(long generation);

    public void prepare() { }

    public abstract void startWithPresentation(long generation);

    public abstract long getFramesWritten();

    public abstract void resume(long generation);

    public abstract void updateRate(long generation, long nowUs, FadeState presentation);

    public abstract boolean isReady();

    public abstract boolean isReleased();

    public abstract long getLatencyOffset();

    public abstract void fillPresentationInfo(long generation, long timestampNs, FadeState presentation);

    public abstract int writeBuffer(long generation, long timestampNs, ByteBuffer pcm);

    public abstract long getPlaybackTime(long generation);

    public abstract int tryPlay(long generation, long targetUs);

    public abstract boolean flush(long generation);

    public abstract long getSilentFrames();

    public abstract long getResyncCount();

    public abstract void setPlayoutEpoch(long generation, long playoutEpochUs);

    public abstract void setVolume(long generation, float gain);

    public abstract boolean isStalled(long generation, long nowUs);

    public boolean isSilent() {
        return false;
    }
    /**
     * The default mapping is the identity, so a timestamp passes through unchanged unless a
     * subclass overrides this method.
     */
    public long mapPresentationTime(long timestampNs) { return timestampNs; }

    public boolean hasPendingData() { return false; }
    /**
     * positionUs is -1 and sampleTimeNs is 0 when no playback time exists. The capture time is
     * taken before the query, so it never postdates the reading.
     */
    public void queryTiming(long generation, PlaybackPosition position) {
        // Because both fields are reset first, the position reads as absent if getPlaybackTime
        // throws.
        position.positionUs = -1; position.sampleTimeNs = 0;
        long captured = System.nanoTime();
        position.positionUs = getPlaybackTime(generation);
        position.sampleTimeNs = position.positionUs >= 0 ? captured : 0;
    }
}
