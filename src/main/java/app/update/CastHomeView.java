/*
 * Home screen built on a fixed 1920x1080 stage that is scaled to fit the view and, on wider
 * screens, stretched horizontally. The constructor creates the child panels once and wires their
 * callbacks to StateHolder objects pointing back at this view. The setters below push state into
 * those children and often skip work when nothing has changed. onSizeChanged recomputes the scale
 * and the margins, so the left panels sit 128 view pixels from the left edge and the code panel
 * 128 pixels from the right edge. An upward swipe opens the support overlay through the
 * controller.
 */
package app.update;

import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalrobex.labi.cast.receiver.MainActivity;
import com.jalrobex.labi.cast.receiver.R;


public final class CastHomeView extends FrameLayout {
    public Controller controller;
    /**
     * tokens starts as the default home theme, but hasTokens stays false until applyTokens runs,
     * so the constructor's call always applies it.
     */
    public Theme tokens = Theme.defaultHomeTheme();
    public boolean hasTokens;

    public final BackgroundView backgroundView;
    public final FrameLayout stage;
    public final HomeMenuView topBar;
    public final NotificationCardView castPanel;
    public final CastCodeView deviceList;
    public final HelpLinkView exitButton;
    public final TextView hintLabel;
    /**
     * Coordinates of the touch-down, kept until ACTION_UP so the swipe distance can be measured.
     */
    public float touchDownX;
    public float touchDownY;

    public CastHomeView(final MainActivity activity) {
        super(activity);
        backgroundView = new BackgroundView(activity);
        addView(backgroundView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        stage = new FrameLayout(activity);
        stage.setClipChildren(false);
        stage.setClipToPadding(false);
        // The stage is laid out at its design size. onSizeChanged later scales it and may widen
        // it.
        addView(stage, new FrameLayout.LayoutParams(1920, 1080));

        topBar = new HomeMenuView(activity);
        topBar.menuListener = new StateHolder(this);
        // All child positions and sizes are in 1920x1080 stage units, not screen pixels.
        stage.addView(topBar, ReceiverUiUtils.createFrameParams(0, 40, 1920, 72));

        castPanel = new NotificationCardView(activity);
        ((NetworkStatusView) castPanel.titleView).listener =
                new StateHolder(this);
        ((CastStatusPanel) castPanel.bodyView).theme =
                new StateHolder(this);
        stage.addView(castPanel, ReceiverUiUtils.createFrameParams(128, 310, 643, 500));

        deviceList = new CastCodeView(activity, 1);
        stage.addView(deviceList, ReceiverUiUtils.createFrameParams(1263, 219, 528, 682));

        exitButton = new HelpLinkView(activity);
        exitButton.callback = new StateHolder(this);
        stage.addView(exitButton, ReceiverUiUtils.createFrameParams(650, 966, 620, 52));

        hintLabel = ReceiverUiUtils.createTextViewPx(activity, activity.getString(R.string.cast_home_hint), 20, false);
        hintLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        stage.addView(hintLabel, ReceiverUiUtils.createFrameParams(128, 966, 500, 52));

        applyTokens(tokens);
    }
    @Override
    public final void onSizeChanged(int viewWidth, int viewHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(viewWidth, viewHeight, oldWidth, oldHeight);

        // Fit the 1920x1080 stage into the view, keeping 16:9.
        float scaleX = viewHeight * 16f / 9f;
        float contentWidth = Math.min(viewWidth, scaleX);
        float width = contentWidth;
        float scaleY = width * 9f / 16f;
        float contentHeight = scaleY;
        if (scaleY > viewHeight) {
            contentHeight = viewHeight;
            contentWidth = contentHeight * 16f / 9f;
        }

        float scale = Math.min(contentWidth / 1920f, contentHeight / 1080f);
        stage.setPivotX(0f);
        stage.setPivotY(0f);
        stage.setScaleX(scale);
        stage.setScaleY(scale);

        float widthF = viewWidth;
        // The stage widens to cover the full view width on wide screens.
        int scaledWidth2 = 1920;
        if (scale > 0f) {
            float scaledWidth = (widthF - 0.0f) / scale;
            scaledWidth2 = Math.max(1920, (int) Math.ceil(scaledWidth));
            ViewGroup.LayoutParams stageParams = stage.getLayoutParams();
            // Layout params are reassigned only when the width differs, so no layout is requested
            // on every size callback.
            if (stageParams != null && stageParams.width != scaledWidth2) {
                stageParams.width = scaledWidth2;
                stage.setLayoutParams(stageParams);
            }
        }

        float heightF = viewHeight;
        // The stage stays anchored at the left and is centred vertically. A 1280x800 view at scale
        // 0.667 is shifted down by (800 - 720) / 2 = 40 pixels.
        stage.setTranslationX(0f);
        stage.setTranslationY((heightF - 1080f * scale) / 2f);

        ViewGroup.LayoutParams menuParams = topBar.getLayoutParams();
        if (menuParams != null && menuParams.width != scaledWidth2) {
            menuParams.width = scaledWidth2;
            topBar.setLayoutParams(menuParams);
        }
        topBar.layoutForWidth(scaledWidth2);

        scaleLeftMargin(castPanel, scale);

        if (deviceList != null && scale > 0f) {
            ViewGroup.LayoutParams deviceParams = deviceList.getLayoutParams();
            if (deviceParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) deviceParams;
                // This puts the panel's right edge 128 view pixels from the right. At 2560 wide
                // and scale 1 the margin is 2560 - 128 - 528 = 1904.
                fl.leftMargin = Math.round((widthF - 128f - 0.0f) / scale - fl.width);
                deviceList.setLayoutParams(fl);
            }
        }

        if (exitButton != null && scale > 0f) {
            ViewGroup.LayoutParams exitParams = exitButton.getLayoutParams();
            if (exitParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) exitParams;
                // The help link is centred on the view width rather than on the 1920 stage. At
                // 2560 wide and scale 1 its margin is 1280 - 310 = 970.
                fl.leftMargin = Math.round((widthF * 0.5f - 0.0f) / scale - fl.width * 0.5f);
                exitButton.setLayoutParams(fl);
            }
        }

        scaleLeftMargin(hintLabel, scale);
    }
    /**
     * Sets a left margin of 128/scale stage units, which the stage scale turns back into 128 view
     * pixels. At scale 0.5 the margin is 256. Null views, views without FrameLayout params and
     * non-positive scales are left unchanged.
     */
    public static void scaleLeftMargin(View view, float scale) {
        if (view != null && scale > 0f) {
            ViewGroup.LayoutParams p = view.getLayoutParams();
            if (!(p instanceof FrameLayout.LayoutParams)) {
                return;
            }
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) p;
            lp.leftMargin = Math.round((128f - 0.0f) / scale);
            view.setLayoutParams(lp);
        }
    }

    public void setCastCode(String castCode) {
        ((CastCodeView) deviceList.headerView).setCode(castCode);
    }

    public void setQrPayload(String payload) {
        QrCodeView qr = (QrCodeView) deviceList.codeView;
        // A null payload counts as empty, and surrounding whitespace is trimmed before the
        // comparison.
        String value = payload == null ? "" : payload.trim();
        // The refresh is skipped only when the content is unchanged and is either empty or already
        // has a rendered image. An unchanged non-empty payload without an image is regenerated.
        if (value.equals(qr.content) && (value.length() == 0 || qr.imageView.getDrawable() != null)) {
            return;
        }
        qr.content = value;
        qr.refresh();
    }

    public void setDeviceName(String deviceName) {
        ReceiverUiUtils.setTextIfChanged(((CastStatusPanel) castPanel.bodyView).castTitleView, deviceName);
    }

    public void setSettingsUpdateBadgeVisible(boolean visible) {
        HomeMenuView menu = topBar;
        menu.badge.setVisibility(visible ? View.VISIBLE : View.GONE);
        menu.settingsButton.setContentDescription(visible ? "\u8bbe\u7f6e\uff0c\u6709\u65b0\u7248\u672c" : "\u8bbe\u7f6e");
    }

    public void setServiceRefreshVisible(boolean visible) {
        CastStatusPanel statusPanel = (CastStatusPanel) castPanel.bodyView;
        // The button is touched only when its visibility actually changes. Hiding also clears
        // focus, so focus does not stay on a gone view.
        if (visible != statusPanel.isRefreshVisible()) {
            View refreshButton = statusPanel.refreshButton;
            if (visible) {
                refreshButton.setVisibility(View.VISIBLE);
                refreshButton.setFocusable(true);
                refreshButton.setFocusableInTouchMode(true);
                refreshButton.setClickable(true);
                statusPanel.updateRefreshButton();
            } else {
                refreshButton.setVisibility(View.GONE);
                refreshButton.clearFocus();
            }
        }
    }

    public final void setActionButton(String label, boolean enabled) {
        NetworkStatusView statusView = (NetworkStatusView) castPanel.titleView;
        // The label serves as the content description only when the action is enabled. A disabled
        // action gets null, and the change check compares against that same value.
        String description = enabled ? label : null;
        boolean configured = statusView.actionConfigured;
        View actionView = statusView.headerRow;
        // Only reconfigure the action view when something actually changed.
        if (!configured || statusView.active != enabled
                || !TextUtils.equals(actionView.getContentDescription(), description)) {
            statusView.actionConfigured = true;
            statusView.active = enabled;
            actionView.setFocusable(enabled);
            actionView.setFocusableInTouchMode(enabled);
            actionView.setClickable(enabled);
            actionView.setContentDescription(!enabled ? null : label);
            actionView.setPadding(enabled ? 18 : 0, enabled ? 8 : 0, !enabled ? 0 : 18, enabled ? 8 : 0);
            statusView.networkName.setMaxWidth(643);
            if (!enabled) {
                actionView.clearFocus();
            }
            statusView.updateFocusStyle();
            statusView.updateColors();
        }
    }

    public void setSupportOverlayVisible(boolean visible) {
        HomeMenuView overlayTopBar = topBar;
        View settingsButton = overlayTopBar.settingsButton;
        if (visible) {
            // While the overlay is shown, the settings button loses its selection, its pending
            // refresh post, its focus and its focusability, and its background is cleared. Hiding
            // the overlay restores focusability but not selection.
            overlayTopBar.selected = false;
            overlayTopBar.uiHandler.removeCallbacks(overlayTopBar.refreshTask);
            overlayTopBar.settingsButton.clearFocus();
            overlayTopBar.updateSettingsButton();
            settingsButton.setFocusable(false);
            settingsButton.setFocusableInTouchMode(false);
            settingsButton.setBackgroundColor(0);
        } else {
            settingsButton.setFocusable(true);
            settingsButton.setFocusableInTouchMode(true);
            overlayTopBar.updateSettingsButton();
        }
    }

    public final void showOverlay() {
        HomeMenuView overlayTopBar = topBar;
        // Selecting the settings button also schedules refreshTask 5 seconds later. The earlier
        // post is removed first, so repeated calls restart the delay instead of stacking.
        overlayTopBar.selected = true;
        overlayTopBar.settingsButton.requestFocus();
        overlayTopBar.updateSettingsButton();
        Handler handler = overlayTopBar.uiHandler;
        Runnable refreshTask = overlayTopBar.refreshTask;
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 5000L);
    }

    public final void hideOverlay() {
        HomeMenuView overlayTopBar = topBar;
        overlayTopBar.selected = false;
        overlayTopBar.uiHandler.removeCallbacks(overlayTopBar.refreshTask);
        overlayTopBar.settingsButton.clearFocus();
        overlayTopBar.updateSettingsButton();
        CastStatusPanel statusPanel = (CastStatusPanel) castPanel.bodyView;
        if (statusPanel.isRefreshVisible()) {
            statusPanel.refreshButton.requestFocus();
            statusPanel.updateRefreshButton();
        }
    }

    public void setController(Controller cardController) {
        controller = cardController;
    }

    /**
     * A null theme falls back to the default home theme. Themes are compared by id, so once a
     * theme is applied, another object with the same id is ignored.
     */
    public final void applyTokens(Theme appTheme) {
        Theme tokens = appTheme;
        if (tokens == null) {
            tokens = Theme.defaultHomeTheme();
        }
        if (hasTokens && this.tokens.id == tokens.id) {
            return;
        }
        hasTokens = true;
        this.tokens = tokens;
        backgroundView.setTokens(tokens);
        topBar.applyTheme(tokens);
        castPanel.applyTheme(tokens);
        deviceList.applyTokens(tokens);
        Theme hintColor = this.tokens;
        HelpLinkView helpLink = exitButton;
        if (hintColor == null) {
            hintColor = Theme.defaultHomeTheme();
        }
        helpLink.setTextColor(hintColor.hintTextColor);
        int hintTextColor = this.tokens.hintTextColor;
        hintLabel.setTextColor(hintTextColor);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if (motionEvent == null) {
            return super.dispatchTouchEvent(motionEvent);
        }
        // Remember where the gesture started.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchDownX = motionEvent.getX();
            touchDownY = motionEvent.getY();
            return super.dispatchTouchEvent(motionEvent);
        }
        // Example: a touch that goes down at y 600 and up at y 500, drifting 50 px sideways, gives
        // -dy = 100 >= 80 and |dx| = 50 <= 180, so the overlay opens and the event is consumed. A
        // downward swipe never qualifies.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = motionEvent.getX() - touchDownX;
            float dy = motionEvent.getY() - touchDownY;
            // A mostly vertical upward swipe opens the support overlay.
            if (-dy >= 80f && Math.abs(dx) <= 180f && controller != null) {
                // The controller must be a CastSettingsController, or this cast throws
                // ClassCastException.
                CastSettingsController castSettingsController = (CastSettingsController) controller;
                castSettingsController.activity.showSupportOverlay();
                return true;
            }
        }
        return super.dispatchTouchEvent(motionEvent);
    }
}
