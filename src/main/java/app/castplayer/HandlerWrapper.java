/*
 * Wraps an Android Handler so that each built message comes inside a wrapper object taken from a
 * shared static pool, while sending and posting go straight to the Handler.
 */
package app.castplayer;

import android.os.Handler;

import java.util.ArrayList;

public final class HandlerWrapper implements MessageHandler {

    /** Recycled message wrappers. */
    public static final ArrayList messagePool = new ArrayList<>(50);

    /**
     * Takes from the end of the list while holding the pool's lock, so two threads never get the
     * same wrapper; an empty pool yields a new wrapper.
     */
    public static Message obtainPooledMessage() {
        synchronized (messagePool) {
            if (messagePool.isEmpty()) {
                return new Message();
            } else {
                return (Message) messagePool.remove(messagePool.size() - 1);
            }
        }
    }

    public final Handler handler;

    public HandlerWrapper(Handler handler) {
        this.handler = handler;
    }

    public final Message obtainMessage(int what, int arg1, int arg2) {
        Message message = obtainPooledMessage();
        // A pooled wrapper may hold an earlier Handler message, so this field is always
        // overwritten with a fresh one built from these arguments.
        message.message = handler.obtainMessage(what, arg1, arg2);
        return message;
    }

    public final Message obtainMessage(int what, Object obj) {
        Message message = obtainPooledMessage();
        message.message = handler.obtainMessage(what, obj);
        return message;
    }

    public final boolean sendEmptyMessage(int what) {
        return handler.sendEmptyMessage(what);
    }

    public final boolean post(Runnable runnable) {
        return handler.post(runnable);
    }
}
