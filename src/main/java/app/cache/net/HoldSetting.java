/*
 * Immutable priority, timeout and label triple, with a shared default of priority 1 and zero
 * timeout.
 */
package app.cache.net;

public final class HoldSetting {
    public static final HoldSetting DEFAULT = new HoldSetting(
            1, 0L, "stay-default");
    public final int priority;
    public final long timeoutMillis;
    public final String label;
    public HoldSetting(int priority, long timeoutMillis, String label) {
        this.priority = priority;
        // Negative timeouts are stored as 0.
        this.timeoutMillis = Math.max(0L, timeoutMillis);
        this.label = label;
    }
}
