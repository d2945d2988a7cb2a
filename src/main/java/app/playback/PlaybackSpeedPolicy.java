/*
 * Picks a playback rate in thousandths from a microsecond value. Below 80000 and from 180000 up it
 * is 1000; from 80000 it is 1020, from 100000 it is 1050, and from 120000 to 179999 it is 1080.
 * The mode gates the speed-up: mode 1 always gives 1000; mode 2 uses the position window
 * minPosition to maxPosition; mode 3 needs the position within limitPosition and within 100 us
 * after stableSince. getRate and the eligibility checks share these gates, and reset returns to
 * mode 1 with every bound cleared.
 */
package app.playback;

public final class PlaybackSpeedPolicy {

	private static final int RATE_NORMAL = 1000;
	private static final int RATE_EARLY = 1020;
	private static final int RATE_MID = 1050;
	private static final int RATE_DEFAULT = 1080;
	private static final long RANGE_START_US = 80_000L;
	private static final long RANGE_LONG_START_US = 100_000L;
	private static final long RANGE_MIDDLE_START_US = 120_000L;
	private static final long RANGE_END_US = 180_000L;
	private static final long STABLE_WINDOW_US = 100L;
	public int mode = 1;
	public int currentRate = RATE_NORMAL;
	public long minPosition;
	public long maxPosition;
	public long limitPosition;
	public long lastSeekPosition = Long.MIN_VALUE;
	public long stableSince = -1;
	public long lastCheckTime = -1;
	public boolean pendingReset;

	public static boolean isSet(final long value) {
		return value != Long.MIN_VALUE;
	}

	public static long addClamped(final long value, final long delta) {
		// Negative values count as zero before the sum saturates. For example, addClamped(-5, 10)
		// is 10 and addClamped(Long.MAX_VALUE, 1) is Long.MAX_VALUE.
		final long base = Math.max(0, value);
		return base <= Long.MAX_VALUE - delta ? base + delta : Long.MAX_VALUE;
	}

	/**
	 * For example, 110000 falls in the 100000 band and gives 1050, while 180000 gives 1000 again.
	 */
	public static int rateForPosition(final long presentationTimeUs) {
		if (presentationTimeUs >= RANGE_END_US) {
			return RATE_NORMAL;
		}
		if (presentationTimeUs >= RANGE_MIDDLE_START_US
				&& presentationTimeUs < RANGE_END_US) {
			return RATE_DEFAULT;
		}
		if (presentationTimeUs >= RANGE_LONG_START_US) {
			return RATE_MID;
		}
		if (presentationTimeUs >= RANGE_START_US) {
			return RATE_EARLY;
		}
		return RATE_NORMAL;
	}

	/**
	 * Holds from 80000 us up, when either mode's conditions are met; mode 2 already requires that
	 * lower bound.
	 */
	public final boolean isSpeedUpEligible(final long presentationTimeUs, final long presentationPositionUs) {
		return (isModeThreeEligible(presentationTimeUs, presentationPositionUs)
				|| isModeTwoEligible(presentationTimeUs, presentationPositionUs))
				&& presentationTimeUs >= RANGE_START_US;
	}

	public final boolean isMidRangeEligible(final long presentationTimeUs, final long presentationPositionUs) {
		return (isModeThreeEligible(presentationTimeUs, presentationPositionUs)
				|| isModeTwoEligible(presentationTimeUs, presentationPositionUs))
				&& presentationTimeUs >= RANGE_MIDDLE_START_US
				&& presentationTimeUs < RANGE_END_US;
	}

	public final boolean isRecentlyStable(final long presentationPositionUs) {
		// A negative stableSince means no stable point is recorded. Positions before it, or more
		// than 100 us after it, fail.
		return stableSince >= 0
				&& presentationPositionUs >= stableSince
				&& presentationPositionUs - stableSince <= STABLE_WINDOW_US;
	}

	public final boolean isModeThreeEligible(final long presentationTimeUs, final long presentationPositionUs) {
		return mode == 3
				&& presentationPositionUs >= 0
				&& presentationPositionUs <= limitPosition
				&& isSet(presentationTimeUs)
				&& presentationTimeUs < RANGE_END_US
				&& lastSeekPosition != Long.MIN_VALUE
				&& isRecentlyStable(presentationPositionUs);
	}

	public final boolean isModeTwoEligible(final long presentationTimeUs, final long presentationPositionUs) {
		return mode == 2
				&& isSet(presentationTimeUs)
				&& presentationTimeUs >= RANGE_START_US
				&& presentationTimeUs < RANGE_END_US
				&& presentationPositionUs >= minPosition
				&& presentationPositionUs <= maxPosition;
	}

	/**
	 * Checks only the upper position bounds, maxPosition for mode 2 and limitPosition for mode 3.
	 * Mode 3 must also be recently stable, and a midiTime of 180000 or more always gives normal
	 * speed.
	 */
	public final int getRate(final long midiTime, final long presentationPositionUs) {
		if (mode == 1
				|| midiTime >= RANGE_END_US
				|| presentationPositionUs < 0
				|| mode == 3 && !isRecentlyStable(presentationPositionUs)) {
			return RATE_NORMAL;
		}
		if (mode == 2 && presentationPositionUs > maxPosition) {
			return RATE_NORMAL;
		}
		if (mode == 3 && presentationPositionUs > limitPosition) {
			return RATE_NORMAL;
		}
		return rateForPosition(midiTime);
	}

	/**
	 * Clears every bound, so a later mode switch has to set its positions again.
	 */
	public final void reset() {
		mode = 1;
		currentRate = RATE_NORMAL;
		minPosition = maxPosition = limitPosition = 0;
		lastSeekPosition = Long.MIN_VALUE;
		stableSince = lastCheckTime = -1;
		pendingReset = false;
	}

	/** A latency counts toward stability only while set and below the end of the speed-up range. */
	public static boolean isInTargetBand(final long latencyUs) {
		return isSet(latencyUs) && latencyUs >= 0 && latencyUs < RANGE_END_US;
	}

	/** A new ramp starts only after the mode-3 return window. */
	public final boolean canAdjust(final long nowMs) {
		return nowMs >= limitPosition;
	}
}
