/*
 * Transformer that copies an IdSequence, putting the given level in place of a zero detail, under
 * a staleness guard. Mode 0 requires owner.attachmentId to equal sequence, the owner not closing
 * and a videoView present. Any other mode requires owner.mediaGeneration to equal sequence. In
 * both modes the state must not be 6 and detail must be 0; otherwise apply returns null.
 */
package app.cast;

import app.capability.MediaSource2;
import cast.route.FallbackDecision;

public final class FilterAction implements Transformer {
    public final int mode;
    public final CastReceiver owner;
    public final long sequence;
    public final int level;

    public FilterAction(CastReceiver owner, long sequence, int level, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.sequence = sequence;
        this.level = level;
    }

    @Override
    public final IdSequence apply(IdSequence current) {
        switch (mode) {
            case 0:
                {
                    if (owner.attachmentId == sequence && !owner.closing && owner.videoView != null) {
                        int state = current.state;
                        // For example, state 4 with detail 0 and level 3 gives a copy carrying 3;
                        // applying again sees a nonzero detail and returns null.
                        if (state != 6 && current.detail == 0) {
                            int reason = current.reason;
                            FallbackDecision error = (FallbackDecision) current.error;
                            MediaSource2 source = (MediaSource2) current.source;
                            // level fills the fourth constructor slot, which MergeAction fills
                            // with a detail value; state, source, reason and error are carried
                            // over unchanged.
                            return new IdSequence(state, source, reason, level, error);
                        }
                    }
                    return null;
                }
            default:
                {
                    // Here the guard is only the generation: if the owner moved from 5 to 6 after
                    // this action was built with 5, the result is null.
                    if (owner.mediaGeneration == sequence) {
                        int state = current.state;
                        if (state != 6 && current.detail == 0) {
                            MediaSource2 source = (MediaSource2) current.source;
                            int reason = current.reason;
                            FallbackDecision error = (FallbackDecision) current.error;
                            return new IdSequence(state, source, reason, level, error);
                        }
                    }
                    return null;
                }
        }
    }
}
