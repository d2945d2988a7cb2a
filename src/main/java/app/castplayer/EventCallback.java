package app.castplayer;

import android.os.Handler;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Handles the message that ends an iteration of a {@link ListenerSet}: every listener that got
 * events since the last one is invoked once with the flags gathered for it.
 */
public final class EventCallback implements Handler.Callback {

    public final ListenerSet listenerSet;

    public EventCallback(ListenerSet listenerSet) {
        this.listenerSet = listenerSet;
    }

    @Override
    public boolean handleMessage(android.os.Message msg) {
        for (ListenerHolder holder : (CopyOnWriteArraySet<ListenerHolder>) listenerSet.listeners) {
            if (!holder.removed && holder.released) {
                holder.released = false;
                listenerSet.invoker.invoke(holder.listener, holder.flagSet.build());
            }
            // A new iteration was queued while invoking; it finishes the rest.
            if (listenerSet.handler.handler.hasMessages(0)) {
                break;
            }
        }
        return true;
    }
}
