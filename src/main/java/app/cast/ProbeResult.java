/*
 * Holds one immutable probe outcome; the constructor turns null strings into empty ones and clamps
 * every long to zero or more, so readers need no null or sign checks.
 */
package app.cast;

/** Probe result (ok, device name, location and non-negative timing and size values). */
public final class ProbeResult {
    public final boolean ok; public final String deviceName; public final String location;
    public final long durationMs; public final long positionMs; public final long totalBytes;
    public final long readyMs; public final long latencyMs; public final long timeoutMs;
    /**
     * UNKNOWN is the not-ok result with empty strings and all values zero.
     */
    public static final ProbeResult UNKNOWN = new ProbeResult(false, "", "", 0L,0L,0L,0L,0L,0L);
    public ProbeResult(boolean ok, String dev, String loc, long dur, long pos, long bytes, long ready, long lat, long to) {
        this.ok = ok; this.deviceName = dev == null ? "" : dev; this.location = loc == null ? "" : loc;
        this.durationMs = Math.max(0L, dur);  this.positionMs = Math.max(0L, pos);
        this.totalBytes = Math.max(0L, bytes);  this.readyMs = Math.max(0L, ready);
        this.latencyMs = Math.max(0L, lat);  this.timeoutMs = Math.max(0L, to);
    }
}
