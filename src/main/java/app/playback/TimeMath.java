/*
 * Keeps volatile microsecond timestamps, where -1 marks the start, play, pause and last times as
 * unset, along with drop and resync counters. The static helpers add the time elapsed since a
 * start to a base, saturating at Long.MAX_VALUE.
 */
package app.playback;

public final class TimeMath {

	public volatile long startUs = -1;
	public volatile long playUs = -1;
	public volatile long pausedUs = -1;
	public volatile long lastUs = -1;
	public volatile long bufferedUs;
	public volatile long durationUs;
	public volatile long seekUs;
	public volatile long fallbackUs;
	public volatile long endUs;
	public volatile long positionBaseUs;

	/**
	 * Overflow-safe elapsed-time addition.
	 */
	public static long addElapsed(final long base, final long startedAtUs, final long nowUs) {
		// Clamps a negative now to 0 first, and never returns less than base. For example, base
		// 1000, start 500 and now 2000 give 2500.
		if (startedAtUs < 0) return base;
		final long delta = Math.max(0, Math.max(0, nowUs) - startedAtUs);
		return delta > 0 && base > Long.MAX_VALUE - delta
				? Long.MAX_VALUE : base + delta;
	}

	public static long addElapsedIfStarted(
			final long base,
			final long startedAtUs,
			final long nowUs
	) {
		// Same as addElapsed, except that now is not clamped first; a now before the start still
		// adds nothing.
		if (startedAtUs < 0) return base;
		final long delta = Math.max(0, nowUs - startedAtUs);
		return delta > 0 && base > Long.MAX_VALUE - delta ? Long.MAX_VALUE : base + delta;
	}

	/** Frames dropped because they were older than the drop limit. */
	public volatile long dropCount;
	/** Times the output was resynchronised after a timestamp jump. */
	public volatile long resyncCount;

	/**
	 * Both counters increment under the same lock, so concurrent calls are not lost.
	 */
	public synchronized void onDrop() {
		dropCount++;
	}

	public synchronized void onResync() {
		resyncCount++;
	}
}
