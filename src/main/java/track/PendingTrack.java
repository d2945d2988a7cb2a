package track;

/** A track whose session was asked for ahead of playback; released before it ran, it gets none. */
public final class PendingTrack {
    public final TrackManager manager;
    public final Object callback;
    public Object track;
    public boolean released;

    public PendingTrack(TrackManager manager, Object callback) {
        this.manager = manager;
        this.callback = callback;
    }
}
