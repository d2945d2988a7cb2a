package app.image;

import app.capability.ZoomState;

/** A viewport to apply on the next display frame, with the sync sequence it answers (0 when none). */
public final class PendingFrame {
    public final ZoomState viewport;
    public final long timestamp;

    public PendingFrame(ZoomState viewport, long timestamp) {
        this.viewport = viewport;
        this.timestamp = timestamp;
    }
}
