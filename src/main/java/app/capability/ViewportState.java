/*
 * Immutable applied-viewport state in which every value is made valid. The fit mode is limited to
 * 1–4, sizes are clamped to 0 or more, a non-finite or non-positive scale becomes 1, non-finite
 * offsets become 0, and the normalized centers stay in [0, 1]. fromConfig derives a state from a
 * ViewportConfig, and isValid tells whether all four sizes are known.
 */
package app.capability;

public final class ViewportState {
    public static final ViewportState DEFAULT = new ViewportState(1, 0, 0, 0, 0, 1.0f, 0.0f, 0.0f, 0.5f, 0.5f, false, false);
    public final boolean canPanX;
    public final boolean canPanY;
    public final int fitMode;
    public final float scale;
    public final float centerX;
    public final float centerY;
    public final float offsetX;
    public final float offsetY;
    public final int imageWidth;
    public final int imageHeight;
    public final int viewportWidth;
    public final int viewportHeight;

    public ViewportState(int fitMode2, int imageWidth2, int imageHeight2, int viewportWidth2, int viewportHeight2, float scale2, float offsetX2, float offsetY2, float centerX2, float centerY2, boolean canPanX2, boolean canPanY2) {
        // Any other fit mode, including 0 and 5, becomes 1.
        this.fitMode = (fitMode2 == 2 || fitMode2 == 3 || fitMode2 == 4) ? fitMode2 : 1;
        this.imageWidth = Math.max(0, imageWidth2);
        this.imageHeight = Math.max(0, imageHeight2);
        this.viewportWidth = Math.max(0, viewportWidth2);
        this.viewportHeight = Math.max(0, viewportHeight2);
        this.scale = (!isFinite(scale2) || scale2 <= 0.0f) ? 1.0f : scale2;
        this.offsetX = isFinite(offsetX2) ? offsetX2 : 0.0f;
        this.offsetY = isFinite(offsetY2) ? offsetY2 : 0.0f;
        // Centers are normalized to [0, 1]; non-finite values fall back to the middle.
        if (!isFinite(centerX2)) {
            centerX2 = 0.5f;
        } else if (centerX2 < 0.0f) {
            centerX2 = 0.0f;
        } else if (centerX2 > 1.0f) {
            centerX2 = 1.0f;
        }
        this.centerX = centerX2;
        if (!isFinite(centerY2)) {
            centerY2 = 0.5f;
        } else if (centerY2 < 0.0f) {
            centerY2 = 0.0f;
        } else if (centerY2 > 1.0f) {
            centerY2 = 1.0f;
        }
        this.centerY = centerY2;
        this.canPanX = canPanX2;
        this.canPanY = canPanY2;
    }

    /**
     * Takes the fit mode from baseFitMode, not from the config, and returns DEFAULT when any size
     * is 0.
     */
    public static ViewportState fromConfig(int baseFitMode, ViewportConfig viewportConfig) {
        if (viewportConfig.imageWidth <= 0 || viewportConfig.imageHeight <= 0 || viewportConfig.viewportWidth <= 0 || viewportConfig.viewportHeight <= 0) {
            return DEFAULT;
        }
        // Each center is the viewport midpoint mapped into image coordinates. viewportWidth 800,
        // offsetX -200, imageWidth 1000 and scale 1 give (400 + 200) / 1000 = 0.6; the constructor
        // then clamps the result.
        return new ViewportState(baseFitMode, viewportConfig.imageWidth, viewportConfig.imageHeight, viewportConfig.viewportWidth, viewportConfig.viewportHeight, viewportConfig.scale, viewportConfig.offsetX, viewportConfig.offsetY, ((((float) viewportConfig.viewportWidth) * 0.5f) - viewportConfig.offsetX) / (((float) viewportConfig.imageWidth) * viewportConfig.scale), ((((float) viewportConfig.viewportHeight) * 0.5f) - viewportConfig.offsetY) / (((float) viewportConfig.imageHeight) * viewportConfig.scale), viewportConfig.canPanX, viewportConfig.canPanY);
    }

    public static boolean isFinite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    public final boolean isValid() {
        return this.imageWidth > 0 && this.imageHeight > 0 && this.viewportWidth > 0 && this.viewportHeight > 0;
    }
}
