/*
 * Pairs a ZoomState with a timestamp; both fields are fixed at construction.
 */
package app.image;

import app.capability.ZoomState;

public final class ViewportState {
    public final ZoomState viewport;
    public final long timestamp;

    public ViewportState(ZoomState viewport, long timestamp) {
        this.viewport = viewport;
        this.timestamp = timestamp;
    }
}
