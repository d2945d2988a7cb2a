package media;

import android.view.Surface;

import app.castplayer.ConsentSession;
import app.castplayer.MediaProgress;

/** The end of a video frame processing chain: it takes frames, is flushed, ends and is released. */
public interface FrameSink {

    void start();

    void flush();

    void signalEndOfInput();

    void release();

    int getPendingFrameCount();

    /** The surface frames are rendered into; sinks that take no frames directly throw. */
    Surface getInputSurface();

    void setFrameListener(FrameListener listener);

    void queueInput(MediaProgress frame);

    void setOutputInfo(ConsentSession outputInfo);
}
