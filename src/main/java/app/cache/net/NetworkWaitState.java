package app.cache.net;

import app.cast.CastReceiver;

/**
 * The one pending "attach once the network is up" wait of ReceiverRuntime. register hands out a
 * token for a host (start generation and receiver); the network callback acts only while its
 * token is still the registered one, and clearing drops it.
 */
public final class NetworkWaitState {
    /** Token of the pending wait; 0 when none is pending. */
    public long generation;
    public long deadlineMs;
    public Object callback;
    public long hostGeneration;
    public long nextToken;

    public synchronized long register(long hostGeneration, CastReceiver receiver) {
        nextToken += 1L;
        this.generation = nextToken;
        this.hostGeneration = hostGeneration;
        this.callback = receiver;
        return nextToken;
    }

    public synchronized boolean matches(long token, long hostGeneration, CastReceiver receiver) {
        return token != 0L && generation == token && this.hostGeneration == hostGeneration && callback == receiver;
    }

    public synchronized void clear() {
        generation = 0L;
        deadlineMs = 0L;
        callback = null;
        hostGeneration = 0L;
    }
}
