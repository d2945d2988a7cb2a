package app.playback;

/**
 * Startup clock of one native RTSP session: started once when the first presentable frame is
 * seen. lastTime holds the presentation position at that moment and elapsed the committed IDR
 * count. Guarded by the player's stateLock.
 */
public final class StageClock {
    public boolean running;
    public long lastTime;
    public long elapsed;
    /** Set once the startup of this clock's session has been reported. */
    public boolean reported;

    public void reset() {
        running = false;
        lastTime = 0L;
        elapsed = 0L;
        reported = false;
    }
}
