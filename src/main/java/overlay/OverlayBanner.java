/*
 * Builds a hidden, non-clickable frame that centers one wrapping white label on a rounded dark
 * capsule, with every size converted from dp through the display density.
 */
package overlay;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalrobex.labi.cast.receiver.PlaybackActivity;

/**
 * A centered, semi-transparent message capsule.
 *
 * <p>The view starts hidden and is never clickable.</p>
 */
public final class OverlayBanner extends FrameLayout {

    public final TextView label;

    public OverlayBanner(PlaybackActivity activity) {
        super(activity);
        // Starts GONE, so the banner takes no space and shows nothing until a caller makes it
        // visible.
        setVisibility(View.GONE);
        setBackgroundColor(Color.TRANSPARENT);
        setClickable(false);

        label = new TextView(activity);
        label.setTextColor(Color.WHITE);
        label.setTextSize(17f);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(false);
        // Capping the width at 560 dp with multi-line text makes long messages wrap instead of
        // widening the capsule.
        label.setMaxWidth(dpToPx(560));
        label.setIncludeFontPadding(false);
        label.setPadding(dpToPx(22), dpToPx(12), dpToPx(22), dpToPx(12));

        GradientDrawable capsule = new GradientDrawable();
        capsule.setColor(0xDD10141A);          // dark capsule, ~87% opaque
        capsule.setCornerRadius(dpToPx(18));
        label.setBackground(capsule);
        // Elevation only exists from API 21, so older devices show the capsule without a shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            label.setElevation(dpToPx(10));
        }

        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, 22 dp is 60.5, which becomes 61 px.
     */
    public final int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
