package app.cast.timer;

import android.graphics.PointF;

/**
 * Result of probing the pointer mapping for a session_init target: whether the target is
 * visible, the reason, the overlay size (left x top), the mapped target centre (NaN when none)
 * and the exception type a failing mapper threw ("none" otherwise).
 */
public final class PositionedLabel {
    public final boolean visible;
    public final String text;
    public final int left;
    public final int top;
    public final float anchorX;
    public final float anchorY;
    public final String tag;

    public PositionedLabel(boolean visible, String reason, int width, int height, PointF mapped, String exception) {
        this.visible = visible;
        this.text = reason == null ? "" : reason;
        this.left = width;
        this.top = height;
        this.anchorX = mapped == null ? Float.NaN : mapped.x;
        this.anchorY = mapped == null ? Float.NaN : mapped.y;
        this.tag = exception == null ? "" : exception;
    }

    /** A probe that found nothing visible. */
    public static PositionedLabel create(int width, int height, String reason, String exception) {
        return new PositionedLabel(false, reason, width, height, null, exception);
    }
}
