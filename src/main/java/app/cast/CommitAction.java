/*
 * Transformer that advances an IdSequence through a guarded two-step commit. The default mode,
 * which the three-argument constructor always picks by storing 2, bumps owner.mediaGeneration,
 * records the new value in counters[0] and moves the sequence to state 2. Mode 0 then moves a
 * state-2 sequence to state 3, but only while the generation still equals counters[0]. Both steps
 * require owner.activeMedia to be the expected session and the owner not closing; otherwise apply
 * returns null.
 */
package app.cast;

import app.cache.net.DlnaSession;
import app.capability.SessionFlags;

/**
 * Guards state changes on owner.mediaGeneration matching counters[0] and the same, still-open session.
 */
public final class CommitAction implements Transformer, SessionFlags {
    public final int mode;
    public final CastReceiver owner;
    public final DlnaSession expected;
    public final long[] counters;

    public CommitAction(CastReceiver owner, DlnaSession expected, long[] counters) {
        this.mode = 2;
        this.owner = owner;
        this.expected = expected;
        this.counters = counters;
    }

    @Override
    public IdSequence apply(IdSequence sequence) {
        switch (mode) {
            case 0:
                {
                    // Mode 0 only confirms a sequence already in state 2; a newer generation, a
                    // replaced session or a closing owner yields null.
                    return owner.mediaGeneration == counters[0] && owner.activeMedia == expected && !owner.closing
                            && sequence.state == 2
                            ? sequence.withState(3)
                            : null;
                }
            default:
                {
                    owner.checkNotReleased();
                    IdSequence next;
                    // Unlike mode 0, this step also refuses while the owner is transitioning, and
                    // it does not look at the sequence's current state.
                    if (!owner.closing && !owner.transitioning && owner.activeMedia == expected) {
                        // Compound assignment increments the owner's generation and writes the
                        // result into the caller's array. For example, 7 becomes 8 in both places,
                        // so any action still holding 7 fails its generation check.
                        counters[0] = owner.mediaGeneration += 1L;
                        next = sequence.withState(2);
                    } else {
                        next = null;
                    }
                    return next;
                }
        }
    }

    @Override
    public boolean isReady() {
        // Readiness is decided by owner.isCurrentSession from the stored generation and the
        // expected session; isStarted repeats the same check.
        return owner.isCurrentSession(counters[0], expected);
    }

    @Override
    public boolean isStarted() {
        return isReady();
    }

    /**
     * Here the caller picks the mode: 0 selects the confirming step, and any other value selects
     * the incrementing one.
     */
    public CommitAction(CastReceiver owner, long[] counters, DlnaSession expected, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.counters = counters;
        this.expected = expected;
    }
}
