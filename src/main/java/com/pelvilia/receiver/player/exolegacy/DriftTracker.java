/*
 * Measures media-time progress against wall-clock progress since a baseline sample, keeping the
 * latest media step, their ratio, the current drift and the peak drift. update either resets,
 * takes a new baseline or measures against the stored one.
 */
package com.pelvilia.receiver.player.exolegacy;

import com.google.android.exoplayer2.C;

public final class DriftTracker {
    /**
     * C.TIME_UNSET marks that no sample has been seen yet.
     */
    public long lastMediaTime = C.TIME_UNSET;
    public long lastWallTime = C.TIME_UNSET;
    public long mediaDelta;
    public long ratio;
    public long drift;
    public long maxDrift;

    public final void reset() {
        lastMediaTime = C.TIME_UNSET;
        lastWallTime = C.TIME_UNSET;
        mediaDelta = 0;
        ratio = 0;
        drift = 0;
        maxDrift = 0;
    }

    public final void update(long mediaTime, long wallTime) {
        if (mediaTime < 0 || wallTime == C.TIME_UNSET) {
            reset();
            return;
        }
        // A first sample, a media time that does not advance, or a wall time that goes backwards
        // starts a new baseline and clears the measurements.
        if (lastMediaTime == C.TIME_UNSET || mediaTime <= lastMediaTime || wallTime < lastWallTime) {
            lastMediaTime = mediaTime;
            lastWallTime = wallTime;
            mediaDelta = 0;
            ratio = 0;
            this.drift = 0;
            maxDrift = 0;
            return;
        }
        // The baseline check above guarantees mediaDelta > 0, so the division cannot be by zero.
        // The baseline fields are not moved here, so each delta runs from the baseline sample and
        // not from the previous call.
        long mediaDelta = mediaTime - lastMediaTime;
        long wallDelta = wallTime - lastWallTime;
        this.mediaDelta = mediaDelta;
        ratio = wallDelta / mediaDelta;
        // The wall delta is divided by 1000 first: mediaDelta 100 and wallDelta 90000 give ratio
        // 900 and drift 100 - 90 = 10. When the scaled wall time runs ahead, drift clamps to 0.
        long drift = Math.max(0, mediaDelta - wallDelta / 1000L);
        this.drift = drift;
        maxDrift = Math.max(maxDrift, drift);
    }
}
