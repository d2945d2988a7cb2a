/*
 * Tracks one seek at a time. beginSeek assigns a sequence number and records target, source and
 * start time, and confirmSeek returns a SeekResult once a report with the same sequence lands near
 * the target. evaluateSeek estimates the position to show while a recent request settles. state is
 * 1 when idle and 2 after beginSeek, and confirmation requires state 4.
 */
package app.capability;

import app.task2.SequenceToken;

public final class SeekTracker {
    public long activeSeq;
    public long targetMs;
    public long expectedMs;
    /**
     * -1 means no seek was requested. resetSeek leaves this, source and startedAtMs as they are,
     * so evaluateSeek can still use them.
     */
    public long requestedMs = -1;
    public long startedAtMs;
    public SeekSource source = SeekSource.UNKNOWN;
    public long nextSeq = 1;
    public int state = 1;
    public SeekSource confirmedSource = SeekSource.UNKNOWN;
    public long lastPosition = -1;
    public int confirmCount;

    public SeekTracker() {
    }

    /**
     * Clears the active seek but keeps nextSeq, requestedMs, source and startedAtMs.
     */
    public final void resetSeek() {
        this.activeSeq = 0;
        this.expectedMs = 0;
        this.state = 1;
        this.targetMs = 0;
        this.confirmedSource = SeekSource.UNKNOWN;
        this.lastPosition = -1;
        this.confirmCount = 0;
    }

    public final SequenceToken beginSeek(long j, SeekSource SeekSource, long j2, long j3) {
        long max = Math.max(0, j);
        long j4 = this.nextSeq;
        // On overflow the counter restarts at 1, so sequence numbers stay positive. A reset
        // activeSeq of 0 therefore never matches, because matchesSeek needs j > 0.
        this.nextSeq = (j4 + 1 <= 0 ? 1 : j4 + 1);
        this.requestedMs = max;
        this.startedAtMs = j2;
        this.source = SeekSource;
        this.activeSeq = j4;
        this.expectedMs = Math.max(0, j3);
        this.state = 2;
        this.targetMs = max;
        this.confirmedSource = SeekSource;
        this.lastPosition = -1;
        this.confirmCount = 0;
        return new SequenceToken(j4);
    }

    /**
     * Returns true while state is 3 or 4 and no more than 5000 ms have passed since the start; an
     * unset start skips the timeout. In state 4 the position must also be at most 1200 ms past the
     * target: with target 10000, 11200 passes and 11201 fails.
     */
    public final boolean isSeekInProgress(long positionMs, long nowMs) {
        boolean awaitingConfirm = this.state == 3 || this.state == 4;
        if (!awaitingConfirm) {
            return false;
        }
        if (this.startedAtMs > 0 && nowMs - this.startedAtMs > 5000) {
            return false;
        }
        if (this.state == 4) {
            long position = Math.max(0, positionMs);
            long tolerance = Math.max(0, 1200);
            return position <= this.targetMs + tolerance;
        }
        return true;
    }

    public final boolean matchesSeek(long j, long j2) {
        // Needs a positive sequence equal to activeSeq, and an expected value that equals
        // expectedMs after negatives clamp to 0.
        return j > 0 && j == this.activeSeq && Math.max(0, j2) == this.expectedMs;
    }

    public final SeekResult confirmSeek(long j, long j2, long j3, long j4, String str, long j5, String str2) {
        // Accepts a position within 1200 ms on either side of the target. The result is built
        // before resetSeek clears the fields it reads.
        if (this.state == 4 && matchesSeek(j, j2)) {
            long position = Math.max(0, j3);
            long tolerance = Math.max(0, 1200);
            if (Math.abs(position - this.targetMs) <= tolerance) {
                SeekResult seekResult = new SeekResult(this.targetMs, Math.max(0, j4), this.confirmedSource, SeekPhase.SEEK_CONFIRMED, j5, this.expectedMs, this.activeSeq, str2);
                resetSeek();
                return seekResult;
            }
        }
        return null;
    }

    /**
     * Uses the requested position while the request is at most 3000 ms old, unless z is set and
     * the reported j is within 1200 ms of it. Example: requested 30000 at time 1000, now 2500, j
     * 29500, z true; j is close, so 29500 is returned with source UNKNOWN. Without the requested
     * position, the estimate is j when positive, else j2.
     */
    public final PositionEstimate evaluateSeek(long j, long j2, long j3, boolean z) {
        boolean z2;
        long elapsed;
        if (this.requestedMs >= 0 && this.startedAtMs > 0 && j3 >= this.startedAtMs) {
            elapsed = j3 - this.startedAtMs;
        } else {
            // -1 marks no usable elapsed time: no request, no start time, or a clock earlier than
            // the start.
            elapsed = -1;
        }
        if (this.requestedMs >= 0 && elapsed >= 0 && elapsed <= 3000 && (!z || Math.abs(j - this.requestedMs) > 1200)) {
            z2 = true;
        } else {
            z2 = false;
        }
        long positionMs = z2 ? this.requestedMs : j > 0 ? j : j2;
        return new PositionEstimate(Math.max(0, positionMs), z2 ? this.requestedMs : -1, (z2 ? elapsed : -1), z2 ? this.source : SeekSource.UNKNOWN, z2);
    }
}
