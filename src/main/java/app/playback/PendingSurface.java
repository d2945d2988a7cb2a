package app.playback;

import android.view.Surface;

/** A surface waiting to be applied to the decoder, with the surface generation it belongs to. */
public final class PendingSurface {

    public final long timestamp;

    public final Surface surface;

    public PendingSurface(long timestamp, Surface surface) {
        this.timestamp = timestamp;
        this.surface = surface;
    }
}
