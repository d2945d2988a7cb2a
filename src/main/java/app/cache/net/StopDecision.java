/*
 * Immutable result of CastStateMapper.decideStop.
 */
package app.cache.net;

/** How a stop request is to be handled. */
public final class StopDecision {
    public final int code;
    public final long delayMs;
    public final boolean sendStop;
    public final boolean closeSession;
    public final boolean keepSender;
    public final String reason;

    /**
     * A code of 0 becomes 5 and a negative delay becomes 0; the three booleans fill sendStop,
     * closeSession and keepSender in that order, and reason is stored as given.
     */
    public StopDecision(int outcome, long termination, boolean releaseRequested, boolean busy, boolean version, String completionState) {
        this.code = outcome == 0 ? 5 : outcome;
        this.delayMs = Math.max(0L, termination);
        this.sendStop = releaseRequested;
        this.closeSession = busy;
        this.keepSender = version;
        this.reason = completionState;
    }

}
