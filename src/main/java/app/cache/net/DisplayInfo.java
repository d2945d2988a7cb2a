package app.cache.net;

/**
 * One state report of the external video worker: its frame generation and player state, the
 * duration, position, rate and buffered position in seconds, the two buffer flags, the time it
 * was taken (microseconds, from System.nanoTime) and the video shape (width << 32 | height).
 */
public final class DisplayInfo {
    public final long generation;
    public final int state;
    public final double duration;
    public final double position;
    public final double rate;
    public final double buffered;
    public final boolean flagLow;
    public final boolean flagHigh;
    public final long timestampUs;
    public final long shape;

    public DisplayInfo(long generation, int state, double duration, double position, double rate, double buffered,
            boolean flagLow, boolean flagHigh, long timestampUs, long shape) {
        this.generation = generation;
        this.state = state;
        this.duration = duration;
        this.position = position;
        this.rate = rate;
        this.buffered = buffered;
        this.flagLow = flagLow;
        this.flagHigh = flagHigh;
        this.timestampUs = timestampUs;
        this.shape = shape;
    }
}
