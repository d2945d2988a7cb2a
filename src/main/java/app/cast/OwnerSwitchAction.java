/*
 * Transformer with two jobs chosen by mode. The settings constructor stores mode 2, the restart
 * step. If the owner is open, on the expected session, with an equal settings sessionId and an
 * active service, it bumps owner.mediaGeneration into counters[0] and moves to state 2. While the
 * owner is transitioning, it only sets pendingRestart and returns null. Modes 0 and 1, built with
 * a StatusSnapshot, attach an error derived from that snapshot, but only while counters[0] matches
 * the generation. A later restart therefore makes an earlier snapshot's update return null.
 */
package app.cast;

import app.cache.net.DlnaSession;

/**
 * Guards a state change on owner.mediaGeneration still equal to counters[0], the same session and an
 * open owner.
 */
public final class OwnerSwitchAction implements Transformer {
    public final int mode;
    public final CastReceiver owner;
    public final DlnaSession expected;
    public final Object state;
    public final long[] counters;

    public OwnerSwitchAction(CastReceiver owner, DlnaSession expected, ReceiverSettings s, long[] counters) {
        this.mode = 2;
        this.owner = owner;
        this.expected = expected;
        this.state = s;
        this.counters = counters;
    }

    @Override
    public final IdSequence apply(IdSequence sequence) {
        // modes 0 and 1 carry a status snapshot, any other mode carries receiver settings
        switch (mode) {
            case 0:
                {
                    StatusSnapshot snapshot = (StatusSnapshot) state;
                    // Modes 0 and 1 run the same guard and update, so the two values behave
                    // identically.
                    return owner.mediaGeneration == counters[0] && owner.activeMedia == expected && !owner.closing
                            && CastReceiver.isServiceActive(sequence)
                            ? sequence.withStatus(CastReceiver.dlnaUnhealthyError(snapshot))
                            : null;
                }
            case 1:
                {
                    StatusSnapshot snapshot = (StatusSnapshot) state;
                    return owner.mediaGeneration == counters[0] && owner.activeMedia == expected && !owner.closing
                            && CastReceiver.isServiceActive(sequence)
                            ? sequence.withStatus(CastReceiver.dlnaUnhealthyError(snapshot))
                            : null;
                }
            default:
                {
                    ReceiverSettings target = (ReceiverSettings) state;
                    IdSequence next = null;
                    // sessionId is compared with equals, so a different settings object with the
                    // same id still passes; a changed id returns null with no side effect.
                    if (!owner.closing && owner.activeMedia == expected && owner.settings.sessionId.equals(target.sessionId)
                            && CastReceiver.isServiceActive(sequence)) {
                        // While transitioning, the generation and sequence stay untouched; only
                        // the pendingRestart flag records the request.
                        if (owner.transitioning) {
                            owner.pendingRestart = true;
                        } else {
                            // For example, generation 3 becomes 4 in both the owner and
                            // counters[0], so any snapshot action sharing this array now compares
                            // against 4.
                            counters[0] = owner.mediaGeneration += 1L;
                            next = sequence.withState(2);
                        }
                    }
                    return next;
                }
        }
    }

    /**
     * The caller supplies the mode here; 0 and 1 select the snapshot branch.
     */
    public OwnerSwitchAction(CastReceiver owner, long[] counters, DlnaSession expected, StatusSnapshot snapshot, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.counters = counters;
        this.expected = expected;
        this.state = snapshot;
    }
}
