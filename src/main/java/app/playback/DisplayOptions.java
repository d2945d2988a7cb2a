/*
 * Holds immutable display width, height and an enabled flag; the no-argument constructor gives an
 * enabled 23 by 23, and the other keeps its values unchecked.
 */
package app.playback;

public final class DisplayOptions {
    public final int width;
    public final int height;
    public final boolean enabled;

    public DisplayOptions() {
        width = Math.max(1, 23);
        height = Math.max(1, 23);
        enabled = true;
    }

    public DisplayOptions(int width, int height, boolean enabled) {
        this.width = width;
        this.enabled = enabled;
        this.height = height;
    }
}
