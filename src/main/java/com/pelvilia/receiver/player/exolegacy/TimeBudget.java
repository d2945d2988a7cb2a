/*
 * Immutable value with a shared ZERO instance whose figures are all zero.
 */
package com.pelvilia.receiver.player.exolegacy;

///  Five millisecond figures; negative inputs are clamped to zero.
public final class TimeBudget {
    public static final TimeBudget ZERO = new TimeBudget(0L, 0L, 0L, 0L, 0L);
    public final long positionMs;
    public final long durationMs;
    public final long bufferedMs;
    public final long stallMs;
    public final long lateMs;

    public TimeBudget(long positionMs, long durationMs, long bufferedMs, long stallMs, long lateMs) {
        // No field can be negative; for example, a positionMs of -250 is stored as 0.
        this.positionMs = Math.max(0L, positionMs);
        this.durationMs = Math.max(0L, durationMs);
        this.bufferedMs = Math.max(0L, bufferedMs);
        this.stallMs = Math.max(0L, stallMs);
        this.lateMs = Math.max(0L, lateMs);
    }
}
