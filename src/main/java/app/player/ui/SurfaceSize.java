/*
 * Immutable surface dimensions, with each side raised to at least 1; e.g. (0, 720) becomes (1,
 * 720).
 */
package app.player.ui;

public final class SurfaceSize {
    public final int width;
    public final int height;

    public SurfaceSize(int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }
}
