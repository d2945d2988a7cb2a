package app.playback;

/** Tracks output and submission times per generation and the pending release window. */
public final class FrameDropTracker {
    /**
     * Long.MIN_VALUE marks every time field as unset, and setGeneration restores that.
     */
    public long generation = Long.MIN_VALUE;
    public long latestUs = Long.MIN_VALUE;
    public long limitUs = Long.MIN_VALUE;
    public long startUs = Long.MIN_VALUE;
    public long expiryNs;
    public long endUs = Long.MIN_VALUE;
    public int pendingCount;

    /** Adds a 20 ms margin to a non-negative time, saturating at {@link Long#MAX_VALUE}. */
    public static long addGuardMargin(long timeUs) {
        // Example: 1_000_000 gives 1_020_000, and -5 gives 20_000. Values near the maximum
        // saturate instead of wrapping negative.
        timeUs = Math.max(0L, timeUs);
        return timeUs > Long.MAX_VALUE - 20L * 1000L ? Long.MAX_VALUE : timeUs + 20L * 1000L;
    }

    public final synchronized void setGeneration(long generation) {
        this.generation = generation;
        latestUs = Long.MIN_VALUE;
        limitUs = Long.MIN_VALUE;
        startUs = Long.MIN_VALUE;
        endUs = Long.MIN_VALUE;
        pendingCount = 0;
    }

    public final synchronized void onOutputChanged(long generation, long presentationTimeUs) {
        if (generation != this.generation) {
            return;
        }
        // A new output resets the submission count.
        latestUs = addGuardMargin(presentationTimeUs);
        pendingCount = 0;
        if (startUs == generation && endUs < latestUs) {
            reset();
        }
    }

    public final synchronized void onFrameSubmitted(long generation, long presentationTimeUs) {
        // The time must equal latestUs, the already margined output time. An output at 1_000_000
        // sets 1_020_000, and a submission at 1_020_000 moves latest and limit to 1_040_000.
        if (generation != this.generation || presentationTimeUs != latestUs) {
            return;
        }
        latestUs = addGuardMargin(presentationTimeUs);
        limitUs = latestUs;
        if (startUs == generation && endUs < limitUs) {
            reset();
        }
        pendingCount++;
    }

    public final synchronized boolean isWithinLimit(long generation, long presentationTimeUs) {
        // An unset limit admits nothing. With limit 1_040_000, a time of 1_020_000 passes and
        // 1_020_001 fails.
        return generation == this.generation
                && limitUs != Long.MIN_VALUE
                && addGuardMargin(presentationTimeUs) <= limitUs;
    }

    /** Returns the delay in ms, rounded up and capped at 20, until the pending window expires. */
    public final synchronized long remainingDelayMs(long generation, long nowNs) {
        long delayMs = Math.max(0L, 20L);
        if (generation != this.generation || startUs != generation || endUs == Long.MIN_VALUE || endUs != latestUs) {
            return delayMs;
        }
        long remainingNs = expiryNs - nowNs;
        // Rounds up: 1_500_000 ns remaining gives 2 ms, and 30 ms remaining is capped to 20.
        return remainingNs <= 0L
                ? 0L
                : Math.min(delayMs, remainingNs / 1000000L + (remainingNs % 1000000L != 0L ? 1L : 0L));
    }

    /**
     * Clears only the window; latest, limit and pending count stay.
     */
    public final synchronized void reset() {
        startUs = Long.MIN_VALUE;
        endUs = Long.MIN_VALUE;
    }

    // ---------------------------------------------------------------------------------------
    // Send pacing of audio units (opus): sentUntilNs is the System.nanoTime at which the audio
    // already handed to the decoder runs out, before the clock offset is applied.

    /** Audio is paced to stay this far ahead of its playback. */
    public static final long PACING_LEAD_US = 40_000L;

    /** Polls never wait longer than this. */
    public static final long MAX_POLL_WAIT_US = 20L;

    public long sentUntilNs = Long.MIN_VALUE;

    /** When the sent audio runs out, shifted by the clock offset; MIN_VALUE before any unit was sent. */
    private long dueNs(long clockOffsetUs) {
        return sentUntilNs == Long.MIN_VALUE ? Long.MIN_VALUE : sentUntilNs + clockOffsetUs * 1000L;
    }

    /**
     * How long to wait (microseconds, 0 to 20) for the next unit: no wait while less than
     * PACING_LEAD_US of sent audio is left, else the full poll step.
     */
    public final synchronized long nextDelay(long clockOffsetUs, long nowNs) {
        long due = dueNs(clockOffsetUs);
        if (due == Long.MIN_VALUE) {
            return 0L;
        }
        long leftUs = (due - nowNs) / 1000L;
        return leftUs <= PACING_LEAD_US ? 0L : MAX_POLL_WAIT_US;
    }

    /**
     * True when a unit of durationUs would start playing late: the sent audio ran out more than
     * one unit length ago. Nothing is late before the first unit was sent.
     */
    public final synchronized boolean isDue(long clockOffsetUs, long durationUs) {
        long due = dueNs(clockOffsetUs);
        return due != Long.MIN_VALUE && System.nanoTime() - due > Math.max(0L, durationUs) * 1000L;
    }

    /** A unit of durationUs was handed to the decoder: it plays after the audio already sent. */
    public final synchronized void markSent(long clockOffsetUs, long durationUs) {
        long now = System.nanoTime();
        long start = sentUntilNs == Long.MIN_VALUE || sentUntilNs < now ? now : sentUntilNs;
        sentUntilNs = start + Math.max(0L, durationUs) * 1000L;
    }
}
