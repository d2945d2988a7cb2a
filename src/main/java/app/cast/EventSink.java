package app.cast;

import app.capability.CanvasState;
import app.capability.MediaSource2;
import app.capability.ResultCallback;
import app.capability.SessionFlags;
import app.capability.ViewportConfig;
import dispatch.DispatchTarget;

/**
 * Receiver of per-source playback events; every method takes the MediaSource2 the event belongs
 * to.
 */
public interface EventSink {
    StubCastHost NOOP = new StubCastHost(12);

    boolean isTracking(MediaSource2 source);

    void onStarted(String key, MediaSource2 source);

    void onProgress(long first, long second, long third, long fourth, String key, MediaSource2 source, boolean flag);

    void onError(MediaSource2 source, int code, String message, SessionFlags flags);

    void onStateChanged(MediaSource2 source, int from, int to, SessionFlags flags);

    ListenerCallbacks callbacksFor(MediaSource2 source);

    /**
     * The GuardedCheck turns false once its target flags are invalid or a positive threshold no
     * longer equals the owner's epoch.
     */
    void onSeek(MediaSource2 source, long value, String key, GuardedCheck check);

    void onResult(MediaSource2 source, int code, ResultCallback callback);

    boolean dispatch(MediaSource2 source, DispatchTarget target, Runnable action);

    void onMediaLoaded(MediaInfo info, String key, String name, MediaSource2 source);

    void onMessage(String key, String name, MediaSource2 source, String message);

    void onCommand(String key, String name, MediaSource2 source);

    void onMediaChanged(MediaSource2 source, MediaInfo info);

    void onMediaEnded(MediaSource2 source, MediaInfo info);

    /**
     * Takes the same GuardedCheck so a late buffering update can be tested before it is applied.
     */
    void onBuffering(MediaSource2 source, int first, int second, long value, GuardedCheck check);

    void onMediaFailed(MediaInfo info, String key, String name, MediaSource2 source);

    void onLayout(MediaSource2 source, ViewportConfig viewport, CanvasState canvas, MediaInfo info, SessionFlags flags);

    void onMetadata(String key, String name, MediaSource2 source, String value, MediaInfo info);

    void onCancelled(String key, String name, MediaSource2 source);
}
