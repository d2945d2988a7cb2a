/*
 * Immutable description of how an image sits in a viewport: its sizes, scale, pan offsets and
 * which axes can pan. The constructor clamps sizes to 0 or more, maps a zero fit mode or
 * orientation to 1, a non-positive scale to 1, and any quarter-turn value other than 2 or 3 to 1.
 * The bound checks compare offsets with the scaled image size, allowing half a pixel.
 * ViewportState.fromConfig turns a config into an applied state.
 */
package app.capability;

public final class ViewportConfig {
    public static final ViewportConfig DEFAULT = new ViewportConfig(1, 1, 0, 0, 0, 0, 1.0f, 0.0f, 0.0f, false, false, 1, false, 0);
    public final boolean canPanX;
    public final boolean canPanY;
    public final boolean flipped;
    public final int fitMode;
    public final float offsetX;
    public final float offsetY;
    public final int orientation;
    public final float scale;
    public final int imageWidth;
    public final int imageHeight;
    public final int viewportWidth;
    public final int viewportHeight;
    public final int maxZoom;
    public final int quarterTurns;

    public ViewportConfig(int fitMode2, int orientation2, int imageWidth2, int imageHeight2, int viewportWidth2, int viewportHeight2, float scale2, float offsetX2, float offsetY2, boolean canPanX2, boolean canPanY2, int quarterTurns2, boolean flipped2, int maxZoom2) {
        this.fitMode = fitMode2 == 0 ? 1 : fitMode2;
        this.orientation = orientation2 == 0 ? 1 : orientation2;
        this.imageWidth = Math.max(0, imageWidth2);
        this.imageHeight = Math.max(0, imageHeight2);
        this.viewportWidth = Math.max(0, viewportWidth2);
        this.viewportHeight = Math.max(0, viewportHeight2);
        this.scale = scale2 <= 0.0f ? 1.0f : scale2;
        this.offsetX = offsetX2;
        this.offsetY = offsetY2;
        this.canPanX = canPanX2;
        this.canPanY = canPanY2;
        // For example, 0 and 4 both become 1; maxZoom, by contrast, is stored unchecked.
        this.quarterTurns = (quarterTurns2 == 2 || quarterTurns2 == 3) ? quarterTurns2 : 1;
        this.flipped = flipped2;
        this.maxZoom = maxZoom2;
    }

    /** True when the scaled image exceeds the viewport and matches it in neither dimension (half-pixel tolerance). */
    public static boolean isOutOfBounds(float scaledWidth, float scaledHeight, float boundsWidth, float boundsHeight) {
        boolean widerThanBounds = scaledWidth > 0.5f + boundsWidth;
        boolean tallerThanBounds = scaledHeight > 0.5f + boundsHeight;
        boolean widthMatches = Math.abs(scaledWidth - boundsWidth) <= 0.5f;
        boolean heightMatches = Math.abs(scaledHeight - boundsHeight) <= 0.5f;
        // A 1000x500 image in an 800x600 viewport is wider and matches neither side, so it is out
        // of bounds. An 800.3x900 image is taller, but its width matches within 0.5, so it is not.
        return (widerThanBounds || tallerThanBounds) && !widthMatches && !heightMatches;
    }

    public final boolean isWithinRightBound() {
        if (this.canPanY) {
            float scaledHeight = ((float) this.imageHeight) * this.scale;
            // If the scaled image fits, the limit is half the spare space; if not, it is the
            // negative overflow. Height 1000 at scale 1 in a 600 viewport gives limit -400, so
            // offset -399.6 passes and 0 fails.
            float limit = scaledHeight <= ((float) this.viewportHeight) ? (((float) this.viewportHeight) - scaledHeight) * 0.5f : ((float) this.viewportHeight) - scaledHeight;
            float offset = this.offsetY;
            float tolerantLimit = limit + 0.5f;
            if (!(offset <= tolerantLimit)) {
                return false;
            }
        }
        return true;
    }

    public final boolean isWithinLeftBound() {
        // The offset may be at most half a pixel below 0, and an axis that cannot pan always
        // passes.
        return !this.canPanX || this.offsetX >= -0.5f;
    }

    public final boolean isWithinBottomBound() {
        if (this.canPanX) {
            float scaledWidth = ((float) this.imageWidth) * this.scale;
            // Same rule on the X axis: width 500 at scale 1 in an 800 viewport gives limit 150, so
            // offsets up to 150.5 pass.
            float limit = scaledWidth <= ((float) this.viewportWidth) ? (((float) this.viewportWidth) - scaledWidth) * 0.5f : ((float) this.viewportWidth) - scaledWidth;
            float offset = this.offsetX;
            float tolerantLimit = limit + 0.5f;
            if (!(offset <= tolerantLimit)) {
                return false;
            }
        }
        return true;
    }

    public final boolean isWithinTopBound() {
        return !this.canPanY || this.offsetY >= -0.5f;
    }

    public final boolean isFillMode() {
        return this.fitMode == 2;
    }

    public final boolean isScaledOutOfBounds() {
        return isOutOfBounds(((float) this.imageWidth) * this.scale, ((float) this.imageHeight) * this.scale, (float) this.viewportWidth, (float) this.viewportHeight);
    }

    public final boolean canPan() {
        return this.canPanX || this.canPanY;
    }

    /** The pan state for logs: whether each axis can pan and its offset. */
    public final String panDescription() {
        // For example, "x=true/-12.5 y=false/0.0".
        return "x=" + canPanX + "/" + offsetX + " y=" + canPanY + "/" + offsetY;
    }
}
