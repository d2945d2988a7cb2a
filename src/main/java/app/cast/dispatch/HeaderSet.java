package app.cast.dispatch;

import app.task.RuntimeStateHolder;

/** The RTSP headers that a header builder (RuntimeStateHolder.createLoader) hands out. */
public final class HeaderSet extends RtspHeaders {
    public HeaderSet(RuntimeStateHolder builder) {
        super(builder);
    }
}
