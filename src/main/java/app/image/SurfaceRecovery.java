/*
 * Tells the playback session that the image it is showing lost its presentation. This happens only
 * while the renderer still shows the same item and request, and the session has not yet rendered
 * its first frame for it.
 */
package app.image;

import app.cache.net.MediaSpan;
import app.capability.MediaSource2;
import app.capability.PlaybackSession;

public final class SurfaceRecovery {
    public final ImageRenderer owner;

    public SurfaceRecovery(ImageRenderer owner) {

        this.owner = owner;
    }

    public void recoverPresentation() {
        ImageRenderer renderer = this.owner;
        long expectedGeneration = renderer.requestId;
        MediaSource2 expected = this.owner.currentItem;
        boolean valid = renderer.isNotCancelled() && expectedGeneration == renderer.requestId && expected != null && expected == renderer.currentItem;
        if (!valid)
        {
            return;
        }
        PlaybackSession callbacks = renderer.session;
        if (callbacks == null)
        {
            return;
        }
        MediaSpan event;
        synchronized (callbacks)
        {
            // Checked under the session's lock. A non-positive request id, a changed generation or
            // media, non-image media, or an already rendered first frame each end the call.
            if (expectedGeneration <= 0 || expectedGeneration != callbacks.mediaGeneration || expected != callbacks.currentMedia || !PlaybackSession.isImageMedia(callbacks.currentMedia) || callbacks.firstFrameRendered)
            {
                return;
            }
            callbacks.logStatus("image-retained-presentation-lost reason=" + "single-buffer-or-renderer-release");
            event = new MediaSpan(callbacks.mediaGeneration, callbacks.currentMedia, false, "image-retained-presentation-lost:" + "single-buffer-or-renderer-release");
        }
        // Listeners and state are published outside the lock.
        callbacks.listeners.dispatchFrame(event);
        callbacks.publishState();
    }
}
