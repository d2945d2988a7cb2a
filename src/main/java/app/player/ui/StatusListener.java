package app.player.ui;

import app.cast.LiveFeedbackSnapshot;

/** Receives the live playback feedback (buffer and latency state) as it changes. */
public interface StatusListener {
    void onStatusUpdate(LiveFeedbackSnapshot snapshot);
}
