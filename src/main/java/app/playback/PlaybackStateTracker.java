/*
 * Tracks the health of a playback device with request flags, timers, counters and a text state of
 * IDLE, RECOVERING or FAILED. onFailure records the failure's label, clears the timers and the
 * owner, and then either schedules a retry with a growing delay or marks the tracker failed.
 * toDebugString reports the counters, the progress age and the remaining retry time as a
 * JSON-style object.
 */
package app.playback;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PlaybackStateTracker {

	public final AtomicBoolean stopRequested = new AtomicBoolean();
	public final AtomicBoolean resetRequested = new AtomicBoolean();
	public AudioTrackHolder owner;
	public volatile int consecutiveRecoveries;
	public long pendingCount;
	public long lastPlayTime = -1;
	public long headStartTime = -1;
	public long lastProgressTime = -1;
	public long stallTime = -1;
	public long anchorTime;
	public volatile int holdMask;
	public volatile boolean actualPlaying;
	public volatile boolean failed;
	public volatile long playCount;
	public volatile long pauseCount;
	public volatile long failureCount;
	public volatile long recoveryCount;
	public volatile long retryAtMs;
	public volatile String state = "IDLE";
	public volatile String lastFailure = "";
	public volatile long headProgressTimeMs = -1;
	public volatile long headFrames;

	public final boolean consumeResetRequest() {
		// Reads and clears the flag in one atomic step, so only one caller sees each request.
		return resetRequested.getAndSet(false);
	}

	public final boolean isStopRequested() {
		return stopRequested.get();
	}

	/**
	 * Allows three consecutive recoveries, with retry delays of 0, 100 and 250 ms. For example, a
	 * third recoverable failure sets retryAtMs to now + 250; a fourth, or any non-recoverable one,
	 * sets FAILED and returns false. Nothing here resets the consecutive count.
	 */
	public final boolean onFailure(Exception e, long nowMs, boolean recoverable) {
		failureCount++;
		// Exceptions of other types are labelled DEVICE_EXCEPTION.
		lastFailure = e instanceof ReleaseFailedException ? "FINAL_RELEASE_FAILED" :
				e instanceof PlaybackStateException ? ((PlaybackStateException) e).message :
						e instanceof CodecStateException ?
								((CodecStateException) e).detail : "DEVICE_EXCEPTION";
		clearTimers();
		owner = null;
		actualPlaying = false;
		if (recoverable && consecutiveRecoveries < 3) {
			consecutiveRecoveries++;
			recoveryCount++;
			retryAtMs = nowMs + (consecutiveRecoveries == 1 ? 0 :
					consecutiveRecoveries == 2 ? 100 : 250);
			state = "RECOVERING";
			return true;
		}
		failed = true;
		state = "FAILED";
		return false;
	}

	public final void clearTimers() {
		pendingCount = 0;
		headStartTime = -1;
		lastProgressTime = -1;
		stallTime = -1;
	}

	public final String toDebugString(long nowMs) {
		long progressMs = headProgressTimeMs;
		// The age is -1 when no progress time is recorded, and the clamp keeps a future progress
		// time at 0.
		long age = progressMs < 0 ? -1 : Math.max(0, nowMs - progressMs);
		return "{" +
				"\"state\":\"" + state + "\"," +
				"\"holdMask\":" + holdMask + "," +
				"\"actualPlaying\":" + actualPlaying + "," +
				"\"playCount\":" + playCount + "," +
				"\"pauseCount\":" + pauseCount + "," +
				"\"failureCount\":" + failureCount + "," +
				"\"recoveryCount\":" + recoveryCount + "," +
				"\"consecutiveRecoveries\":" + consecutiveRecoveries + "," +
				"\"lastFailure\":\"" + lastFailure + "\"," +
				"\"headFrames\":" + headFrames + "," +
				"\"headProgressAgeMs\":" + age + "," +
				"\"retryRemainingMs\":" + Math.max(0, retryAtMs - nowMs) +
				"}";
	}

	/** Whether a device failure is being recovered. */
	public final boolean isRecovering() { return "RECOVERING".equals(state); }

	/** Whether some party holds the buffer. */
	public final boolean isHolding() { return holdMask != 0; }
}
