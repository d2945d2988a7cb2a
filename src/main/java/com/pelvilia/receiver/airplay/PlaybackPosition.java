package com.pelvilia.receiver.airplay;

/**
 * A playback position read from an audio output and the monotonic time it was read at; positionUs
 * is -1 and sampleTimeNs 0 when the output has no position.
 */
public final class PlaybackPosition {
    public final int kind;
    public long positionUs = -1;
    public long sampleTimeNs;

    public PlaybackPosition(int kind) {
        this.kind = kind;
    }
}
