/*
 * Each decision path keeps its own counters: decideAction limits actions 4 and 3, and
 * decideAttempt limits every action except 1 and 2. Each path counts allowed calls in a window
 * that restarts once it has aged past its length, and a refusal comes back as action 5 with retry
 * false. A window start of 0 or less counts as unset.
 */
package app.cache.net;

/**
 * Limits how often each action code may be retried within a time window.
 * A refused attempt is reported with action 5 and the time until which it stays blocked.
 */
public final class RetryPolicy {
    public long windowStart = -1L;
    public int attemptCount;
    public long lastAttempt = -1L;
    public long burstWindowStart = -1L;
    public int burstCount;
    public long burstBlockedUntil;
    public long pollWindowStart = -1L;
    public int pollCount;
    public long pollBlockedUntil;
    public long trackedId = -1L;
    public String trackedKey = "";
    public long trackedSince = -1L;
    public int trackedState;

    public final RetryDecision decideAction(int action, long nowMs) {
        if (action == 4) {
            // For a refusal, delayMillis holds the absolute time the block ends, not a duration.
            if (burstBlockedUntil > nowMs) {
                return new RetryDecision(5, burstCount, burstBlockedUntil, false);
            }
            if (burstWindowStart <= 0L || nowMs - burstWindowStart > 600000L) {
                burstWindowStart = nowMs;
                burstCount = 0;
            }
            // Example: calls at 1000, 2000 and 3000 ms get counts 1 to 3; a fourth call at 4000 ms
            // is refused and blocks action 4 until 304000 ms.
            if (burstCount >= 3) {
                burstBlockedUntil = nowMs + 300000L;
                return new RetryDecision(5, burstCount, burstBlockedUntil, false);
            }
            burstCount++;
            return new RetryDecision(4, burstCount, 0L, true);
        }
        if (action == 3) {
            if (pollBlockedUntil > nowMs) {
                return new RetryDecision(5, pollCount, pollBlockedUntil, false);
            }
            if (pollWindowStart <= 0L || nowMs - pollWindowStart > 300000L) {
                pollWindowStart = nowMs;
                pollCount = 0;
            }
            if (pollCount >= 3) {
                pollBlockedUntil = nowMs + 300000L;
                return new RetryDecision(5, pollCount, pollBlockedUntil, false);
            }
            pollCount++;
            return new RetryDecision(3, pollCount, 0L, true);
        }
        // Other actions pass through with retry true, except action 5.
        return new RetryDecision(action, 0, 0L, action != 5);
    }

    /** Actions 1 and 2 always pass; others need a minimum gap and a per-window budget. */
    public final RetryDecision decideAttempt(int action, long nowMs) {
        if (action == 1 || action == 2) {
            return new RetryDecision(action, 0, 0L, true);
        }
        // A call within 60 s of the last allowed call is refused until 60 s after it; three
        // allowed calls in a window refuse the rest until the window ends, without setting a
        // block.
        if (lastAttempt > 0L && nowMs - lastAttempt < 60000L) {
            return new RetryDecision(5, attemptCount, lastAttempt + 60000L, false);
        }
        if (windowStart <= 0L || nowMs - windowStart > 600000L) {
            windowStart = nowMs;
            attemptCount = 0;
        }
        if (attemptCount >= 3) {
            return new RetryDecision(5, attemptCount, windowStart + 600000L, false);
        }
        attemptCount++;
        lastAttempt = nowMs;
        return new RetryDecision(action, attemptCount, 0L, true);
    }
}
