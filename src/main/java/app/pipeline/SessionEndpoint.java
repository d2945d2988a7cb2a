package app.pipeline;

import app.effect.FrameTask;

/** Applies a start (0), pause (1) or stop (2) code to a DisplayMode on the processing thread. */
public final class SessionEndpoint implements FrameTask {
    public final DisplayMode displayMode;
    public final int code;

    public SessionEndpoint(DisplayMode displayMode, int code) {
        this.displayMode = displayMode;
        this.code = code;
    }

    @Override
    public void run() {
        synchronized (displayMode) {
            displayMode.state = code;
        }
    }
}
