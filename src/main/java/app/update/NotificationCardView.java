/*
 * Renders a card either as a themed receiver panel or as an overlay notification whose text,
 * colors, background, opacity and width come from an OverlayCard in bind. The state field holds
 * either the current Theme or the reusable rounded background drawable, depending on construction,
 * and dp converts density-independent sizes for the overlay layout.
 */
package app.update;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrobex.labi.cast.receiver.MainActivity;

/**
 * The two constructors build different layouts. The first keeps a Theme in state and its
 * views suit applyTheme. The second keeps the GradientDrawable in state and its TextViews suit
 * bind.
 */
public final class NotificationCardView extends FrameLayout {
    public final View accentBar;
    public final View bodyView;
    public final View titleView;
    public Object state;

    public NotificationCardView(MainActivity activity) {
        super(activity);
        // state must hold a Theme before applyTheme runs at the end of construction.
        state = Theme.defaultTheme();
        setClipChildren(false);
        setClipToPadding(false);
        titleView = new NetworkStatusView(activity);
        // Children sit at fixed pixel offsets: a 219-high title area, a 1-pixel divider at y 236
        // and a 223-high body at y 248, all 643 wide.
        addView(titleView, ReceiverUiUtils.createFrameParams(0, 0, 643, 219));
        accentBar = new View(activity);
        addView(accentBar, ReceiverUiUtils.createFrameParams(0, 236, 643, 1));
        bodyView = new CastStatusPanel(activity);
        addView(bodyView, ReceiverUiUtils.createFrameParams(0, 248, 643, 223));
        applyTheme(((Theme) state));
    }

    public NotificationCardView(Context context) {
        super(context);
        GradientDrawable drawable = new GradientDrawable();
        state = drawable;
        // Only the corner radius is fixed here; bind sets the color later.
        drawable.setCornerRadius((float) dp(12));
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        accentBar = new View(context);
        // The accent bar is 4 dp wide and stretches to the row's height.
        row.addView(accentBar, new LinearLayout.LayoutParams(dp(4), ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        int horizontalPadding = dp(14);
        int verticalPadding = dp(10);
        column.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        titleView = new TextView(context);
        ((TextView) titleView).setSingleLine(true);
        ((TextView) titleView).getPaint().setFakeBoldText(true);
        column.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bodyView = new TextView(context);
        ((TextView) bodyView).setMaxLines(3);
        column.addView(bodyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero width with weight 1 makes the text column take all the width left beside the accent
        // bar.
        row.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    /**
     * Color.parseColor throws IllegalArgumentException on a string it cannot parse, which stops
     * bind before background, alpha and width are set.
     */
    public void bind(OverlayCard card) {
        // Any size other than "large" gets the small text sizes and the small width.
        boolean large = "large".equals((String) card.cardSize);
        TextView title = (TextView) titleView;
        title.setTextSize(large ? 20f : 16f);
        TextView body = (TextView) bodyView;
        body.setTextSize(large ? 18f : 14f);
        String titleText = (String) card.serverUrl;
        // An empty server URL hides the title with GONE so it takes no space.
        if (titleText.length() == 0) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(titleText);
        }
        body.setText((String) card.content);
        int textColor = Color.parseColor((String) card.textColor);
        int accentColor = Color.parseColor((String) card.accentColor);
        body.setTextColor(textColor);
        title.setTextColor(accentColor);
        String background = (String) card.background;
        // Transparent drops the background and accent bar and gives both texts a 4-pixel black
        // shadow.
        if ("transparent".equals(background)) {
            setBackgroundDrawable(null);
            accentBar.setVisibility(View.GONE);
            title.setShadowLayer(4f, 0f, 0f, 0xff000000);
            body.setShadowLayer(4f, 0f, 0f, 0xff000000);
        } else {
            int backgroundColor = Color.parseColor((String) card.backgroundColor);
            if ("opaque".equals(background)) {
                // Opaque forces full alpha and keeps the color: #80112233 becomes 0xFF112233;
                // other backgrounds keep the parsed alpha.
                backgroundColor = backgroundColor & 0x00ffffff | 0xff000000;
            }
            // Update the existing rounded drawable in place.
            ((GradientDrawable) state).setColor(backgroundColor);
            setBackgroundDrawable(((GradientDrawable) state));
            accentBar.setVisibility(View.VISIBLE);
            accentBar.setBackgroundColor(accentColor);
            // A zero radius clears any shadow a previous transparent bind left.
            title.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
            body.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
        }
        // Opacity is a percentage: 75 gives alpha 0.75.
        setAlpha(((float) card.opacity) / 100f);
        int width = dp(large ? 420 : 320);
        // Existing params are reused so the parent's params type is kept; a
        // FrameLayout.LayoutParams is made only when the view has none yet.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            layoutParams.width = width;
        }
        setLayoutParams(layoutParams);
    }
    public void applyTheme(Theme theme) {
        // A null theme falls back to the default before anything is stored.
        if (theme == null) theme = Theme.defaultTheme();
        state = theme;
        ((NetworkStatusView) titleView).setTheme(theme);
        ((CastStatusPanel) bodyView).applyStyle((Theme) state);
        accentBar.setBackgroundColor(((Theme) state).dividerColor);
    }
    /**
     * Rounds to nearest by adding 0.5 before truncating: at density 2.625, dp(12) is 31.5 plus
     * 0.5, giving 32.
     */
    public int dp(int value) {
        return (int) (((float) value) * getResources().getDisplayMetrics().density + 0.5f);
    }
}
