/*
 * Holds immutable reconnect settings, with the counts, times and mode normalized in the
 * constructor.
 */
package app.playback;

public final class ReconnectPolicy {
    public final long backoffMs;
    public final int maxRetries;
    public final int burstCount;
    public final int mode;
    public final long jitterMs;

    public ReconnectPolicy(int maxRetries, int burstCount, int mode, long backoffMs, long jitterMs) {
        this.backoffMs = Math.max(0L, backoffMs);
        this.maxRetries = Math.max(0, maxRetries);
        this.burstCount = Math.max(1, burstCount);
        // Mode 1 stays 1; any other value, such as 0, 3 or -1, becomes 2. burstCount is at least
        // 1.
        this.mode = mode != 1 ? 2 : 1;
        this.jitterMs = Math.max(0L, jitterMs);
    }
}
