package playback;

/**
 * Told by the RTSP audio pipeline when its playback head stands still while playing and when it
 * moves again; keeps the count of stalls, whether one is open and when the last one ended.
 */
public final class StallListener {
    public long stalls;
    public boolean stalled;
    public long lastClearedMs = -1L;

    public synchronized void onStallDetected() {
        stalls++;
        stalled = true;
    }

    public synchronized void onStallCleared(long nowMs) {
        stalled = false;
        lastClearedMs = nowMs;
    }
}
