/*
 * Shared monotonic millisecond clock derived from System.nanoTime.
 */
package app.throttle;

public final class UptimeClock {

    public static final UptimeClock instance = new UptimeClock();

    public long uptimeMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
