package app.throttle;

import app.access.CastSessionOwner;

import app.settings.DanmakuOptions;
import app.settings.LoadLimiter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Admission control for on-screen danmaku comments.
 *
 * <p>Caps the number of visible scrolling, top and bottom comments according to the
 * density and display area of the current {@link DanmakuOptions}, places scrolling
 * comments in lanes where they do not catch up with the previous comment of that lane,
 * keeps the last few admissions for {@link #VISIBLE_WINDOW} and reports the total
 * active count to {@link #limiter}.
 */
public final class ThrottleController {

	static final long VISIBLE_WINDOW = 30_000L;

	public final UptimeClock clock;
	public final LoadLimiter limiter;
	public final ArrayList<ActiveEntry> scrollItems = new ArrayList<>();
	public final ArrayList<ActiveEntry> topItems = new ArrayList<>();
	public final ArrayList<ActiveEntry> bottomItems = new ArrayList<>();
	public final LinkedList<TimestampedEvent> recentEvents = new LinkedList<>();
	public final ArrayList<ActiveEntry> combinedItems = new ArrayList<>();
	public final ArrayList<TimestampedEvent> recentWindow = new ArrayList<>();
	public float scrollPosition = 1920f;
	public float speedFactor = 1f;
	public int loadLevel;
	public final boolean trackingEnabled = true;
	/**
	 * -1 differs from any count, so the first updateLimiter call always reports.
	 */
	public int lastReportedLimit = -1;

	/**
	 * Creates a throttle controller backed by the given limiter.
	 *
	 * <p>If {@code limiter} is {@code null}, a new default instance is created.
	 *
	 * @param limiter the shared load limiter to broadcast count updates to,
	 *                or {@code null} to create a default instance
	 */
	public ThrottleController(LoadLimiter limiter) {
		this.clock = UptimeClock.instance;
		this.limiter = limiter != null ? limiter : new LoadLimiter();
	}

	/**
	 * Walks backwards so removals do not shift unvisited entries. Scroll entries carry expiresAt
	 * 0, so this is applied only to the top and bottom lists.
	 */
	public static void removeExpired(ArrayList<ActiveEntry> items, long now) {
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i).expiresAt <= now) {
				items.remove(i);
			}
		}
	}

	public synchronized ArrayList<ActiveEntry> snapshot() {
		combinedItems.clear();
		combinedItems.addAll(scrollItems);
		combinedItems.addAll(topItems);
		combinedItems.addAll(bottomItems);
		return new ArrayList<>(combinedItems);
	}

	/**
	 * Returns 1 when admitted, 2 when disabled, 4 under heavy load, 3 when full or no lane is
	 * free, 5 for an unknown or null category.
	 */
	public synchronized int tryEnqueue(CastSessionOwner item, float itemWidth) {
		DanmakuOptions opts = limiter.currentOptions();
		if (!opts.enabled) {
			return 2;
		}

		long now = clock.uptimeMillis();

		// Checked before the density cap: at load level 3 or above, no comment is admitted once 4
		// are active, whatever the density.
		if (loadLevel >= 3 && totalCount() >= 4) {
			return 4;
		}

		int densityLimit;
		String density = opts.density;
		boolean equals = "low".equals(density);
		if (equals) {
			densityLimit = 16;
		} else {
			boolean equals2 = "high".equals(density);
			if (equals2) {
				densityLimit = 50;
			} else {
				densityLimit = 32;
			}
		}
		if (totalCount() >= densityLimit) {
			return 3;
		}

		String category = (String) item.ownerAuthority;

		if ("scroll".equals(category)) {
			return tryScroll(item, itemWidth, opts, now);
		}

		if ("top".equals(category)) {
			return tryTopBottom(item, topItems, opts, now);
		}

		if ("bottom".equals(category)) {
			return tryTopBottom(item, bottomItems, opts, now);
		}

		return 5;
	}

	/**
	 * Not synchronized; callers must hold this object's lock, as tryEnqueue does. Lanes are tried
	 * from 0 upward and the first free one wins.
	 */
	public int tryScroll(CastSessionOwner item, float width, DanmakuOptions opts, long now) {
		float area = scrollPosition + width;
		float speed = 10_000f / speedFactor;
		// Speed to move scrollPosition plus the width in 10 s / speedFactor; width 80 at factor 1
		// gives 2000 px over 10 s, 200 px/s.
		float pxPerSec = area / (speed / 1_000f);

		int maxLanes = computeMaxCount(opts);

		for (int lane = 0; lane < maxLanes; lane++) {

			ActiveEntry lastInLane = null;
			for (int i = 0; i < scrollItems.size(); i++) {
				ActiveEntry e = scrollItems.get(i);
				if (e.index == lane) {
					lastInLane = e;
				}
			}

			float pos = scrollPosition;
			boolean isFree = true;

			if (lastInLane != null) {
				float lastPhysPos = lastInLane.velocity;
				// Right edge of the previous comment in this lane.
				float lastVisualStart = pos - (now - lastInLane.startTime) * lastPhysPos / 1_000f
						+ lastInLane.startOffset;

				// If the previous comment's right edge has not yet entered the screen, the lane is
				// taken.
				if (!(lastVisualStart > pos)) {
					// A new comment no faster than the previous one never catches it. Otherwise
					// the time to close the gap must be at least the time the previous one needs
					// to leave the screen.
					if (pxPerSec <= lastPhysPos) {
						isFree = true;
					} else if ((pos - lastVisualStart) / (pxPerSec - lastPhysPos)
							>= lastVisualStart / lastPhysPos) {
						isFree = true;
					} else {
						isFree = false;
					}
				} else {
					isFree = false;
				}
			}

			if (isFree) {
				// Scroll entries leave by position in updatePositions, not by expiresAt, so 0 is
				// passed.
				ActiveEntry entry = new ActiveEntry(item, lane, width, pxPerSec, now, 0);
				entry.position = scrollPosition;
				scrollItems.add(entry);
				recentEvents.addLast(new TimestampedEvent(item, now));
				while (recentEvents.size() > 3) {
					recentEvents.pollFirst();
				}
				updateLimiter();
				return 1;
			}
		}
		return 3;
	}

	private int tryTopBottom(CastSessionOwner item, List<ActiveEntry> list,
							 DanmakuOptions opts, long now) {
		int maxRows;
		String s = opts.density;
		boolean equals = "high".equals(s);
		if (equals) {
			maxRows = 2;
		} else {
			maxRows = 1;
		}

		if (list.size() >= maxRows) {
			return 3;
		}

		long expiry = now + 5_000L;
		int row = 0;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).index == row) {
				row++;
				i = -1;
			}
		}
		// The row index is the lowest row not held by an active entry; entries expire 5 s after
		// admission.
		list.add(new ActiveEntry(item, row, 0, 0, now, expiry));
		recentEvents.addLast(new TimestampedEvent(item, now));
		while (recentEvents.size() > 3) {
			recentEvents.pollFirst();
		}
		updateLimiter();
		return 1;
	}

	public synchronized void clear() {
		scrollItems.clear();
		topItems.clear();
		bottomItems.clear();
		updateLimiter();
	}

	/**
	 * Copies all active entries into the provided list.
	 *
	 * @param out the list to populate; if {@code null}, this method does nothing
	 */
	public synchronized void copyAllTo(ArrayList<ActiveEntry> out) {
		if (out == null) {
			return;
		}
		out.clear();
		out.addAll(scrollItems);
		out.addAll(topItems);
		out.addAll(bottomItems);
	}

	/**
	 * Copies the recent enqueue event entries (within {@link #VISIBLE_WINDOW})
	 * into the provided list.
	 *
	 * @param out the list to populate; if {@code null}, this method does nothing
	 */
	public synchronized void copyRecentTo(ArrayList<TimestampedEvent> out) {
		if (out == null) {
			return;
		}
		out.clear();
		out.addAll(collectRecentEvents());
	}

	/**
	 * Returns the number of scroll lanes based on the current density multiplier,
	 * area multiplier, and load level.
	 *
	 * @param opts current danmaku options
	 * @return number of lanes (minimum 1)
	 */
	public int computeMaxCount(DanmakuOptions opts) {
		float dm = 1f;
		String density = opts.density;
		boolean equals = "low".equals(density);
		if (equals) {
			dm = 2f;
		} else {
			boolean equals2 = "high".equals(density);
			if (equals2) {
				dm = 6f;
			} else {
				dm = 4f;
			}
		}

		float am = 1f;
		String fraction = opts.fraction;
		boolean b = "quarter".equals(fraction);
		if (b) {
			am = 0.25f;
		} else {
			boolean b2 = "half".equals(fraction);
			if (b2) {
				am = 0.5f;
			} else {
				boolean b3 = "threeQuarter".equals(fraction);
				if (b3) {
					am = 0.75f;
				} else {
					am = 1f;
				}
			}
		}

		float am2 = am;
		float dm2 = dm;
		float product = dm2 * am2;
		// The rounded product of the density and area multipliers, at least 1. High density on
		// half the area gives 6 × 0.5 = 3 lanes, and load halves that to 1.
		int computed = Math.max(1, Math.round(product));

		if (loadLevel >= 1) {
			computed = Math.max(1, computed / 2);
		}

		return computed;
	}

	/**
	 * Returns the current load level.
	 *
	 * @return the load level
	 */
	public synchronized int getLoadLevel() {
		return loadLevel;
	}

	/**
	 * Returns whether any active entries exist.
	 *
	 * @return {@code true} if there is at least one active entry
	 */
	public synchronized boolean hasEntries() {
		return !scrollItems.isEmpty() || !topItems.isEmpty() || !bottomItems.isEmpty();
	}

	/**
	 * Returns the delay in milliseconds until the next recent event expires
	 * from the visibility window.
	 *
	 * @return the delay, or {@code Long.MAX_VALUE} if no recent events exist
	 */
	public synchronized long timeUntilNextExpiry() {
		if (recentEvents.isEmpty()) {
			return Long.MAX_VALUE;
		}

		TimestampedEvent oldest = recentEvents.peekFirst();
		long elapsed = clock.uptimeMillis() - oldest.timestamp;
		return Math.max(0, VISIBLE_WINDOW - elapsed);
	}

	public void updateLimiter() {
		int total = totalCount();
		if (total == lastReportedLimit) {
			return;
		}
		lastReportedLimit = total;
		// The limiter is shared, so its field is written under its own lock.
		synchronized (limiter) {
			limiter.limit = Math.max(0, total);
		}
	}

	/**
	 * Returns a snapshot of recent enqueue events within {@link #VISIBLE_WINDOW}.
	 *
	 * @return list of events
	 */
	public synchronized ArrayList<TimestampedEvent> copyRecentEvents() {
		return new ArrayList<>(collectRecentEvents());
	}

	/**
	 * Returns the shared recentWindow buffer, overwritten on every call, so callers copy it while
	 * holding the lock.
	 */
	public ArrayList<TimestampedEvent> collectRecentEvents() {
		recentWindow.clear();
		if (!trackingEnabled) {
			return recentWindow;
		}
		DanmakuOptions opts = limiter.currentOptions();
		String fraction = opts.fraction;
		if ("quarter".equals(fraction)) {
			return recentWindow;
		}
		long now = clock.uptimeMillis();
		for (TimestampedEvent e : recentEvents) {
			long elapsed = now - e.timestamp;
			if (elapsed < VISIBLE_WINDOW) {
				recentWindow.add(e);
			}
		}
		return recentWindow;
	}

	public synchronized void setSpeedFactor(float speedFactor) {
		// Clamped to 0.5–2, so a scroll comment takes between 20 s and 5 s to cross.
		this.speedFactor = Math.max(0.5f, Math.min(2f, speedFactor));
	}

	public synchronized void prune() {
		long now = clock.uptimeMillis();

		DanmakuOptions opts = limiter.currentOptions();
		boolean enabled = opts.enabled;
		if (!enabled) {

			boolean scroll = !scrollItems.isEmpty();
			if (scroll) {
				scrollItems.clear();
				topItems.clear();
				bottomItems.clear();
			} else {
				boolean top = !topItems.isEmpty();
				if (top) {
					scrollItems.clear();
					topItems.clear();
					bottomItems.clear();
				} else {
					boolean bottom = !bottomItems.isEmpty();
					if (bottom) {
						scrollItems.clear();
						topItems.clear();
						bottomItems.clear();
					}
				}
			}
		} else {

			updatePositions(now);
			removeExpired(topItems, now);
			removeExpired(bottomItems, now);
		}

		// Events are appended in time order, so expiry stops at the first one still inside the
		// window.
		while (!recentEvents.isEmpty()) {
			TimestampedEvent oldest = recentEvents.peekFirst();
			long elapsed = now - oldest.timestamp;
			if (elapsed < VISIBLE_WINDOW) {
				break;
			}
			recentEvents.pollFirst();
		}

		updateLimiter();
	}

	public int totalCount() {
		int s1 = scrollItems.size();
		int s2 = topItems.size();
		int t1 = s1 + s2;
		int t2 = bottomItems.size();
		int t3 = t1 + t2;
		return t3;
	}

	public void updatePositions(long now) {
		for (int i = scrollItems.size() - 1; i >= 0; i--) {
			ActiveEntry e = scrollItems.get(i);
			// Left edge of the comment; at 200 px/s after 5 s this is 1920 − 1000 = 920. The entry
			// is removed once its right edge passes 0.
			float newPosition = scrollPosition - e.velocity * (now - e.startTime) / 1_000f;
			float remaining = e.startOffset + newPosition;
			if (remaining < 0) {
				scrollItems.remove(i);
			} else {
				e.position = newPosition;
			}
		}
	}
}
