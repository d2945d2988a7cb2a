/*
 * Immutable zoom settings: a base fit mode, a zoom factor kept within [minScale, maxScale], and a
 * center kept in [0, 1]. toJson gives the form that WindowState writes and compares.
 */
package app.capability;

import cast.extension.CastHelpers;

public final class ZoomState {
    public static final ZoomState DEFAULT = new ZoomState(1, 1.0f, 0.5f, 0.5f, 0.25f, 4.0f);
    public final int baseFitMode;
    public final float centerX;
    public final float centerY;
    public final float minScale;
    public final float maxScale;
    public final float zoomFactor;

    public ZoomState(int baseFitMode2, float zoomFactor2, float centerX2, float centerY2, float minScale2, float maxScale2) {
        // For example, arguments (0, 10, 1.5, -0.2, 0, 0) give fit mode 1, minScale 0.25, maxScale
        // 0.25, zoomFactor 0.25 and center (1, 0).
        if (minScale2 <= 0.0f) {
            minScale2 = 0.25f;
        }
        if (maxScale2 < minScale2) {
            maxScale2 = minScale2;
        }
        this.baseFitMode = baseFitMode2 == 0 ? 1 : baseFitMode2;
        this.minScale = minScale2;
        this.maxScale = maxScale2;
        this.zoomFactor = clamp(zoomFactor2 <= 0.0f ? 1.0f : zoomFactor2, minScale2, maxScale2);
        this.centerX = clamp(centerX2, 0.0f, 1.0f);
        this.centerY = clamp(centerY2, 0.0f, 1.0f);
    }

    /** Clamps to [min, max]; non-finite values become min. */
    public static float clamp(float value, float min, float max) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return min;
        }
        return value < min ? min : value > max ? max : value;
    }

    public final String toJson() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{\"baseFitMode\":\"");
        int fitMode = this.baseFitMode;
        // Mode 5 is named as 4, so two zooms that differ only there serialize alike.
        if (fitMode == 5) {
            fitMode = 4;
        }
        stringBuilder.append(CastHelpers.scaleModeName(fitMode)).append("\",\"zoomFactor\":").append(formatFloat(this.zoomFactor)).append(",\"centerX\":").append(formatFloat(this.centerX)).append(",\"centerY\":").append(formatFloat(this.centerY)).append(",\"minScale\":").append(formatFloat(this.minScale)).append(",\"maxScale\":").append(formatFloat(this.maxScale)).append("}");
        return stringBuilder.toString();
    }

    /**
     * Non-finite values print as 0, so the output stays valid JSON.
     */
    public static String formatFloat(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return "0";
        }
        return Float.toString(value);
    }
}
