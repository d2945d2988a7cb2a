/*
 * Delivers events to registered listeners in order on the thread of the handler's looper.
 * queueEvent snapshots the current holders into a kind 0 EventTask on pendingEvents, and
 * flushEvents moves pending tasks to queuedEvents and runs them; enqueue does both. Each delivered
 * event can record a flag on its holder, and removeListener or release hand the collected flags to
 * the EventInvoker. When checkThread is set, every public method except addListener must run on
 * that thread; addListener and release share lock, so no holder is added after release.
 */
package app.castplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.exoplayer2.util.Clock;

import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ListenerSet {
    /**
     * Guards released between addListener and release.
     */
    public final Object lock;
    /**
     * Holds the tasks of the drain in progress, while pendingEvents collects tasks queued since
     * the last flush.
     */
    public final ArrayDeque queuedEvents;
    public final ArrayDeque pendingEvents;
    public final HandlerWrapper handler;
    public final Clock clock;
    public final CopyOnWriteArraySet listeners;
    public final EventInvoker invoker;
    public final boolean checkThread;
    public boolean released;

    public ListenerSet(final Looper looper, final Clock clock, final EventInvoker eventInvoker) {
        this(new CopyOnWriteArraySet(), looper, clock, eventInvoker, true);
    }

    public final void addListener(final Object o) {
        // Throws NullPointerException for a null listener before the lock is taken.
        o.getClass();
        synchronized (this.lock) {
            if (!this.released) {
                this.listeners.add(new ListenerHolder(o));
            }
        }
    }

    public final void flushEvents() {
        assertThread();
        if (this.pendingEvents.isEmpty()) {
            return;
        }
        HandlerWrapper wrapper = this.handler;
        // Puts one message 0 at the front of the handler queue unless one is already waiting; the
        // EventCallback given to the handler receives it.
        if (!wrapper.handler.hasMessages(0)) {
            app.castplayer.Message pooled = HandlerWrapper.obtainPooledMessage();
            pooled.message = wrapper.handler.obtainMessage(0);
            Message message = pooled.message;
            message.getClass();
            Handler handler = wrapper.handler;
            handler.sendMessageAtFrontOfQueue(message);
            pooled.recycle();
        }
        ArrayDeque arrayDeque = this.queuedEvents;
        boolean isEmpty = arrayDeque.isEmpty();
        arrayDeque.addAll(this.pendingEvents);
        this.pendingEvents.clear();
        // Only the outermost call drains the queue; nested calls just append to it.
        if (isEmpty) {
            while (!arrayDeque.isEmpty()) {
                ((Runnable) arrayDeque.peekFirst()).run();
                arrayDeque.removeFirst();
            }
        }
    }

    public final void queueEvent(int i, ItemConsumer notifyRunnable) {
        assertThread();
        // Copying the holders fixes the recipients when the event is queued.
        CopyOnWriteArraySet copyOnWriteArraySet = new CopyOnWriteArraySet<>(this.listeners);
        this.pendingEvents.add(new EventTask(copyOnWriteArraySet, i, notifyRunnable, 0));
    }

    public final void release() {
        assertThread();
        synchronized (this.lock) {
            this.released = true;
        }
        // Each holder is marked removed so tasks still queued skip it; a holder that received
        // events since its last hand-off has its flags passed to the invoker before the set is
        // cleared.
        for(ListenerHolder holder: (CopyOnWriteArraySet<ListenerHolder>) this.listeners) {
            EventInvoker eventInvoker = this.invoker;
            holder.removed = true;
            if (holder.released) {
                holder.released = false;
                NotifyRunnable flags = holder.flagSet.build();
                eventInvoker.invoke(holder.listener, flags);
            }
        }
        this.listeners.clear();
    }

    public final void removeListener(final Object o) {
        assertThread();
        final CopyOnWriteArraySet listeners = this.listeners;
        for (final ListenerHolder listenerHolder : (CopyOnWriteArraySet<ListenerHolder>) listeners) {
            // Holders are matched by listener equality, and the set's snapshot iterator lets the
            // matching holder be removed inside the loop.
            if (listenerHolder.listener.equals(o)) {
                listenerHolder.removed = true;
                if (listenerHolder.released) {
                    listenerHolder.released = false;
                    final NotifyRunnable flags = listenerHolder.flagSet.build();
                    final Object listener = listenerHolder.listener;
                    this.invoker.invoke(listener, flags);
                }
                listeners.remove(listenerHolder);
            }
        }
    }

    public final void enqueue(int i, ItemConsumer consumer) {
        queueEvent(i, consumer);
        flushEvents();
    }

    public final void assertThread() {
        if (!this.checkThread) {
            return;
        }
        // Fails the checkState assertion when called off the looper thread.
        Assertions.checkState(Thread.currentThread() == this.handler.handler.getLooper().getThread());
    }

    public ListenerSet(CopyOnWriteArraySet copyOnWriteArraySet, Looper looper, Clock clock, EventInvoker eventInvoker, boolean checkThread) {
        this.clock = clock;
        this.listeners = copyOnWriteArraySet;
        this.invoker = eventInvoker;
        this.lock = new Object();
        this.queuedEvents = new ArrayDeque<Runnable>();
        this.pendingEvents = new ArrayDeque<Runnable>();
        // The clock creates the handler on the given looper with an EventCallback bound to this
        // set.
        EventCallback callback = new EventCallback(this);
        this.handler = clock.createHandler(looper, callback);
        this.checkThread = checkThread;
    }
}
