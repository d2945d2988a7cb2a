/*
 * Mutable holder for one reading of an audio track's timing and fade state; equalTo compares two
 * readings regardless of when each was taken.
 */
package com.pelvilia.receiver.airplay;


public final class TimingSnapshot {
    /**
     * A fresh snapshot reports no output time (-1), sync state 1 and anchorNanos 0, which timing
     * checks treat as no reading.
     */
    public long outputTime = -1L;
    public long hostTime;
    public long streamPosition;
    public long mediaTime;
    public long anchorNanos;
    public long delay;
    public long latency;
    public boolean muted;
    public boolean paused;
    public int syncState = 1;
    public StreamState state = StreamState.IDLE;
    public StreamState nextState = StreamState.IDLE;
    public final FadeState fade = new FadeState(false);
    /** Clears the stream position and the fade state. */
    public void reset() {
        // Other fields, including outputTime and anchorNanos, keep their values.
        streamPosition = 0L;
        fade.valid = false; fade.mediaTimeUs = 0L; fade.frameIndex = 0L;
        fade.offsetUs = 0L; fade.timestampNs = 0L;
    }

    /** Compares every field except the anchor time. */
    public boolean equalTo(TimingSnapshot other) {
        return streamPosition == other.streamPosition && outputTime == other.outputTime
                && hostTime == other.hostTime && mediaTime == other.mediaTime
                && delay == other.delay && latency == other.latency
                && muted == other.muted && paused == other.paused
                && syncState == other.syncState && state == other.state
                && nextState == other.nextState
                && fade.valid == other.fade.valid
                && fade.frameIndex == other.fade.frameIndex && fade.mediaTimeUs == other.fade.mediaTimeUs
                && fade.timestampNs == other.fade.timestampNs
                && fade.offsetUs == other.fade.offsetUs;
    }
}
