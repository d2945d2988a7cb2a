/*
 * Transformer that rebinds an IdSequence to target with reason expected and the given stage. It
 * returns null when the owner is closing or the state is 6. How the error carries over depends on
 * its kind.
 */
package app.cast;

import app.capability.MediaSource2;
import cast.route.FallbackDecision;

public final class ResultAction implements Transformer {
    public final CastReceiver owner;
    public final int expected;
    public final MediaSource2 target;
    public final int stage;

    public ResultAction(CastReceiver owner, int expected, MediaSource2 target, int stage) {
        this.owner = owner;
        this.expected = expected;
        this.target = target;
        this.stage = stage;
    }

    @Override
    public final IdSequence apply(IdSequence current) {
        if (!owner.closing) {
            int state = current.state;
            if (state != 6) {
                FallbackDecision error = (FallbackDecision) current.error;
                // A kind-3 error is dropped and the state recomputed, unless expected is 10; that
                // case falls to the last branch, which keeps the error.
                if (expected != 10 && error != null && error.kind == 3) {
                    int nextState = current.stateFor(expected);
                    return new IdSequence(nextState, target, expected, stage, null);
                }
                // Any other error keeps the current state unchanged.
                if (error != null && error.kind != 3) {
                    return new IdSequence(state, target, expected, stage, error);
                }
                int nextState = current.stateFor(expected);
                return new IdSequence(nextState, target, expected, stage, (FallbackDecision) current.error);
            }
        }
        return null;
    }
}
