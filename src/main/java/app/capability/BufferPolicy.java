/*
 * Holds an immutable set of buffering limits in milliseconds (prefill, maximum, low watermark,
 * target, reserve and a latency cap), together with a mode, a stream count, an adaptive flag and
 * five preset instances. resolve chooses a preset from a LiveTransportPlan's contentProfile and
 * clamps most of its durations to the plan's latency budget. With no plan, it returns the caller's
 * override, or DISABLED. equals and hashCode cover all nine fields, so policies compare by value.
 */
package app.capability;

import com.pelvilia.receiver.airplay.AirPlayStatusCodes;

/** Policy describing how much media data a playback technology may queue. */
public final class BufferPolicy {
    /** Default policy without buffering targets. */
    public static final BufferPolicy DISABLED = new BufferPolicy(
            1,
            1,
            0,
            0,
            0,
            0,
            0,
            0,
            false
    );

    /** Base policy for the game content profile. */
    public static final BufferPolicy GAME_LIVE = new BufferPolicy(
            2,
            2,
            150,
            500,
            50,
            100,
            150,
            800,
            true
    );

    /** Base policy for the video content profile. */
    public static final BufferPolicy REGULAR_LIVE = new BufferPolicy(
            2,
            3,
            2_000,
            4_000,
            500,
            1_000,
            2_000,
            2_000,
            true
    );

    /** Base policy for the split A/V content profile. */
    public static final BufferPolicy SPLIT_AV = new BufferPolicy(
            2,
            4,
            150,
            500,
            50,
            100,
            150,
            800,
            true
    );

    /** Relaxed policy with a large maximum buffer. */
    public static final BufferPolicy RELAXED = new BufferPolicy(
            1,
            1,
            2_000,
            12_000,
            500,
            1_500,
            2_000,
            0,
            true
    );

    /**
     * The presets use 1 (DISABLED, RELAXED) or 2, and every policy built by resolve has mode 2.
     */
    public final int mode;
    public final int streamCount;
    public final int prefillMs;
    public final int maxBufferMs;
    public final int lowWatermarkMs;
    public final int targetMs;
    public final int reserveMs;
    /**
     * resolve copies this from the base preset without clamping it to the latency budget, unlike
     * prefill, target and reserve.
     */
    public final int maxLatencyMs;
    public final boolean adaptive;

    public BufferPolicy(
            int mode,
            int streamCount,
            int prefillMs,
            int maxBufferMs,
            int lowWatermarkMs,
            int targetMs,
            int reserveMs,
            int maxLatencyMs,
            boolean adaptive
    ) {
        this.mode = mode;
        // Zero is stored as 1; any other value, negatives included, is kept as given.
        this.streamCount = streamCount == 0 ? 1 : streamCount;
        this.prefillMs = prefillMs;
        this.maxBufferMs = maxBufferMs;
        this.lowWatermarkMs = lowWatermarkMs;
        this.targetMs = targetMs;
        this.reserveMs = reserveMs;
        this.maxLatencyMs = maxLatencyMs;
        this.adaptive = adaptive;
    }

    /**
     * Without a plan, returns the override (or DISABLED); otherwise derives a policy from the
     * plan's content profile, clamped to its latency budget.
     */
    public static BufferPolicy resolve(BufferPolicy override, LiveTransportPlan plan) {
        // A null override falls back to DISABLED, so this path never returns null.
        if (plan == null) return override == null ? DISABLED : override;
        // Profile 3 picks REGULAR_LIVE, 4 picks SPLIT_AV and 2 picks GAME_LIVE. Anything else
        // picks DISABLED, including the 1 a plan stores for profile 0, and DISABLED's zero
        // durations then pass through the clamps unchanged.
        BufferPolicy base = plan.contentProfile == 3
                ? REGULAR_LIVE
                : plan.contentProfile == 4
                ? SPLIT_AV
                : plan.contentProfile == 2 ? GAME_LIVE : DISABLED;
        // Example with budget 200, initial buffer 50 and profile 2: initial = min(200, 50) = 50,
        // prefill = min(150, 200) = 150, target = min(200, max(50, 100)) = 100, reserve = min(150,
        // 200) = 150.
        int initial = Math.min(plan.latencyBudgetMs, plan.initialBufferMs);
        int prefill = Math.min(base.prefillMs, plan.latencyBudgetMs);
        int target = Math.min(plan.latencyBudgetMs, Math.max(initial, base.targetMs));
        int reserve = Math.min(base.reserveMs, plan.latencyBudgetMs);
        // The base preset's maxBufferMs and lowWatermarkMs are not used here: the latency budget
        // becomes maxBufferMs, the clamped initial buffer becomes lowWatermarkMs, and streamCount
        // receives the content profile number.
        return new BufferPolicy(
                2,
                plan.contentProfile,
                prefill,
                plan.latencyBudgetMs,
                initial,
                target,
                reserve,
                base.maxLatencyMs,
                true
        );
    }

    public final int getTargetMs() {
        return targetMs;
    }

    public final int getLowWatermarkMs() {
        return lowWatermarkMs;
    }

    public final int getStreamCount() {
        return streamCount;
    }

    public final int getMaxBufferMs() {
        return maxBufferMs;
    }

    public final int getReserveMs() {
        return reserveMs;
    }

    /**
     * resolve builds a new object on each call, so value equality is what lets two results from
     * equal plans match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BufferPolicy)) return false;
        BufferPolicy that = (BufferPolicy) o;
        return mode == that.mode
                && streamCount == that.streamCount
                && prefillMs == that.prefillMs
                && maxBufferMs == that.maxBufferMs
                && lowWatermarkMs == that.lowWatermarkMs
                && targetMs == that.targetMs
                && reserveMs == that.reserveMs
                && maxLatencyMs == that.maxLatencyMs
                && adaptive == that.adaptive;
    }

    public final int getPrefillMs() {
        return prefillMs;
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields as equals, so equal policies hash alike.
        int result = AirPlayStatusCodes.hashCodeOf(mode);
        result = 31 * result + AirPlayStatusCodes.hashCodeOf(streamCount);
        result = 31 * result + prefillMs;
        result = 31 * result + maxBufferMs;
        result = 31 * result + lowWatermarkMs;
        result = 31 * result + targetMs;
        result = 31 * result + reserveMs;
        result = 31 * result + maxLatencyMs;
        result = 31 * result + (adaptive ? 1 : 0);
        return result;
    }
}
