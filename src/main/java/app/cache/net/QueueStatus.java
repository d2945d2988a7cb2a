/*
 * Immutable snapshot of three queue counts with a title, detail and timestamp. Null text becomes
 * empty, a negative timestamp becomes 0, counts are kept as passed, and ready is always true.
 */
package app.cache.net;

public final class QueueStatus {
    public final long firstCount;
    public final long secondCount;
    public final long thirdCount;
    public final String title;
    public final String detail;
    public final long timestampMs;
    public final boolean ready;

    public QueueStatus(long timestampMs, long first, long second, long third, String title, String detail) {
        this.title = title == null ? "" : title;
        this.detail = detail == null ? "" : detail;
        this.timestampMs = Math.max(0L, timestampMs);
        this.firstCount = first;
        this.secondCount = second;
        this.thirdCount = third;
        this.ready = true;
    }
}
