package app.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.layout.LayoutUtils;

/** The text views, backgrounds and layout params of the player's control bars. */
public final class ControlViews {
    private ControlViews() {}

    /** Corner radius in pixels for a radius given in dp. */
    public static float cornerRadiusPx(Context context, int dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** A rounded fill for a bar or a button. */
    public static GradientDrawable createRoundedBackground(Context context, int color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(cornerRadiusPx(context, 20));
        return background;
    }

    /** A single-line white label for a bar's title row. */
    public static TextView createTitleView(Context context) {
        TextView view = new TextView(context);
        view.setSingleLine(true);
        view.setTextColor(Color.WHITE);
        view.setTextSize(16);
        view.setGravity(Gravity.CENTER);
        int h = LayoutUtils.dp(context, 12);
        int v = LayoutUtils.dp(context, 4);
        view.setPadding(h, v, h, v);
        return view;
    }

    /** A small time or bitrate caption beside the seek bar. */
    public static TextView createCaptionView(Context context) {
        TextView view = new TextView(context);
        view.setSingleLine(true);
        view.setTextColor(0xCCFFFFFF);
        view.setTextSize(14);
        int h = LayoutUtils.dp(context, 8);
        view.setPadding(h, 0, h, 0);
        return view;
    }

    /** A focusable, clickable text button on a rounded background. */
    public static TextView createButtonView(Context context, String text) {
        TextView view = createTitleView(context);
        view.setText(text);
        view.setFocusable(true);
        view.setClickable(true);
        view.setBackground(createRoundedBackground(context, 0x33FFFFFF));
        return view;
    }

    /** Params for a button in a row: its own size, spaced from the one before. */
    public static LinearLayout.LayoutParams createRowParams(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = LayoutUtils.dp(context, 8);
        return params;
    }

    /** Params that fill the width of a vertical bar. */
    public static LinearLayout.LayoutParams createFullWidthParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
