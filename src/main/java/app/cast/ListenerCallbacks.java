/*
 * Callbacks per MediaSource2: one event notification, plus two boolean-returning ways to run a
 * Runnable, gated by a SessionFlags condition or tied to a ReceiverAdapter.
 */
package app.cast;

import app.capability.MediaSource2;
import app.capability.SessionFlags;
import cast.extension.ReceiverAdapter;

public interface ListenerCallbacks {
    void onEvent(ReceiverEndpoint request, MediaSource2 source);

    boolean tryDispatch(MediaSource2 source, SessionFlags condition, String reason, Runnable action);

    boolean tryRun(MediaSource2 source, ReceiverAdapter target, Runnable action);
}
