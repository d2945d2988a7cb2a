package app.state;

import app.capability.MediaSource2;

/** One state of the player: its state (1 idle, 2 buffering, 3 ready, 4 ended), route, media generation and item. */
public final class PlaybackEvent {
    public final int state;
    public final int route;
    public final long generation;
    public final MediaSource2 media;

    public PlaybackEvent(int state, int route, long generation, MediaSource2 media) {
        this.state = state;
        this.route = route;
        this.generation = generation;
        this.media = media;
    }
}
