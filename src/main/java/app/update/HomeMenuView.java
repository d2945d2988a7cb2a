/*
 * Builds the top bar of a home screen on a fixed pixel grid: a logo and title on the left, and on
 * the right a hidden tutorial button, a date and time row, a thin divider and a settings button
 * with a hidden dot badge. The constructor creates every child, then layoutForWidth positions them
 * from the right edge and applyTheme colours them from the theme field. Both buttons hand clicks
 * and focus changes to helper listeners, with index 0 for tutorial and 1 for settings. The
 * settings highlight follows the selected flag, while the tutorial highlight follows focus.
 */
package app.update;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrobex.labi.cast.receiver.MainActivity;

import app.cast.timer.DispatchTask;

public final class HomeMenuView extends FrameLayout {
    /**
     * Main-thread handler; its only use here is removing refreshTask callbacks when the view
     * leaves the window.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final DispatchTask refreshTask = new DispatchTask(16, this);
    public final LinearLayout clockRow;
    public final LinearLayout brandRow;
    public final LinearLayout tutorialButton;
    public final LinearLayout settingsButton;
    public final TextView titleText;
    public final TextView tutorialLabel;
    public final ImageView tutorialIcon;
    public final TextView settingsLabel;
    public final ImageView settingsIcon;
    public final View badge;
    public final TextView dateText;
    public final TextView timeText;
    public final View divider;
    /**
     * Starts as the fallback palette so styleButton never reads a null theme, even before
     * applyTheme runs.
     */
    public Theme theme = Theme.fallback();

    /**
     * Drives the settings button highlight; after changing it, call updateSettingsButton or
     * applyTheme, because the field alone restyles nothing.
     */
    public boolean selected;
    public StateHolder menuListener;

    public HomeMenuView(MainActivity activity) {
        super(activity);
        setClipChildren(false);
        setClipToPadding(false);

        brandRow = ReceiverUiUtils.createHorizontalRow(activity, Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(activity);
        // getIdentifier returns 0 when no drawable of that name exists, so the logo is then left
        // empty instead of loading resource 0.
        int logoId = getResources().getIdentifier("logo_home", "drawable", activity.getPackageName());
        if (logoId != 0) {
            logo.setImageResource(logoId);
        }
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        brandRow.addView(logo, new LinearLayout.LayoutParams(64, 64));
        titleText = ReceiverUiUtils.createTextViewPx(activity, "蜡笔投屏", 34, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(12, 0, 0, 0);
        brandRow.addView(titleText, titleParams);
        // These frame params are placeholders; layoutForWidth(1920) at the end of the constructor
        // replaces them through placeView.
        addView(brandRow, ReceiverUiUtils.createFrameParams(48, 0, 416, 72));

        tutorialButton = ReceiverUiUtils.createHorizontalRow(activity, Gravity.CENTER);
        tutorialButton.setFocusable(true);
        tutorialButton.setFocusableInTouchMode(true);
        tutorialButton.setClickable(true);
        tutorialButton.setPadding(8, 0, 8, 0);
        tutorialIcon = new ImageView(activity);
        tutorialIcon.setImageResource(getResources().getIdentifier(
                "ic_home_tutorial", "drawable", activity.getPackageName()));
        tutorialButton.addView(tutorialIcon, new LinearLayout.LayoutParams(36, 36));
        tutorialLabel = ReceiverUiUtils.createTextViewPx(activity, "教程", 24, true);
        LinearLayout.LayoutParams tutorialParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tutorialParams.setMargins(12, 0, 0, 0);
        tutorialButton.addView(tutorialLabel, tutorialParams);
        tutorialButton.setContentDescription("教程");
        tutorialButton.setOnClickListener(new NavClickListener(this, 0));
        tutorialButton.setOnFocusChangeListener(new PanelFocusListener2(this, 0));
        addView(tutorialButton, ReceiverUiUtils.createFrameParams(0, 0, 152, 72));
        // The button is built complete but starts hidden, unfocusable and unclickable, so D-pad
        // navigation and clicks cannot land on it while it is GONE; showing it needs those flags
        // restored as well.
        tutorialButton.setVisibility(GONE);
        tutorialButton.setFocusable(false);
        tutorialButton.setClickable(false);

        clockRow = ReceiverUiUtils.createHorizontalRow(activity, Gravity.CENTER);
        dateText = ReceiverUiUtils.createTextViewPx(activity, "", 20, false);
        dateText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dateParams.setMargins(0, 0, 18, 0);
        clockRow.addView(dateText, dateParams);
        timeText = ReceiverUiUtils.createTextViewPx(activity, "00:00", 36, false);
        timeText.setGravity(Gravity.CENTER);
        clockRow.addView(timeText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(clockRow, ReceiverUiUtils.createFrameParams(0, 0, 340, 72));

        divider = new View(activity);
        addView(divider, ReceiverUiUtils.createFrameParams(0, 22, 1, 28));

        settingsButton = ReceiverUiUtils.createHorizontalRow(activity, Gravity.CENTER);
        settingsButton.setFocusable(true);
        settingsButton.setFocusableInTouchMode(true);
        settingsButton.setClickable(true);
        settingsButton.setPadding(8, 0, 8, 0);
        settingsIcon = new ImageView(activity);
        settingsIcon.setImageResource(getResources().getIdentifier(
                "ic_home_settings", "drawable", activity.getPackageName()));
        settingsButton.addView(settingsIcon, new LinearLayout.LayoutParams(36, 36));
        settingsLabel = ReceiverUiUtils.createTextViewPx(activity, "设置", 24, true);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(12, 0, 0, 0);
        settingsButton.addView(settingsLabel, labelParams);

        // A 12 by 12 view with a 6 px corner radius, so it draws as a red dot, placed 8 px after
        // the settings label.
        badge = new View(activity);
        badge.setBackground(ReceiverUiUtils.createRoundedBackground(
                0xFFFF3B30, 6, 0xFFFF3B30, 0));
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(12, 12);
        badgeParams.setMargins(8, 0, 0, 0);
        settingsButton.addView(badge, badgeParams);
        badge.setVisibility(GONE);
        settingsButton.setContentDescription("设置");
        settingsButton.setOnClickListener(new NavClickListener(this, 1));
        settingsButton.setOnFocusChangeListener(new PanelFocusListener2(this, 1));
        addView(settingsButton, ReceiverUiUtils.createFrameParams(0, 0, 152, 72));

        // Runs before applyTheme so the views are placed first; applyTheme must come last because
        // it styles children created above.
        layoutForWidth(1920);
        applyTheme(theme);
    }

    /**
     * Replaces the view's layout params outright, so anything set on the old params is lost; x and
     * y become the left and top margins inside this FrameLayout.
     */
    public static void placeView(View view, int x, int y, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        view.setLayoutParams(params);
    }

    public final void updateSettingsButton() {
        styleButton(settingsButton, settingsIcon, settingsLabel, selected);
    }

    /**
     * A null palette falls back to Theme.fallback. The tutorial button gets the focus-based style
     * only while visible; when hidden its background is just cleared.
     */
    public final void applyTheme(Theme palette) {
        theme = palette == null ? Theme.fallback() : palette;
        titleText.setTextColor(theme.textColor);
        timeText.setTextColor(theme.textColor);
        dateText.setTextColor(theme.secondaryTextColor);
        divider.setBackgroundColor(theme.dark ? 0x667E8BA6 : 0x4A304055);

        if (tutorialButton.getVisibility() != VISIBLE) {
            tutorialButton.setBackgroundColor(Color.TRANSPARENT);
        } else {
            styleButton(tutorialButton, tutorialIcon, tutorialLabel, tutorialButton.hasFocus());
        }
        updateSettingsButton();
    }

    /**
     * Label text and icon tint always take theme.textColor; only the background depends on
     * selectedState, becoming a rounded translucent white fill with the theme accent colour,
     * fainter on dark themes than on light ones.
     */
    public final void styleButton(LinearLayout button, ImageView icon, TextView label, boolean selectedState) {
        label.setTextColor(theme.textColor);
        icon.setColorFilter(theme.textColor);
        if (selectedState) {
            button.setBackground(ReceiverUiUtils.createRoundedBackground(
                    theme.dark ? 0x18FFFFFF : 0x22FFFFFF, 16, theme.accentColor, 2));
        } else {
            button.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    // Anchors the right-hand controls to the given width, never narrower than 1920.
    public final void layoutForWidth(int width) {
        // Example at 1920: settings spans 1720 to 1872, leaving the same 48 px right margin as the
        // brand row's left margin; the divider sits at 1691, the clock row at 1323 to 1663 and the
        // tutorial slot at 1544. At 2560 every right-hand x moves by 640, so settings starts at
        // 2360.
        int actualWidth = Math.max(1920, width);
        placeView(brandRow, 48, 0, 416, 72);
        placeView(tutorialButton, actualWidth - 376, 0, 152, 72);
        placeView(clockRow, actualWidth - 597, 0, 340, 72);
        placeView(divider, actualWidth - 229, 22, 1, 28);
        placeView(settingsButton, actualWidth - 200, 0, 152, 72);
    }

    @Override
    public final void onDetachedFromWindow() {
        // Drops pending refreshTask posts so they cannot run after the view has left the window.
        uiHandler.removeCallbacks(refreshTask);
        super.onDetachedFromWindow();
    }
}
