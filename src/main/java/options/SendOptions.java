package options;

/**
 * SSDP send settings shared by the publisher, its responders and notifiers: the max-age
 * advertised, how often a responder re-announces, the delays of the alive rounds sent on
 * publish, how many copies of each datagram go out and how far apart, the M-SEARCH reply
 * jitter cap and the multicast TTL.
 */
public final class SendOptions {
    public final int maxAgeSeconds;
    public final long aliveIntervalMs;
    public final long[] aliveDelays;
    public final int repeatCount;
    public final int repeatDelayMs;
    public final int maxJitterMs;
    public final int timeToLive;
    public final int soTimeoutMs;

    public SendOptions(int maxAgeSeconds, long aliveIntervalMs, long[] aliveDelays, int repeatCount,
            int repeatDelayMs, int maxJitterMs, int timeToLive, int soTimeoutMs) {
        this.maxAgeSeconds = maxAgeSeconds;
        this.aliveIntervalMs = aliveIntervalMs;
        this.aliveDelays = aliveDelays.clone();
        this.repeatCount = repeatCount;
        this.repeatDelayMs = repeatDelayMs;
        this.maxJitterMs = maxJitterMs;
        this.timeToLive = timeToLive;
        this.soTimeoutMs = soTimeoutMs;
    }

    /**
     * Max-age 600 s (the runtime reports 600 when nothing is published), a re-announce at half of
     * it, alive rounds at once and 2 s later, each datagram sent twice 100 ms apart, replies
     * delayed at most 1 s, the UPnP TTL of 2, and a 1 s receive timeout so that a responder's loop
     * can send its periodic alive.
     */
    public static SendOptions defaults() {
        return new SendOptions(600, 300_000L, new long[]{0L, 2_000L}, 2, 100, 1_000, 2, 1_000);
    }

    public String toJson() {
        StringBuilder delays = new StringBuilder("[");
        for (int i = 0; i < aliveDelays.length; i++) {
            if (i > 0) delays.append(',');
            delays.append(aliveDelays[i]);
        }
        return "{\"maxAgeSeconds\":" + maxAgeSeconds + ",\"aliveIntervalMs\":" + aliveIntervalMs
                + ",\"aliveDelaysMs\":" + delays.append(']') + ",\"repeatCount\":" + repeatCount
                + ",\"repeatDelayMs\":" + repeatDelayMs + ",\"maxJitterMs\":" + maxJitterMs
                + ",\"timeToLive\":" + timeToLive + ",\"soTimeoutMs\":" + soTimeoutMs + "}";
    }
}
