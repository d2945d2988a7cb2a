package playback.events;

import android.os.Handler;

import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

/** A listener of media source and DRM events with the handler its calls are posted to. */
public final class DrmEventHolder {

    public final Handler handler;

    public final DrmSessionEventListener drmEventListener;

    public final MediaSourceEventListener eventListener;

    public DrmEventHolder(Handler handler, DrmSessionEventListener drmEventListener, MediaSourceEventListener eventListener) {
        this.handler = handler;
        this.drmEventListener = drmEventListener;
        this.eventListener = eventListener;
    }
}
