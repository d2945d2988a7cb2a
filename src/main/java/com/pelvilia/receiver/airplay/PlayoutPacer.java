/*
 * Holds the timing state shared by a decoder's input and output paths: markAnchor() runs for each
 * paced input frame, while plan() and then noteKeyFrame() run for each decoded output frame. Every
 * method that touches this state is synchronized on the instance, and AvcDecoderSession uses the
 * same monitor when it resets the fields or reads them for input pacing. A field at -1 means no
 * value has been recorded yet.
 */
package com.pelvilia.receiver.airplay;

/**
 * Paces decoded video output: plans a release delay and a render/drop decision per
 * output frame from the decoder depth and the timing of anchor and rendered frames.
 */
public final class PlayoutPacer {
    public long sampleCount;
    public long updateCount;
    public long framesSinceAnchor;
    public long repeatCount;
    public boolean suppressed;
    public long anchorPts = -1L;
    public long lastPts = -1L;
    public long lastTimestampMs = -1L;
    public long lastArrivalMs = -1L;
    public long keyTimestampMs = -1L;
    public long keyArrivalMs = -1L;
    public long keyOffsetMs = -1L;
    public volatile int depthHint = -1;

    // Scales the lead in milliseconds down as the decoder depth or backlog grows,
    // caps it at 50 ms and returns it in microseconds; deep queues get no delay.
    public static long computeDelay(long delayMs, int decoderDepth, int backlog) {
        // Example: 40 ms with depth 7 and backlog 8 becomes 40*3/10 = 12, then 12*6/10 = 7,
        // returned as 7000; a depth of 12 or a backlog of 18 returns 0.
        if (decoderDepth < 12 && backlog < 18) {
            if (decoderDepth >= 6) {
                delayMs = delayMs * 3L / 10L;
            } else if (decoderDepth >= 2) {
                delayMs = delayMs * 6L / 10L;
            }
            if (backlog >= 12) {
                delayMs = delayMs * 3L / 10L;
            } else if (backlog >= 6) {
                delayMs = delayMs * 6L / 10L;
            }
            return Math.min(50L, delayMs) * 1000L;
        }
        return 0L;
    }

    public synchronized FrameGate plan(long ptsUs, long wallUs, int decoderDepth) {
        long anchor = anchorPts;
        long frames = framesSinceAnchor;
        updateCount += 1L;
        long keyTimestamp = keyTimestampMs;
        long delayUs = 0L;
        // Set once per rendered frame: the first plan after noteKeyFrame() stores how far this pts
        // lies past the last rendered pts, for example 1033 - 1000 = 33 ms.
        if (keyTimestamp >= 0L && keyOffsetMs < 0L) {
            keyOffsetMs = ptsUs / 1000L - keyTimestamp;
        }
        long ptsMs = ptsUs / 1000L;
        if (ptsMs == anchor && lastPts != anchor) {
            lastPts = anchor;
            repeatCount = 0L;
            depthHint = -1;
        } else {
            // After an output matches the anchor, each later output adds one repeat. Inputs since
            // the anchor minus repeats estimates the frames still in the decoder; for example, 20
            // inputs and 5 outputs give a hint of 15.
            long matched = lastPts;
            if (matched >= 0L && matched == anchor) {
                long backlog = frames - (repeatCount += 1L);
                depthHint = backlog >= 0L && backlog <= Integer.MAX_VALUE ? (int) backlog : -1;
            } else {
                lastPts = -1L;
                depthHint = -1;
            }
        }
        // A drop needs at least seven plans and no drop on the previous frame. It then happens
        // when the native depth is 11 or more, the hint is above 24, or the hint is 13 to 24 on
        // every third plan.
        boolean drop = updateCount >= 7L && !suppressed
                && (decoderDepth >= 11 || depthHint > 24 || depthHint > 12 && updateCount % 3L == 0L);
        if (!drop && updateCount >= 7L) {
            long offset = keyOffsetMs;
            if (offset >= 0L) {
                long keyArrival = keyArrivalMs;
                if (keyArrival >= 0L) {
                    // The lead is the rendered-frame spacing minus the wall time already passed
                    // since that frame: a 33 ms offset with 20 ms elapsed leaves 13 ms before
                    // scaling.
                    delayUs = computeDelay(Math.max(0L, offset - (wallUs / 1000L - keyArrival)),
                            decoderDepth, depthHint);
                }
            }
        }
        return new FrameGate(delayUs, !drop);
    }

    public synchronized void markAnchor(long ptsUs, long wallUs) {
        // A new anchor is taken on the first frame and every 1800 samples.
        if (anchorPts >= 0L && sampleCount % 1800L != 0L) {
            framesSinceAnchor += 1L;
        } else {
            anchorPts = ptsUs / 1000L;
            framesSinceAnchor = 0L;
        }
        lastTimestampMs = ptsUs / 1000L;
        lastArrivalMs = wallUs / 1000L;
    }

    public synchronized void noteKeyFrame(long ptsUs, long wallUs, boolean rendered) {
        suppressed = !rendered;
        if (rendered) {
            keyTimestampMs = ptsUs / 1000L;
            keyArrivalMs = wallUs / 1000L;
            keyOffsetMs = -1L;
        }
    }
}
