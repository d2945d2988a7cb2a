package app.video;

import app.task.ListenerAdapter;

/** Hands the display that video is shown on to a listener, which reads its refresh rate. */
public interface DisplaySource {
    void attachDisplay(ListenerAdapter listenerAdapter);
}
