package com.pelvilia.receiver.player.rtspnative;

/**
 * The latency target a session's event loop applies. Writers set pendingTarget; the loop of the
 * matching generation applies it (at most every 100 ms) and records it as appliedTarget. Guarded
 * by this object's monitor.
 */
public final class LatencyTarget {
    /** Idle wait of the event loop when no target change is pending. */
    public static final int IDLE_POLL_MS = 50;
    /** Wait used while a target change waits for its 100 ms spacing. */
    public static final int PENDING_POLL_MS = 10;

    public long generation;
    public long pendingTarget = -1L;
    public long appliedTarget = -1L;
    public long lastUpdateMs;

    public synchronized void reset(long generation) {
        this.generation = generation;
        pendingTarget = -1L;
        appliedTarget = -1L;
        lastUpdateMs = 0L;
    }

    public synchronized void request(long generation, long targetMs) {
        if (generation == this.generation && targetMs >= 0L) {
            pendingTarget = targetMs;
        }
    }

    /**
     * How long the loop may block in takeEvent: short while a change waits, so it is applied
     * promptly, and at most until the 100 ms spacing has passed.
     */
    public synchronized int pollTimeoutMs(long generation, long nowMs) {
        if (generation != this.generation || pendingTarget < 0L || pendingTarget == appliedTarget) {
            return IDLE_POLL_MS;
        }
        long waitMs = lastUpdateMs <= 0L ? 0L : 100L - (nowMs - lastUpdateMs);
        return (int) Math.max(1L, Math.min(PENDING_POLL_MS, waitMs));
    }

    public synchronized boolean markApplied(long generation, long targetMs, long nowMs) {
        if (generation != this.generation) {
            return false;
        }
        appliedTarget = targetMs;
        lastUpdateMs = nowMs;
        return true;
    }
}
