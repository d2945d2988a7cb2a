/*
 * Immutable result of a RetryPolicy check; action 0 is stored as 1, and negative counts and delays
 * are stored as 0.
 */
package app.cache.net;

public final class RetryDecision {
    public final int action;
    public final int count;
    public final boolean retry;
    public final long delayMillis;

    public RetryDecision(int action, int count, long delayMillis, boolean retry) {
        this.action = action == 0 ? 1 : action;
        this.count = Math.max(0, count);
        this.retry = retry;
        this.delayMillis = Math.max(0L, delayMillis);
    }
}
