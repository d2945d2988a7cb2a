package playback;

/** The failure of the last AudioTrack release of the RTSP audio device loop, or null. */
public final class ReleaseTracker {
    public volatile Throwable failure;
}
