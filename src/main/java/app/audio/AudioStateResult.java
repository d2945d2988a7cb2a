package app.audio;

/**
 * Outcome of applying a live audio state to the player: status 1 applied, 2 stale, any other
 * value rejected, with the revision it answers and the reason code sent back to the sender.
 */
public final class AudioStateResult {
    public final int status;
    public final long revision;
    public final String reason;

    public AudioStateResult(int status, long revision, String reason) {
        this.status = status;
        this.revision = revision;
        this.reason = reason == null ? "" : reason;
    }
}
