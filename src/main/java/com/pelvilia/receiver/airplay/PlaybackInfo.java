package com.pelvilia.receiver.airplay;

/**
 * One snapshot of URL playback, reported to the sender through NativeAirPlay.reportVideoWithRate.
 */
public final class PlaybackInfo {
    public final long generation;
    public final int state;
    public final double duration;
    public final double position;
    public final double rate;
    public final boolean flagLow;
    public final boolean flagHigh;
    public final long sequence;
    public final long updatedAt;

    public PlaybackInfo(long generation, int state, double duration, double position, double rate,
            boolean flagLow, boolean flagHigh, long sequence, long updatedAt) {
        this.generation = generation;
        this.state = state;
        this.duration = duration;
        this.position = position;
        this.rate = rate;
        this.flagLow = flagLow;
        this.flagHigh = flagHigh;
        this.sequence = sequence;
        this.updatedAt = updatedAt;
    }
}
