package pipeline;

/** An RTSP audio output refused to start because an earlier AudioTrack release failed. */
public final class AudioFailureException extends IllegalStateException {
    public AudioFailureException(Throwable cause) {
        super("audio output unavailable after a failed release", cause);
    }
}
