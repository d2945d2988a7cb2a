package app.update;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * A soft gradient strip: kind 0 a line that fades out at both ends, kind 1 (the default) an
 * accent underline, kind 2 a shade that darkens towards the bottom of the stage.
 */
public final class GradientBackdrop extends View {
    public final int kind;

    public GradientBackdrop(Context context) {
        this(context, 1);
    }

    public GradientBackdrop(Context context, int kind) {
        super(context);
        this.kind = kind;
        setFocusable(false);
        setClickable(false);
        GradientDrawable drawable;
        switch (kind) {
            case 0:
                drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[] {0x00FFFFFF, 0x33FFFFFF, 0x00FFFFFF});
                break;
            case 2:
                drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] {0x000B1224, 0xCC0B1224});
                break;
            default:
                drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[] {0x003B82F6, 0xFF3B82F6, 0x003B82F6});
                break;
        }
        setBackground(drawable);
    }
}
