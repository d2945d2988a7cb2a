package app.playback;

import android.os.Build;

public final class RenderGate {
	public boolean active;

	public RenderGate() {}

	public RenderGate(final boolean active) {
		this.active = active;
	}

	public boolean updateGate(
			final int api,
			final boolean claimed,
			final boolean ready,
			final boolean blocked
	) {
		// Blocking only happens on API levels KITKAT through LOLLIPOP_MR1.
		final boolean apiGuarded = api >= Build.VERSION_CODES.KITKAT
				&& api <= Build.VERSION_CODES.LOLLIPOP_MR1;
		final boolean requested = claimed || active;
		final boolean shouldBlock = apiGuarded && (ready || requested && blocked);
		// active stays set only while blocking for a request; once cleared, it needs a new claim.
		active = shouldBlock && requested;
		return shouldBlock;
	}

	public synchronized void releaseWaiters() {
		active = false;
		notifyAll();
	}

	/** Set when the last output pass has to be tried again. */
	public volatile boolean retry;

	/** True while no render pass holds the gate. */
	public synchronized boolean isIdle() {
		return !active;
	}
}
