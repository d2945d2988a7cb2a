package app.player.ui;

/**
 * What PlayerView's touch handling reads of the image viewport for one zoom state: the item key a
 * drag belongs to, the scale mode as the layout axis (2 fit width scrolls vertically, 3 fit height
 * horizontally), the zoom, which axes can pan (both: free pan), and for each edge whether the
 * content already sits at it (an axis that cannot pan is at both of its edges), so a swipe there
 * moves to the next or previous item.
 */
public final class DisplayMode {
    public final String key;
    public final int layoutAxis;
    public final float zoomLevel;
    public final boolean horizontalSwipe;
    public final boolean verticalSwipe;
    public final boolean freePan;
    public final boolean canSwipeXNegative;
    public final boolean canSwipeXPositive;
    public final boolean canSwipeYNegative;
    public final boolean canSwipeYPositive;

    public DisplayMode(String key, int scaleMode, float zoomLevel, boolean pannableX, boolean pannableY,
            boolean canSwipeXNegative, boolean canSwipeXPositive, boolean canSwipeYNegative, boolean canSwipeYPositive) {
        this.key = key;
        this.layoutAxis = scaleMode;
        this.zoomLevel = zoomLevel;
        this.horizontalSwipe = pannableX;
        this.verticalSwipe = pannableY;
        this.freePan = pannableX && pannableY;
        this.canSwipeXNegative = canSwipeXNegative;
        this.canSwipeXPositive = canSwipeXPositive;
        this.canSwipeYNegative = canSwipeYNegative;
        this.canSwipeYPositive = canSwipeYPositive;
    }
}
