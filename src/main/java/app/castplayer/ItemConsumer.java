/*
 * Per-listener action that a kind 0 EventTask applies to each holder's listener.
 */
package app.castplayer;

public interface ItemConsumer {
    public void accept(final Object item);
}
