package app.image;

import app.task2.PositionTracker;

/**
 * Decode memory policy for photos. mode is the memory pressure level: 1 NORMAL, 2 CONSTRAINED,
 * 3 CRITICAL. doubleBuffer keeps the shown bitmap until the next one is ready, fade cross-fades
 * the two, and fastPath keeps fewer bitmaps around.
 */
public final class Coordinator {
    public final int mode;
    public final boolean doubleBuffer;
    public final boolean fade;
    public final boolean fastPath;

    public Coordinator(int mode, boolean doubleBuffer, boolean fade) {
        this.mode = mode;
        this.doubleBuffer = doubleBuffer;
        this.fade = fade;
        this.fastPath = mode != 1;
    }

    /**
     * The policy for the heap as it is now: NORMAL with double buffering and fading while at least
     * half the heap limit is free, CONSTRAINED (single buffer, still fading) above a quarter, and
     * CRITICAL below that. An unknown limit counts as NORMAL.
     */
    public static Coordinator current() {
        PositionTracker budget = PositionTracker.memorySnapshot();
        long limit = budget.minimum;
        long free = budget.maximum;
        if (limit <= 0L || free * 2L >= limit) {
            return new Coordinator(1, true, true);
        }
        if (free * 4L >= limit) {
            return new Coordinator(2, false, true);
        }
        return new Coordinator(3, false, false);
    }

    public static Coordinator getInstance() {
        return current();
    }

    public static Coordinator createDefault() {
        return current();
    }

    /** The single-buffered NORMAL policy that a decode plan falls back to. */
    public static Coordinator fallback() {
        return new Coordinator(1, false, false);
    }
}
