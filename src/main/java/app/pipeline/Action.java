package app.pipeline;

import android.view.Surface;

import app.castplayer.FramePayload;
import app.castplayer.SurfaceSink;

/**
 * A frame consumer of the USB mirror pipeline: it is started, paused and stopped, takes frames,
 * hears back about each queued frame, and may own an output surface.
 */
public interface Action {

    void start();

    void stop();

    void pause();

    void submitFrame(FramePayload framePayload);

    /** Called on the processing thread for each frame that submitFrame queued. */
    void onAttempt(Attempt attempt);

    void setSurfaceSink(SurfaceSink surfaceSink);

    Surface getSurface();

    void release();

    int size();
}
