package app.playback;

/** A queued item with a track index, presentation time, duration and payload. */
public final class QueuedBuffer {
    public final int trackIndex;
    public final long presentationTimeUs;
    public final long durationUs;
    public final Object payload;
    /**
     * attempts and consumed are the only mutable state and start at 0 and false; payload is held
     * by reference.
     */
    public int attempts;
    public boolean consumed;

    public QueuedBuffer(int trackIndex, long presentationTimeUs, long durationUs, Object payload) {
        this.presentationTimeUs = presentationTimeUs;
        this.payload = payload;
        this.durationUs = durationUs;
        this.trackIndex = trackIndex;
    }
}
