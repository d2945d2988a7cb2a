package app.playback;

/**
 * Accumulates the time an RTSP audio loop spends in one condition (no write progress, paused or
 * held): each tick while running adds the time since the previous tick to elapsed. The owner
 * pauses it by clearing running; the next tick starts a new interval without adding the pause.
 */
public final class PausableClock {
    public boolean running;
    public long lastTime = -1L;
    public long elapsed;

    public void tick(long nowMs) {
        if (running && lastTime >= 0L && nowMs > lastTime) {
            elapsed += nowMs - lastTime;
        }
        lastTime = nowMs;
        running = true;
    }

    public void reset() {
        running = false;
        lastTime = -1L;
        elapsed = 0L;
    }
}
