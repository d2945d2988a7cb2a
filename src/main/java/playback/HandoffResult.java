package playback;

/** The frames a stretch handoff left staged and queued; failed marks a handoff that did not run. */
public final class HandoffResult {
    public final int stagedFrames;
    public final int queuedFrames;
    public final boolean failed;

    public HandoffResult(int stagedFrames, int queuedFrames, boolean failed) {
        this.stagedFrames = stagedFrames;
        this.queuedFrames = queuedFrames;
        this.failed = failed;
    }
}
