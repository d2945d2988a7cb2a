package app.player.ui;

/**
 * Seek request/confirmation ids seen for one playback generation, so PlayerView can drop stale
 * seek feedback: the highest id requested and confirmed, and the id still awaiting confirmation
 * (-1 when none, 0 for an untracked request).
 */
public final class SeekFeedbackTracker {
    public long generation;
    public long latestRequestedId;
    public long latestConfirmedId;
    public long pendingSeekId = -1L;
}
