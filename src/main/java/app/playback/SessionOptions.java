/*
 * Holds immutable session settings; count is raised to at least 2 and duration to at least 1,
 * while the three flags are kept.
 */
package app.playback;

public final class SessionOptions {
    public final int count;
    public final long duration;
    public final boolean active;
    public final boolean paused;
    public final boolean reset;

    public SessionOptions(int count, long duration, boolean active, boolean paused, boolean reset) {
        this.count = Math.max(2, count);
        this.duration = Math.max(1L, duration);
        this.active = active;
        this.paused = paused;
        this.reset = reset;
    }
}
