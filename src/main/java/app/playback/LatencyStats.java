/*
 * Counts latency samples and flushes, counts samples of at most 20000 us, and keeps the last and
 * largest latency, recording negative inputs as zero.
 */
package app.playback;

public final class LatencyStats {

	public volatile long flushCount;
	public volatile long sampleCount;
	/** Number of samples with latency {@code <= 20000}. */
	public volatile long lowLatencyCount;
	public volatile long lastLatency;
	public volatile long maxLatency;

	public final void recordLatency(final long latencyUs) {
		lastLatency = Math.max(0, latencyUs);
		maxLatency = Math.max(maxLatency, lastLatency);
		if (lastLatency <= 20000) lowLatencyCount++;
		sampleCount++;
	}

	public final void recordFlush() {
		flushCount++;
	}
}
