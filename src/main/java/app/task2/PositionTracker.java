/*
 * Holds two public longs whose meaning is set by the caller: a heap snapshot, a base for
 * offsetting tokens, or, in SystemPlayer, a lock-guarded sequence counter and newest-id mark.
 */
package app.task2;

public final class PositionTracker {
    public long maximum;
    public long minimum;

    public PositionTracker(long first, long second, byte marker) {
        minimum = first;
        this.maximum = second;
    }

    /** Snapshot of the heap limit and the memory still available below it. */
    public static PositionTracker memorySnapshot() {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long used = runtime.totalMemory() - runtime.freeMemory();
        // The literal 7 is an int, so this resolves to the (long, long, int) constructor, not the
        // byte one: minimum gets the heap limit and maximum the free room, already clamped to
        // zero.
        return new PositionTracker(maxMemory, Math.max(0L, maxMemory - used), 7);
    }

    public long positionFor(long token) {
        long transferred = token - minimum;
        long base = this.maximum;
        // Returns -1 instead of wrapping when the sum would pass Long.MAX_VALUE; e.g. minimum 10,
        // maximum 100, token 15 gives 105.
        if (transferred > 0L && base > Long.MAX_VALUE - transferred) {
            return -1L;
        }
        return base + transferred;
    }

    public synchronized void release(long value) {
        if (maximum == value) {
            maximum = Long.MIN_VALUE;
        }
    }

    public PositionTracker(int kind) {
        switch (kind) {
            case 1:
                minimum = Math.max(0L, 9000L);
                maximum = Math.max(0L, 30000L);
                return;
            case 2:
                minimum = -1L;
                return;
            case 4:
                maximum = Long.MIN_VALUE;
                minimum = Math.max(0L, 750L);
                return;
            // Any other kind, including the 0 SystemPlayer passes, leaves both fields at 0.
            default:
                return;
        }
    }

    public PositionTracker(long first, long second, int kind) {
        switch (kind) {
            case 7:
                minimum = Math.max(0L, first);
                maximum = Math.max(0L, second);
                return;
            default:
                minimum = Math.max(0L, first);
                maximum = Math.max(0L, second);
                return;
        }
    }

}
