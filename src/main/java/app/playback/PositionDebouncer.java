package app.playback;

public final class PositionDebouncer {

	private static final long UNSET = Long.MIN_VALUE;
	private static final long INVALID_GENERATION = 0;

	public long generation;
	public long version;
	public long lastSeenVersion;
	public long lastPosition = UNSET;
	public long pendingSince = -1;
	public boolean frozen;
	public boolean flagged;

	public final synchronized boolean checkStable(long nowUs) {
		if (frozen || version == lastSeenVersion) return false;
		lastSeenVersion = version;
		// Returns true once per new version, and only if the move happened at most 250 µs before
		// nowUs.
		return pendingSince >= 0
				&& nowUs >= pendingSince
				&& nowUs - pendingSince <= 250;
	}

	public final synchronized boolean onPosition(
			long generation,
			long absolutePositionUs,
			long nowUs,
			boolean prepared,
			boolean paused
	) {
		// Reports tagged with an older generation are ignored.
		if (generation != this.generation) return false;
		// Unprepared, paused, negative or backward positions trigger invalidate, which advances
		// generation, and then return true.
		if (!prepared || paused || absolutePositionUs < 0
				|| (lastPosition != UNSET && absolutePositionUs < lastPosition)) {
			invalidate();
			return true;
		}
		// The first position after invalidation only sets the baseline.
		if (lastPosition == UNSET) {
			lastPosition = absolutePositionUs;
			lastSeenVersion = version;
			pendingSince = -1;
			return false;
		}
		if (absolutePositionUs == lastPosition) return false;
		lastPosition = absolutePositionUs;
		pendingSince = nowUs;
		version++;
		// A move while frozen unfreezes the debouncer and raises the flag that consumeFlag reads
		// once.
		if (frozen) {
			frozen = false;
			flagged = true;
		}
		return false;
	}

	public final synchronized void invalidate() {
		generation++;
		lastPosition = UNSET;
		pendingSince = -1;
		lastSeenVersion = INVALID_GENERATION;
		version = INVALID_GENERATION;
		flagged = false;
	}

	public final synchronized void freeze() {
		invalidate();
		frozen = true;
		flagged = false;
	}

	public final synchronized void unfreeze() {
		invalidate();
		frozen = false;
		flagged = false;
	}

	public final synchronized boolean consumeFlag() {
		boolean result = flagged;
		flagged = false;
		return result;
	}

	// ---------------------------------------------------------------------------------------
	// Playback-head estimate state (the audio pipeline's positionDebouncer role).

	/** Unwraps the 32-bit playback head into a growing frame count. */
	public final timing.TimestampCache headTracker = new timing.TimestampCache();
	/** Last unwrapped playback head, in frames. */
	public long headPosition;
	/** Frame position of the last accepted AudioTimestamp, and when (System.nanoTime) it was taken. */
	public long anchorPosition;
	public long anchorNanos;
	public boolean anchorValid;
	/** Whether AudioTimestamp frame positions are still moving forward. */
	public boolean timestampAdvancing;
	public long lastTimestampFrames = Long.MIN_VALUE;
	/** When the timestamp frame position last moved forward. */
	public long timestampAdvanceNanos;
	/** When the position was last resolved. */
	public long lastUpdateNanos;
	/** Set by reset and consumed by the next position resolution. */
	public boolean resetPending;

	/** Forgets every position and timestamp anchor; the next resolution starts over. */
	public final synchronized void reset() {
		invalidate();
		frozen = false;
		headPosition = 0L;
		anchorPosition = 0L;
		anchorNanos = 0L;
		anchorValid = false;
		timestampAdvancing = false;
		lastTimestampFrames = Long.MIN_VALUE;
		timestampAdvanceNanos = 0L;
		lastUpdateNanos = 0L;
		resetPending = true;
	}
}
