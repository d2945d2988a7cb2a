package app.playback;

/**
 * One attachment of an AudioTrack to an RTSP audio pipeline: its session id (one more per
 * attach) and the track. released is set when the pipeline lets go of it; the
 * {@link AudioTrackManager} then releases the track off the device thread.
 */
public final class TrackTask {
    public final long id;
    public final AudioTrackHolder holder;
    /** Guarded by the manager's monitor. */
    public boolean released;
    public boolean releaseQueued;

    public TrackTask(long id, AudioTrackHolder holder) {
        this.id = id;
        this.holder = holder;
    }
}
