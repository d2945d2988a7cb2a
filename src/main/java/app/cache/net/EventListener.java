/*
 * Receives each PlaybackEvent through onEvent.
 */
package app.cache.net;

public interface EventListener {
    public void onEvent(PlaybackEvent event);
}
