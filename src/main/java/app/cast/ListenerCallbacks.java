package app.cast;

import app.capability.MediaSource2;
import app.capability.SessionFlags;
import dispatch.DispatchTarget;

/**
 * Per-source callbacks, as handed out by EventSink.callbacksFor.
 */
public interface ListenerCallbacks {
    void prepare(PlaybackRequest request, MediaSource2 source);

    boolean runWhen(MediaSource2 source, SessionFlags condition, String reason, Runnable action);

    boolean dispatch(MediaSource2 source, DispatchTarget target, Runnable action);
}
