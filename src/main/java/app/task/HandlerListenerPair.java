/*
 * Holds a Handler and a media-source event listener together as one immutable pair; nothing here
 * checks either for null.
 */
package app.task;

import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSourceEventListener;

public final class HandlerListenerPair {
    public final Handler handler;
    public final MediaSourceEventListener listener;

    public HandlerListenerPair(Handler handler2, MediaSourceEventListener eventListener) {
        this.handler = handler2;
        this.listener = eventListener;
    }
}
