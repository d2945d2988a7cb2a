/*
 * Buffers encoded samples between a producer calling queueSample and a consumer blocking in
 * dequeueSample, with every public entry point synchronized on the instance and waiters woken by
 * notifyAll. Capacity is bounded by sample count, total sps plus pps bytes, and the age of the
 * head sample. Each clear bumps a generation counter that is stamped on queued samples, so
 * isValidSample rejects samples taken before a reset. In passthrough mode, overflow or expiry
 * resets into drain mode, which refuses ordinary samples until an annexB sample is queued,
 * dequeued and handed back through releaseSyncSample. On dequeue, computeTrimming sets trim fields
 * on AAC and Opus samples.
 */
package app.playback;

import java.util.ArrayDeque;

/**
 * Bounded buffer of encoded samples with count, age and byte limits.
 *
 * <p>Dequeued AAC and Opus samples get a trim count derived from the
 * timestamp gap to the previous sample of the same format.
 */
public final class SampleQueue {
    public final int maxSamples;
    public final long maxAgeMs;
    public final long maxBytes;
    public final boolean passthrough;
    public final ArrayDeque<CodecConfig> queue = new ArrayDeque<>();
    public long bytesQueued;
    public long droppedSamples;
    public boolean released;
    public long generation = 1;
    public boolean drainMode;
    public CodecConfig syncSample;
    public PendingFrame anchor;
    public long minBufferedUs = Long.MIN_VALUE;
    public long anchorUs = Long.MIN_VALUE;

    /**
     * Returns the end of one frame after a start clamped to zero, saturating at Long.MAX_VALUE;
     * e.g. 960 samples at 48000 Hz is 20000 µs, so a start of 1000000 gives 1020000.
     */
    public static long computeDeadlineUs(long presentationTimeUs, int sampleRate, int frameSize) {
        if (sampleRate <= 0 || frameSize <= 0) return Math.max(0, presentationTimeUs);
        long frameUs = frameSize * 1_000_000L / sampleRate;
        long start = Math.max(0, presentationTimeUs);
        return frameUs > Long.MAX_VALUE - start ? Long.MAX_VALUE : start + frameUs;
    }

    /**
     * Floors keep the limits usable: at least 2 samples, 1 ms of age and 1024 bytes.
     */
    public SampleQueue(int maxSamples, long maxAgeMs, long maxBytes, boolean passthrough) {
        this.maxSamples = Math.max(2, maxSamples);
        this.maxAgeMs = Math.max(1, maxAgeMs);
        this.maxBytes = Math.max(1024, maxBytes);
        this.passthrough = passthrough;
    }

    public final synchronized void reset() {
        generation++;
        clearQueue();
        // A passthrough queue restarts in drain mode and waits for a new sync sample.
        drainMode = passthrough;
        syncSample = null;
        anchor = null;
        minBufferedUs = Long.MIN_VALUE;
        anchorUs = Long.MIN_VALUE;
    }

    public final synchronized void release() {
        released = true;
        generation++;
        // Cleared samples are not added to droppedSamples here, unlike clearQueue.
        queue.clear();
        bytesQueued = 0;
        syncSample = null;
        anchor = null;
        minBufferedUs = Long.MIN_VALUE;
        anchorUs = Long.MIN_VALUE;
        // Wakes consumers in dequeueSample, which then return null because the queue is empty.
        notifyAll();
    }

    public final synchronized boolean queueSample(CodecConfig sample) {
        if (released) return false;
        if (drainMode && syncSample == null && !sample.annexB && !sample.isPpsOnly()) {
            droppedSamples++;
            return false;
        }
        // The incoming sample's creation time serves as the current time; in passthrough this may
        // switch on drain mode, so the drain check is repeated below.
        trimExpired(sample.createdMs);
        if (drainMode) {
            if (syncSample == null && !sample.annexB && !sample.isPpsOnly()) {
                droppedSamples++;
                return false;
            }
            // A second annexB sample while one is still unreleased discards everything queued
            // after the older one.
            if (sample.annexB && syncSample != null) resetAndDrain();
        }
        // A sample's size is counted as its sps plus pps lengths, the same sum subtracted on
        // dequeue and expiry.
        long bytes = (long) sample.sps.length + sample.pps.length;
        // A passthrough sample larger than the whole byte budget can never fit, so the queue
        // drains instead of overflowing.
        if (passthrough && bytes > maxBytes) {
            resetAndDrain();
            droppedSamples++;
            return false;
        }
        // On overflow, annexB or PPS-only samples evict the whole queue; any other sample is
        // dropped. For example, a passthrough annexB sample arriving at the count limit clears the
        // queue, enters drain mode and becomes the sync sample, while in a non-passthrough queue
        // it just clears and disables drain.
        if (queue.size() >= maxSamples || bytesQueued + bytes > maxBytes) {
            if (sample.annexB || sample.isPpsOnly()) {
                clearQueue();
                generation++;
                if (passthrough && !sample.annexB) {
                    drainMode = true;
                    syncSample = null;
                } else if (sample.annexB) {
                    drainMode = passthrough;
                    syncSample = passthrough ? sample : null;
                }
            } else {
                if (passthrough) resetAndDrain();
                droppedSamples++;
                return false;
            }
        }
        if (drainMode && sample.annexB) syncSample = sample;
        // Stamping with the current generation lets isValidSample and releaseSyncSample detect
        // samples from before a later reset.
        sample.lastUpdate = generation;
        queue.addLast(sample);
        bytesQueued += bytes;
        notifyAll();
        return true;
    }

    public final synchronized void setFormat(int sampleRate, long timestampUs) {
        if (released || sampleRate <= 0) return;
        long timing = Math.max(0, timestampUs);
        anchor = new PendingFrame(timing, sampleRate, 960);
        if (minBufferedUs != timing) anchorUs = timing;
        minBufferedUs = computeDeadlineUs(timing, sampleRate, 960);
    }

    public final synchronized CodecConfig dequeueSample(long waitMs) throws InterruptedException {
        // The deadline uses System.nanoTime in milliseconds; a waitMs of zero or less returns
        // without waiting.
        long deadline = System.nanoTime() / 1_000_000 + Math.max(0, waitMs);
        while (queue.isEmpty() && !released) {
            long remaining = deadline - System.nanoTime() / 1_000_000;
            if (remaining <= 0) break;
            // The loop re-checks after each wake, so spurious wakeups and notifies for other
            // reasons are tolerated.
            wait(remaining);
        }
        CodecConfig first = queue.peekFirst();
        // While draining, ordinary samples queued behind the sync sample stay put until
        // releaseSyncSample ends drain mode, so this returns null even if samples are waiting.
        if (drainMode && first != null && !first.annexB && !first.isPpsOnly()) {
            return null;
        }
        CodecConfig sample = queue.pollFirst();
        if (sample != null) {
            bytesQueued = Math.max(0, bytesQueued - ((long) sample.sps.length + sample.pps.length));
            computeTrimming(sample);
        }
        return sample;
    }

    /** Sets the trim count of an AAC or Opus sample from the timestamp gap to the previous one of the same format. */
    public final void computeTrimming(CodecConfig frame) {
        int frameSize = 0;
        String profile = frame.profile;
        if (profile != null && "audio/mp4a-latm".equals(profile)) frameSize = 1024;
        else if (profile != null && "audio/opus".equals(profile)) frameSize = 960;
        if (frameSize <= 0 || frame.width <= 0) return;

        PendingFrame previous = anchor;
        long currentUs = frame.durationUs;
        PendingFrame current = new PendingFrame(currentUs, frame.width, frameSize);
        // The anchor restarts when there is no previous sample, the rate or frame size changed, or
        // the sample is already active or PPS-only.
        if (previous == null || previous.bufferIndex != frame.width || previous.flags != frameSize
                || frame.active || frame.isPpsOnly()) {
            anchor = current;
            // The configured range from setFormat is dropped when the format changes or the sample
            // is flagged, but kept for the first sample after setFormat has no previous.
            if (frame.active || frame.isPpsOnly() || previous != null
                    && (previous.bufferIndex != frame.width || previous.flags != frameSize)) {
                minBufferedUs = Long.MIN_VALUE;
                anchorUs = Long.MIN_VALUE;
            }
            return;
        }

        // An Opus sample ending at or before the configured deadline is already covered.
        if ("audio/opus".equals(profile) && minBufferedUs != Long.MIN_VALUE
                && computeDeadlineUs(currentUs, frame.width, frameSize) <= minBufferedUs) {
            frame.closed = true;
            return;
        }
        anchor = current;

        long previousUs = previous.presentationUs;
        long missingSamples = 0;
        // A timestamp that does not advance marks the sample active with channelCount 4 and no
        // trim.
        if (currentUs <= previousUs) {
            frame.frameCount = 0;
            frame.active = true;
            frame.channelCount = 4;
            return;
        }

        // The gap converts to whole frames with rounding, minus one for the current frame. At
        // 48000 Hz a 60000 µs gap is 2880 samples, plus 480 gives 3360, divided by 960 gives 3, so
        // 2 frames or 1920 samples are missing; a normal 20000 µs step gives 0.
        long previousDelta = currentUs - previousUs;
        if (previousDelta > 0 && frame.width > 0) {
            missingSamples = previousDelta > Long.MAX_VALUE / frame.width
                    ? Long.MAX_VALUE : previousDelta * frame.width;
        }
        long missingPackets = missingSamples >= Long.MAX_VALUE - 500_000L
                ? Long.MAX_VALUE : (missingSamples + 500_000L) / 1_000_000L;
        missingPackets = Math.max(0, missingPackets + frameSize / 2L);
        long roundedPackets = missingPackets / frameSize;
        missingPackets = Math.max(0, roundedPackets - 1);
        long missing = Math.max(0, missingPackets);
        long gapSamples = 0;
        if (missing > 0 && frameSize > 0) {
            gapSamples = missing > Long.MAX_VALUE / frameSize ? Long.MAX_VALUE : missing * frameSize;
        }
        long nativeTrims = Math.max(0, frame.frameCount);
        if ("audio/opus".equals(profile) && !frame.active && nativeTrims > 0
                && frame.channelCount != 2 && anchorUs != Long.MIN_VALUE
                && minBufferedUs != Long.MIN_VALUE) {
            // Subtract the part of the sample that overlaps the configured start range.
            long duration = nativeTrims * 1_000_000L / frame.width;
            // The trimmed span runs back from the current timestamp; only the part inside anchorUs
            // to minBufferedUs is removed, converted back to samples at the sample rate.
            long start = Math.max(0, currentUs - duration);
            long leftOverlap = Math.max(start, anchorUs);
            long rightOverlap = Math.min(currentUs, minBufferedUs);
            if (rightOverlap > leftOverlap) {
                long overlap = (rightOverlap - leftOverlap) * frame.width / 1_000_000L;
                nativeTrims = Math.max(0, nativeTrims - overlap);
            }
        } else {
            nativeTrims = Math.max(0, frame.frameCount);
        }
        // The larger of the gap and the sample's own trim wins.
        long effectiveTrims = Math.max(gapSamples, nativeTrims);
        if (effectiveTrims <= 0) {
            frame.frameCount = 0;
        } else if (effectiveTrims > frameSize * 3L || effectiveTrims > Integer.MAX_VALUE) {
            frame.frameCount = 0;
            frame.active = true;
            frame.channelCount = 2;
        } else {
            frame.frameCount = (int) effectiveTrims;
            frame.channelCount = 1;
        }
    }

    public final synchronized void releaseSyncSample(CodecConfig sample) {
        // Only the current generation's sync sample, matched by identity, can end drain mode.
        if (!isValidSample(sample) || sample != syncSample) return;
        syncSample = null;
        drainMode = false;
        // Wakes consumers that got null while ordinary samples waited behind the sync sample.
        notifyAll();
    }

    public final synchronized boolean isValidSample(CodecConfig sample) {
        return sample != null && !released && sample.lastUpdate == generation;
    }

    public final synchronized boolean isDrainMode() { return drainMode; }
    public final synchronized int getSize() { return queue.size(); }
    public final synchronized long getHeadAgeMs() {
        CodecConfig head = queue.peekFirst();
        // Age is measured on the System.nanoTime millisecond clock and clamped at zero.
        return head == null ? 0 : Math.max(0, System.nanoTime() / 1_000_000 - head.createdMs);
    }
    public final synchronized long getBytesQueued() { return bytesQueued; }
    public final synchronized long getDroppedSamples() { return droppedSamples; }

    /**
     * Not synchronized; callers must hold the monitor, as queueSample does.
     */
    public final void trimExpired(long nowMs) {
        CodecConfig first = queue.peekFirst();
        if (first == null || nowMs - first.createdMs < maxAgeMs) return;
        if (passthrough) {
            // In passthrough, one expired head resets the whole queue into drain mode instead of
            // dropping single samples.
            resetAndDrain();
            return;
        }
        // Samples are in insertion order, so removal stops at the first unexpired one.
        while ((first = queue.peekFirst()) != null && nowMs - first.createdMs >= maxAgeMs) {
            queue.removeFirst();
            bytesQueued = Math.max(0, bytesQueued - ((long) first.sps.length + first.pps.length));
            droppedSamples++;
        }
    }

    public final void clearQueue() {
        // Every cleared sample counts as dropped; the generation is bumped by callers, not here.
        droppedSamples += queue.size();
        queue.clear();
        bytesQueued = 0;
    }

    /**
     * Like reset, but it always enters drain mode and leaves the released flag alone.
     */
    public final void resetAndDrain() {
        generation++;
        clearQueue();
        drainMode = true;
        syncSample = null;
        anchor = null;
        minBufferedUs = Long.MIN_VALUE;
        anchorUs = Long.MIN_VALUE;
    }
}
