/*
 * Two shared instances with no state, told apart only by identity; the PlaybackConfig argument is
 * ignored.
 */
package app.capability;

public final class Marker {
    public static final Marker PRIMARY = new Marker();
    public static final Marker SECONDARY = new Marker();

    public Marker() {
    }

    public Marker(PlaybackConfig playbackConfig) {
    }
}
