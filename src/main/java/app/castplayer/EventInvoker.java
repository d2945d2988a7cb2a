/*
 * Called by ListenerSet with a listener and its collected flags.
 */
package app.castplayer;

public interface EventInvoker {
    void invoke(final Object listener, final NotifyRunnable flags);
}
