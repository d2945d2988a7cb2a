package app.playback;

import app.cast.ListenerCallbacks;
import app.cast.ReceiverEndpoint;
import app.capability.MediaSource2;
import app.capability.SessionFlags;

import cast.extension.ReceiverAdapter;

/**
 * A small role object picked by kind: kind 7 is the callbacks of a batch that was not opened (it
 * runs and dispatches nothing); kinds 10 and 11 are placeholder slots that hold no state.
 */
public final class BundleReader implements ListenerCallbacks {

    public final int kind;

    public BundleReader(int kind) {
        this.kind = kind;
    }

    @Override
    public void onEvent(ReceiverEndpoint endpoint, MediaSource2 sender) {
    }

    @Override
    public boolean tryDispatch(MediaSource2 sender, SessionFlags flags, String label, Runnable action) {
        return false;
    }

    @Override
    public boolean tryRun(MediaSource2 expectedSender, ReceiverAdapter currentSender, Runnable action) {
        return false;
    }
}
