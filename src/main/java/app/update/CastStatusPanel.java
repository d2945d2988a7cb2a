/*
 * Builds a header made of a status row and a large title beneath it, positioned with fixed pixel
 * frame params. The status row holds the device name, a separator, a coloured dot, the status text
 * and a refresh button that starts out hidden. The displayed state is the pair statusText and
 * statusColor: setState changes them, and updateStatus copies them to the text and the dot,
 * skipping the work when the pair matches the one it last applied. applyStyle swaps the Theme and
 * recolours every themed child, and the refresh button shows a focus background only while it is
 * visible and focused.
 */
package app.update;

import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.player.ui.ClickDispatcher;
import com.jalrobex.labi.cast.receiver.MainActivity;

public final class CastStatusPanel extends FrameLayout {

    public final TextView deviceNameView;

    public final TextView separatorView;

    public final View dotView;

    public final TextView statusView;

    public final LinearLayout refreshButton;

    public final ImageView refreshIcon;

    public final TextView refreshLabel;

    public final TextView castTitleView;
    /**
     * Never null after construction, because applyStyle replaces a null argument with
     * Theme.defaults().
     */
    public Theme style = Theme.defaults();
    public StateHolder theme;
    /**
     * lastTitle starts as null, so statusText.equals(lastTitle) is false on the first updateStatus
     * call, which therefore always applies the text and colour.
     */
    public String statusText = "启动中", lastTitle; public int statusColor = 0xffff8a24, lastColor;

    /**
     * All children must exist before applyStyle runs, since it touches each of them. The explicit
     * updateStatus call applies the initial status; the updateStatus inside applyStyle then
     * returns early because the pair is unchanged. Sizes and margins are raw pixels. Clicks on the
     * refresh button go to a ClickDispatcher built with code 1 and this panel.
     */
    public CastStatusPanel(MainActivity a) { super(a); setClipChildren(false); setClipToPadding(false); LinearLayout status = ReceiverUiUtils.createHorizontalRow(a, Gravity.CENTER_VERTICAL); deviceNameView = ReceiverUiUtils.createTextViewPx(a, "设备名称", 32, true); status.addView(deviceNameView); separatorView = ReceiverUiUtils.createTextViewPx(a, "  |  ", 32, false); status.addView(separatorView); dotView = new View(a); LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(21, 21); dotParams.setMargins(0, 0, 14, 0); status.addView(dotView, dotParams); statusView = ReceiverUiUtils.createTextViewPx(a, "启动中", 32, true); statusView.setSingleLine(true); statusView.setEllipsize(TextUtils.TruncateAt.END); status.addView(statusView); refreshButton = ReceiverUiUtils.createHorizontalRow(a, Gravity.CENTER); refreshButton.setFocusable(true); refreshButton.setFocusableInTouchMode(true); refreshButton.setClickable(true); refreshButton.setPadding(10, 0, 10, 0); refreshButton.setContentDescription("刷新投屏服务"); int rid = getResources().getIdentifier("ic_home_refresh", "drawable", a.getPackageName()); refreshIcon = new ImageView(a); refreshIcon.setImageResource(rid); refreshButton.addView(refreshIcon, new LinearLayout.LayoutParams(30, 30)); refreshLabel = ReceiverUiUtils.createTextViewPx(a, "刷新服务", 24, true); LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); labelParams.setMargins(8, 0, 0, 0); refreshButton.addView(refreshLabel, labelParams); LinearLayout.LayoutParams refreshButtonParams = new LinearLayout.LayoutParams(176, 48); refreshButtonParams.setMargins(18, 0, 0, 0); status.addView(refreshButton, refreshButtonParams); refreshButton.setVisibility(GONE); refreshButton.setOnClickListener(new ClickDispatcher(1, this)); refreshButton.setOnFocusChangeListener(new FocusListener(this, 0)); addView(status, ReceiverUiUtils.createFrameParams(0, 44, 643, 58)); castTitleView = ReceiverUiUtils.createTextViewPx(a, "蜡笔投屏", 80, true); castTitleView.setSingleLine(true); castTitleView.setEllipsize(TextUtils.TruncateAt.END); addView(castTitleView, ReceiverUiUtils.createFrameParams(0, 114, 643, 109)); statusText = "启动中"; statusColor = 0xffff8a24; updateStatus(); applyStyle(style); }

    /**
     * Returns false for both GONE and INVISIBLE.
     */
    public final boolean isRefreshVisible() { return refreshButton.getVisibility() == VISIBLE; }

    /**
     * applyStyle ends by calling updateRefreshButton, so a visible, focused button picks up the
     * new focus colour right away.
     */
    public final void applyStyle(Theme s) { style = s == null ? Theme.defaults() : s; deviceNameView.setTextColor(style.primaryText); castTitleView.setTextColor(style.accent); separatorView.setTextColor(style.secondaryText); refreshLabel.setTextColor(style.accent); refreshIcon.setColorFilter(style.accent, android.graphics.PorterDuff.Mode.SRC_IN); updateStatus(); updateRefreshButton(); }
    /** Recovery progress: while release work is still running the panel says the service is being restored. */
    public final void setState(boolean idle) { statusText = idle ? "投屏服务已就绪" : "正在恢复投屏服务"; statusColor = idle ? 0xff22c55e : 0xffff8a24; updateStatus(); }
    /**
     * The dot gets a new oval drawable each time the pair changes. For example, calling
     * setState(true) twice applies the ready text and colour once; the second call returns at the
     * first check.
     */
    public final void updateStatus() { if (statusText.equals(lastTitle) && statusColor == lastColor) return; lastTitle = statusText; lastColor = statusColor; ReceiverUiUtils.setTextIfChanged(statusView, statusText); statusView.setTextColor(statusColor); GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(statusColor); dotView.setBackground(d); }
    /**
     * A hidden button always gets a transparent background. A visible, focused button gets a
     * rounded fill with radius 16 whose alpha depends on style.isDark, plus a 2 px focusColor
     * outline. The background matches the focus state as of the most recent call to this method.
     */
    public final void updateRefreshButton() { refreshLabel.setTextColor(style.accent); refreshIcon.setColorFilter(style.accent, android.graphics.PorterDuff.Mode.SRC_IN); if (refreshButton.getVisibility() != VISIBLE) { refreshButton.setBackgroundColor(0x00000000); return; } if (refreshButton.hasFocus()) { refreshButton.setBackground(ReceiverUiUtils.createRoundedBackground(style.isDark ? 0x18ffffff : 0x22ffffff, 16, style.focusColor, 2)); } else refreshButton.setBackgroundColor(0x00000000); }

}
