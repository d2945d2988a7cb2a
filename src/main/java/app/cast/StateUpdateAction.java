package app.cast;

import app.capability.MediaSource2;
import cast.route.FallbackDecision;

/**
 * The receiver state after a playback update: the player state maps to the receiver state through
 * IdSequence.stateFor (an idle (1) or released (6) receiver keeps its state), with the update's
 * media, player state and route. The failure is kept only while the state stays the error state
 * (5). Null when nothing changed.
 */
public final class StateUpdateAction implements Transformer {
    public final CastReceiver receiver;
    public final int playerState;
    public final MediaSource2 mediaItem;
    public final int route;

    public StateUpdateAction(CastReceiver receiver, int playerState, MediaSource2 mediaItem, int route) {
        this.receiver = receiver;
        this.playerState = playerState;
        this.mediaItem = mediaItem;
        this.route = route;
    }

    @Override
    public IdSequence apply(IdSequence current) {
        int state = current.stateFor(playerState);
        FallbackDecision error = state == 5 && current.state == 5 ? (FallbackDecision) current.error : null;
        if (state == current.state && mediaItem == current.source && playerState == current.reason
                && route == current.detail && error == current.error) {
            return null;
        }
        return new IdSequence(state, mediaItem, playerState, route, error);
    }
}
