package support;

import java.util.Arrays;

import timing.ClockMapping;

/**
 * Maps the sender's capture timestamps (µs) to the local System.nanoTime() clock (µs). The first
 * video packet sets the origin; once audio plays, its presented positions take over as the clock,
 * the offset being the median of the last windowSize observations. Guarded by its own monitor.
 */
public final class TimeMapper {
    public final int windowSize;
    public Object mapping;
    public final long[] audioOffsets;
    public int audioCount;
    public int audioNext;

    public TimeMapper(int windowSize) {
        this.windowSize = windowSize;
        this.audioOffsets = new long[windowSize];
    }

    public synchronized void setOrigin(long streamTimeUs, long nowNs) {
        mapping = new ClockMapping(nowNs / 1000L - streamTimeUs);
        audioCount = 0;
        audioNext = 0;
    }

    /** Local time (µs) at which the video frame with this timestamp is due; now when unmapped. */
    public synchronized long mapTime(long streamTimeUs, long nowNs) {
        ClockMapping current = (ClockMapping) mapping;
        return current == null ? nowNs / 1000L : current.map(streamTimeUs);
    }

    /** Local time (µs) at which the audio with this timestamp is due; now when unmapped. */
    public synchronized long mapAudio(long streamTimeUs, long nowNs) {
        return mapTime(streamTimeUs, nowNs);
    }

    /** Records that the audio at streamTimeUs was presented at presentedNs. */
    public synchronized void recordAudio(long streamTimeUs, long presentedNs, long nowNs) {
        if (presentedNs <= 0L || presentedNs > nowNs) {
            return;
        }
        audioOffsets[audioNext] = presentedNs / 1000L - streamTimeUs;
        audioNext = (audioNext + 1) % windowSize;
        if (audioCount < windowSize) {
            audioCount++;
        }
        long[] sorted = Arrays.copyOf(audioOffsets, audioCount);
        Arrays.sort(sorted);
        mapping = new ClockMapping(sorted[audioCount / 2]);
    }
}
