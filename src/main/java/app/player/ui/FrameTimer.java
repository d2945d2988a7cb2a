package app.player.ui;

/** A playhead reading: a frame index and the System.nanoTime at which it was read; -1 when unset. */
public final class FrameTimer {
    public long frameIndex;
    public long timestampNs;

    public FrameTimer() {
        this(-1L, -1L);
    }

    public FrameTimer(long frameIndex, long timestampNs) {
        this.frameIndex = frameIndex;
        this.timestampNs = timestampNs;
    }
}
