/*
 * Marks that playback has started and sets a timeout 3000000000 us past the first start position,
 * keeping any nonzero timeout already set.
 */
package app.playback;

public final class TimeoutTracker {

	public long timeoutUs;
	public boolean hasStarted;
	public boolean ready;

	public TimeoutTracker() {}

	public static boolean isValidTimestamp(final long presentationTimeUs) {
		return presentationTimeUs >= 0
				&& presentationTimeUs <= 3000000000L;
	}

	public void initialize(final long positionUs) {
		hasStarted = true;
		if (timeoutUs == 0) timeoutUs = 3000000000L + positionUs;
	}

	public TimeoutTracker(final boolean ready) {
		this.ready = ready;
	}
}
