/*
 * Transformer that retargets an IdSequence to a new source and stage if nothing has changed it
 * since previous was captured. The guard needs the owner's mediaGeneration to equal sequence, the
 * owner open, the service active, and either an unhealthy DLNA state or state 2. If current still
 * has previous's error, source and reason, the result points at target with stage. Otherwise it
 * keeps current's own source and reason. Either way the error is cleared.
 */
package app.cast;

import app.capability.MediaSource2;
import cast.route.FallbackDecision;

public final class MergeAction implements Transformer {
    public final CastReceiver owner;
    public final long sequence;
    public final IdSequence previous;
    public final MediaSource2 target;
    public final int stage;
    public final int fallbackStage;

    public MergeAction(CastReceiver owner, long sequence, IdSequence previous,
                       MediaSource2 target, int stage, int fallbackStage) {
        this.owner = owner;
        this.sequence = sequence;
        this.previous = previous;
        this.target = target;
        this.stage = stage;
        this.fallbackStage = fallbackStage;
    }

    @Override
    public final IdSequence apply(IdSequence current) {
        IdSequence next;
        if (owner.mediaGeneration == sequence && !owner.closing && CastReceiver.isServiceActive(current)
                && (CastReceiver.isDlnaUnhealthy(current) || current.state == 2)) {
            // Comparisons are by reference, so an equal but distinct error or source counts as
            // changed.
            if ((FallbackDecision) current.error == (FallbackDecision) previous.error
                    && (MediaSource2) current.source == (MediaSource2) previous.source
                    && current.reason == previous.reason) {
                int detail = current.detail;
                // A detail changed since previous is kept, and an unchanged one is replaced. For
                // example, previous 1 and current 1 give fallbackStage, while current 4 gives 4.
                int nextDetail = detail != previous.detail ? detail : fallbackStage;
                int nextState = current.stateFor(stage);
                next = new IdSequence(nextState, target, stage, nextDetail, null);
            } else {
                MediaSource2 source = (MediaSource2) current.source;
                int reason = current.reason;
                int detail = current.detail;
                // The state is recomputed from current's own reason, not from stage, since the
                // target is not adopted in this branch.
                int nextState = current.stateFor(reason);
                next = new IdSequence(nextState, source, reason, detail, null);
            }
        } else {
            next = null;
        }
        return next;
    }
}
