/*
 * Serves as either a prefixed id generator or a copyable state snapshot, using the same five
 * fields for both. The three-argument constructor builds a generator whose detail starts at
 * Integer.MIN_VALUE, meaning no id yet, so nextId must run before checkGenerated passes. The
 * five-argument constructor and create build snapshots, and withState and withStatus return new
 * instances instead of changing this one.
 */
package app.cast;

import app.capability.MediaSource2;
import cast.route.FallbackDecision;

public final class IdSequence {
    public final int state;
    public final Object source;
    public final int reason;
    public int detail;
    public Object error;

    public final void nextId() {
        // Integer.MIN_VALUE marks that no id has been generated yet
        int previous = this.detail;
        // The first call yields the start value and later calls add the step; with prefix "7/",
        // start 0 and step 2, the ids run 7/0, 7/2, 7/4.
        this.detail = (previous == 0x80000000) ? this.state : previous + this.reason;
        this.error = ((String) this.source) + this.detail;
    }

    public final void checkGenerated() {
        if (this.detail == 0x80000000) {
            throw new IllegalStateException("generateNewId() must be called before retrieving ids.");
        }
    }

    /**
     * States 1 and 6 are returned unchanged; otherwise result 1, 8 or 9 gives 3, result 10 gives 5
     * and anything else gives 4.
     */
    public final int stateFor(int result) {
        int i = this.state;
        if (i != 1 && i != 6) {
            if (result != 1 && result != 8 && result != 9) {
                if (result == 10) {
                    return 5;
                }
                return 4;
            }
            return 3;
        }
        return i;
    }

    public final IdSequence withStatus(FallbackDecision id) {
        int previous = this.detail;
        return new IdSequence(5, (MediaSource2) this.source, 10, previous, id);
    }

    public final IdSequence withState(int i) {
        return new IdSequence(i, (MediaSource2) this.source, this.reason, this.detail, (FallbackDecision) this.error);
    }

    public IdSequence(int start, MediaSource2 mediaSource2, int step, int lastId, FallbackDecision jsonParser) {
        this.state = start;
        this.source = mediaSource2;
        this.reason = step;
        this.detail = lastId;
        this.error = jsonParser;
    }

    public static IdSequence create() {
        return new IdSequence(1, null, 1, 0, null);
    }

    public IdSequence(int start, int step) {
        this(Integer.MIN_VALUE, start, step);
    }

    public IdSequence(int messageKind, int start, int step) {
        this.source = messageKind != Integer.MIN_VALUE ? messageKind + "/" : "";
        this.state = start;
        this.reason = step;
        this.detail = Integer.MIN_VALUE;
        this.error = "";
    }
}
