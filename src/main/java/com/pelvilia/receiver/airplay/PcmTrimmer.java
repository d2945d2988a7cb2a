package com.pelvilia.receiver.airplay;

/**
 * How much late PCM to drop before writing.
 */
public final class PcmTrimmer {
    private PcmTrimmer() {
    }

    /**
     * The frames from position (of limit) whose time is already past trimUs, given that the frame
     * at position plays at scheduledUs. For example, 10 ms late at 44100 Hz skips 441 frames.
     */
    public static int framesToSkip(int position, int limit, int sampleRate, long scheduledUs, long trimUs) {
        long lateUs = trimUs - scheduledUs;
        if (lateUs <= 0L || sampleRate <= 0 || limit <= position) return 0;
        long frames = (lateUs * sampleRate + 999_999L) / 1_000_000L;
        return (int) Math.min(frames, (long) (limit - position));
    }
}
