package app.capability;

/** What the current media allows: seeking, and whether it is a live stream. */
public final class PlaybackCapabilities {
    public final boolean seekable;
    public final boolean live;

    public PlaybackCapabilities(boolean seekable, boolean live) {
        this.seekable = seekable;
        this.live = live;
    }
}
