package app.layout;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

/** Layout helpers for the player screen, which builds all its views in code. */
public final class LayoutUtils {
    private LayoutUtils() {}

    /** dp to whole pixels, rounded to the nearest. */
    public static int dp(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** A horizontal row whose children are centred vertically. */
    public static LinearLayout createCenteredRow(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }
}
