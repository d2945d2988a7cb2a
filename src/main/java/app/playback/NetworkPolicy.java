/*
 * Holds immutable network settings: the constructor floors timeout at 0 and retries at 1, so
 * retries of -3 becomes 1, and keeps both flags.
 */
package app.playback;

public final class NetworkPolicy {
    public final boolean autoplay;
    public final long timeout;
    public final boolean repeat;
    public final int retries;

    public NetworkPolicy(long timeout, boolean repeat, int retries, boolean autoplay) {
        this.autoplay = autoplay;
        this.timeout = Math.max(0L, timeout);
        this.repeat = repeat;
        this.retries = Math.max(1, retries);
    }
}
