/*
 * Synchronized anchor that ties one id to a start time, so later calls measure elapsed time for
 * that id only; other ids read as 0 elapsed and state 1.
 */
package com.pelvilia.receiver.player.exolegacy;

public final class PositionAnchor {
    public synchronized void anchor(long requestedSpeed, long previousTimeUs) {
        anchorId = requestedSpeed;
        state = 2;
        anchorTime = Math.max(0L, previousTimeUs);
    }

    public synchronized long elapsedSince(long requestedSpeed, long nowUs) {
        if (requestedSpeed != anchorId || anchorTime <= 0L)
            return 0L;
        // Example: after anchor(7, 1000), elapsedSince(7, 1500) gives 500, elapsedSince(8, 1500)
        // gives 0, and a clock before the anchor also gives 0.
        return Math.max(0L, nowUs - anchorTime);
    }

    public synchronized void reset() {
        anchorId = 0;
        state = 1;
        anchorTime = 0;
    }

    public synchronized int stateFor(long id) {
        return id == anchorId ? state : 1;
    }

    public int state;
    public long anchorTime;
    public long anchorId;

    static final int STATE_WAITING = 1;

    public PositionAnchor(int mode) {
        switch (mode) {
            // Mode 1 leaves state 0 and sets id and time to -1; any other mode starts in state 1.
            case 1:
                anchorId = -1L;
                anchorTime = -1L;
                return;
            default:
                state = STATE_WAITING;
                return;
        }
    }
}
