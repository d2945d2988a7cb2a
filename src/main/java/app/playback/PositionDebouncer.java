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
}
