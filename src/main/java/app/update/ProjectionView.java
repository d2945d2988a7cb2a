/*
 * Shows a full-screen overlay that builds a fixed 1920x1080 stage (scrim, carousel background,
 * ring panel, gradients, three option cards and a hint) and scales it to fit the view.
 * selectedIndex picks which guide rebuildPanel puts into the panel, and the left and right keys
 * cycle it. The option cards show which one is selected, and applyTheme pushes theme colors to the
 * children. The back, up and menu keys, a tap on the hint, a tap outside the panel and cards, or a
 * downward swipe all call dismiss, which asks the controller's activity to hide the panel. The
 * constructor must create hintView and the cards before rebuildPanel and applyTheme, because both
 * of those touch them.
 */
package app.update;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.card.KickCardLayout;
import app.guide.SupportItem;
import app.player.ui.ClickDispatcher;
import com.jalrobex.labi.cast.receiver.MainActivity;

public final class ProjectionView extends FrameLayout {

    /**
     * All content is positioned in unscaled 1920x1080 stage pixels; onSizeChanged scales this
     * layer, and the touch handler maps touches back into the same coordinates.
     */
    public final FrameLayout stage;
    public final CarouselView backgroundView;
    public final RingOverlayView panel;
    public final TextView hintView;
    public final DeviceCardView videoCastButton;
    public final DeviceCardView phoneCastButton;
    public final DeviceCardView pcCastButton;
    /**
     * Stays null until assigned from outside; while null, dismiss does nothing.
     */
    public CastSettingsController controller;
    /**
     * After applyTheme this is never null, because a null argument is replaced by the default
     * theme.
     */
    public Theme theme = Theme.defaultTheme();
    /**
     * 0 shows the video guide, 2 the desktop guide, and any other value the phone guide; handleKey
     * wraps it within 0..2.
     */
    public int selectedIndex;
    /**
     * Read only when the video guide is rebuilt; an empty name falls back to a default label
     * there.
     */
    public String receiverName = "";
    public String networkName = "同一局域网";
    /**
     * Position of the last ACTION_DOWN in view pixels, compared on ACTION_UP to tell a tap from a
     * swipe.
     */
    public float downX;
    public float downY;

    public ProjectionView(MainActivity activity) {
        super(activity);
        selectedIndex = 0;
        // The overlay takes focus itself and blocks its descendants, so key events reach handleKey
        // instead of moving focus between the cards.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // Clipping is off so that the scaled and offset stage is not cut off by this view's
        // bounds.
        setClipChildren(false);
        setClipToPadding(false);

        View scrim = new View(activity);
        scrim.setBackgroundColor(0xAD000000);
        addView(scrim, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        stage = new FrameLayout(activity);
        stage.setClipChildren(false);
        stage.setClipToPadding(false);
        addView(stage, new LayoutParams(1920, 1080));

        backgroundView = new CarouselView(activity);
        stage.addView(backgroundView, frameParams(
                0,
                0,
                1920,
                1080));

        panel = new RingOverlayView(activity);
        stage.addView(panel, frameParams(280, 160, 1348, 577));
        stage.addView(new GradientBackdrop(activity, 2),
                frameParams(0, 1080 - 356, 1920, 300));

        videoCastButton = new DeviceCardView(activity, 1, "影视投屏", "视频 App 一键投屏");
        videoCastButton.setOnClickListener(new ViewClickListener2(this, 0, 0));
        phoneCastButton = new DeviceCardView(activity, 2, "手机投屏", "将手机内容投到电视");
        phoneCastButton.setOnClickListener(new ViewClickListener2(this, 1, 0));
        pcCastButton = new DeviceCardView(activity, 3, "电脑投屏", "将电脑画面投到电视");
        pcCastButton.setOnClickListener(new ViewClickListener2(this, 2, 0));
        // Cards sit at x 214, 694 and 1174, 448 wide and 480 apart, spanning 214..1622 by
        // 780..958; the "on buttons" rectangle in dispatchTouchEvent is this area plus a 24 px
        // margin.
        stage.addView(videoCastButton, frameParams(238 - 24, 780, 448, 178));
        stage.addView(phoneCastButton, frameParams(718 - 24, 780, 448, 178));
        stage.addView(pcCastButton, frameParams(1198 - 24, 780, 448, 178));

        hintView = createLabel(activity, "↩  按下返回键可隐藏此面板", 26, false, true);
        hintView.setGravity(Gravity.CENTER);
        hintView.setContentDescription("返回首页");
        hintView.setFocusable(true);
        hintView.setClickable(true);
        hintView.setOnClickListener(new ClickDispatcher(4, this));
        // The gradient spans x 440..1480 by y 948..1022 behind the hint at 650..1270 by 970..1016;
        // the tap box for the hint in dispatchTouchEvent uses 650..1270 by 952..1034.
        stage.addView(new GradientBackdrop(activity, 0), frameParams(
                440,
                948,
                1040,
                74));
        stage.addView(hintView, frameParams(
                650,
                970,
                620,
                46));

        // applyTheme gets the current theme, so its dark flag is unchanged and it does not rebuild
        // a second time; it only recolors the children and marks the selected card.
        rebuildPanel();
        applyTheme(theme);
    }

    /**
     * Places a child absolutely inside a FrameLayout by using the top and left margins as its
     * position.
     */
    public static LayoutParams frameParams(int l, int t, int w, int h) {
        LayoutParams lp = new LayoutParams(w, h);
        lp.leftMargin = l;
        lp.topMargin = t;
        return lp;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The runnable is posted so that it runs on the UI thread after the attach pass has
        // finished.
        post(new FocusRequestRunnable(this, 0));
    }

    /**
     * Restores the panel bounds set in the constructor before each rebuild; the touch hit test
     * reads these same params, so the dismiss area follows them. It returns without change if the
     * params are not FrameLayout params.
     */
    public final void resetPanelLayout() {
        RingOverlayView v = this.panel;
        android.view.ViewGroup.LayoutParams rawLp = v.getLayoutParams();
        LayoutParams lp;
        if (!(rawLp instanceof LayoutParams)) {
            return;
        }
        lp = (LayoutParams) rawLp;
        lp.leftMargin = 280;
        lp.topMargin = 160;
        lp.width = 1348;
        lp.height = 577;
        v.setLayoutParams(lp);
    }

    /**
     * With selectedIndex in 0..2, exactly one card is marked focused.
     */
    public final void updateOptionStates() {
        videoCastButton.setFocused(selectedIndex == 0);
        phoneCastButton.setFocused(selectedIndex == 1);
        pcCastButton.setFocused(selectedIndex == 2);
    }

    public final void applyTheme(Theme t) {
        // The dark flag is read from the old theme before it is replaced, so the change can be
        // detected below.
        boolean wasDark = theme.isDark;
        theme = t != null ? t : Theme.defaultTheme();
        hintView.setTextColor(theme.primaryText);
        videoCastButton.setTheme(theme);
        phoneCastButton.setTheme(theme);
        pcCastButton.setTheme(theme);
        panel.theme = theme == null ? Theme.defaultTheme() : theme;
        panel.invalidate();
        backgroundView.model = theme == null ? Theme.defaultTheme() : theme;
        backgroundView.invalidate();
        // Labels take their colors when they are created in createLabel, so the panel content has
        // to be recreated to follow a switch between light and dark.
        if (wasDark != theme.isDark) {
            rebuildPanel();
        }
        updateOptionStates();
    }

    /**
     * Fills the panel with two columns in panel coordinates: a grid of supported content on the
     * left of the divider at x 674, and download actions on the right. Empty arrays skip their
     * loops, but the headers and dividers are still added.
     */
    public final void addGuideSection(
            SupportItem[] supportItems,
            String networkGuide,
            KickCardLayout[] actions,
            String previewTitle) {
        View divider = createDivider();
        LayoutParams lp = frameParams(674, 82, 2, 360);
        ViewGroup target = panel;
        target.addView(divider, lp);
        target.addView(createLabel(getContext(), "支持内容", 34, true, false),
                frameParams(92, 86, 520, 52));
        for (int i = 0; i < supportItems.length; i++) {
            SupportItem item = supportItems[i];
            // Three cells per row; for example, item 4 gives col 1 and row 1, placed at (276,
            // 328). Six items fill two rows that end at y 440, above the divider at 456.
            int col = i % 3;
            int row = i / 3;
            FrameLayout cell = new FrameLayout(getContext());
            cell.setClipChildren(false);
            cell.setClipToPadding(false);
            cell.addView(new StatusIconView(getContext(), item.icon), frameParams(43, 0, 64, 64));
            TextView label = createLabel(getContext(), item.label, 24, false, false);
            label.setGravity(Gravity.CENTER);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            cell.addView(label, frameParams(0, 76, 150, 34));
            target.addView(
                    cell,
                    frameParams(92 + col * 184, 178 + row * 150, 150, 112));
        }
        target.addView(createDivider(), frameParams(92, 448 + 8, 1164, 2));
        LinearLayout previewRow = new LinearLayout(getContext());
        previewRow.setGravity(Gravity.CENTER);
        StatusIconView eyeIcon = new StatusIconView(getContext(), 16);
        eyeIcon.theme = theme == null ? Theme.defaultTheme() : theme;
        eyeIcon.invalidate();
        previewRow.addView(eyeIcon, new LinearLayout.LayoutParams(40, 40));
        TextView previewLabel = createLabel(getContext(), previewTitle, 24, false, false);
        previewLabel.setGravity(Gravity.CENTER);
        previewLabel.setMaxLines(2);
        ViewGroup.MarginLayoutParams previewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        previewParams.setMarginStart(12);
        previewRow.addView(previewLabel, previewParams);
        target.addView(previewRow, frameParams(92, 472, 1164, 60));

        target.addView(createLabel(getContext(), networkGuide, 34, true, false),
                frameParams(738, 86, 540, 52));
        target.addView(createDivider(), frameParams(738, 168, 520, 2));
        for (int i = 0; i < actions.length; i++) {
            KickCardLayout a = actions[i];
            target.addView(
                    new CastCardView(getContext(), a),
                    frameParams(738 + i * 278, 236, 240, 178));
            // Actions are placed at x 738 and 1016; the divider at 996 falls in the gap between
            // them and is drawn only when a second action exists.
            if (i == 0 && actions.length > 1) {
                target.addView(createDivider(), frameParams(996, 236 + 12, 2, 152));
            }
        }
    }

    public final View createDivider() {
        View line = new View(getContext());
        line.setBackgroundColor(0x386AAEFF);
        return line;
    }

    /**
     * Clears the panel and rebuilds it for selectedIndex: 2 shows the desktop guide, 0 shows three
     * step cards, and any other value shows the phone guide. Every branch resets the panel bounds
     * and refreshes the card states.
     */
    public final void rebuildPanel() {
        ViewGroup target = panel;
        target.removeAllViews();
        if (selectedIndex == 2) {
            resetPanelLayout();
            SupportItem[] desktop = new SupportItem[]{
                    new SupportItem(9, "桌面画面", false),
                    new SupportItem(5, "视频", false),
                    new SupportItem(4, "图片", false),
                    new SupportItem(7, "文档", false),
                    new SupportItem(10, "演示", false),
                    new SupportItem(13, "网页", false)
            };
            KickCardLayout[] appLinks = new KickCardLayout[]{
                    new KickCardLayout(11, "应用市场下载", "应用市场搜索“蜡笔投屏”", ""),
                    new KickCardLayout(13, "官网下载", "", "castapp.example")
            };
            addGuideSection(
                    desktop,
                    "获取蜡笔投屏电脑端",
                    appLinks,
                    "Mac 可通过系统「屏幕镜像」投到电视");
            updateOptionStates();
            return;
        }
        if (selectedIndex == 0) {
            resetPanelLayout();
            CastCardView networkCard = new CastCardView(
                    getContext(),
                    1,
                    "连接同一网络",
                    "手机和电视连接同一 Wi-Fi 或网络",
                    1,
                    networkName);
            // The step cards are 386 wide at x 64, 488 and 912, with 38 px gaps; the vertical
            // dividers at 470 and 894 sit in those gaps.
            target.addView(networkCard, frameParams(64, 50, 386, 382));
            CastCardView videoAppCard = new CastCardView(
                    getContext(),
                    2,
                    "打开视频 App",
                    "在手机上打开第三方视频 App，\n支持8,000+APP",
                    2,
                    "");
            target.addView(videoAppCard, frameParams(488, 50, 386, 382));
            CastCardView videoActionCard = new CastCardView(
                    getContext(),
                    3,
                    "点击投屏并选择电视",
                    "点击 App 内的投屏按钮，\n选择下方电视设备即可播放",
                    3,
                    receiverName.length() == 0 ? "蜡笔投屏" : receiverName);
            target.addView(videoActionCard, frameParams(912, 50, 386, 382));
            target.addView(createDivider(), frameParams(470, 118, 2, 292));
            target.addView(createDivider(), frameParams(894, 118, 2, 292));
            target.addView(createDivider(), frameParams(314, 448 + 8, 720, 2));
            StatusIconView tip = new StatusIconView(getContext(), 14);
            target.addView(tip, frameParams(314, 488, 34, 34));
            TextView tipText = createLabel(
                    getContext(),
                    "部分视频因版权原因或会员限制，可能不支持投屏",
                    24,
                    false,
                    true);
            tipText.setGravity(Gravity.CENTER_VERTICAL);
            tipText.setSingleLine(true);
            tipText.setEllipsize(TextUtils.TruncateAt.END);
            target.addView(tipText, frameParams(366, 486, 650, 40));
            updateOptionStates();
            return;
        }
        resetPanelLayout();
        SupportItem[] phone = new SupportItem[]{
                new SupportItem(4, "图片", false),
                new SupportItem(5, "视频", false),
                new SupportItem(6, "音乐", false),
                new SupportItem(7, "文档", false),
                new SupportItem(8, "手机屏幕", false),
                new SupportItem(15, "手机摄像头", false)
        };
        KickCardLayout[] appLinks = new KickCardLayout[]{
                new KickCardLayout(11, "应用市场下载", "应用市场搜索“蜡笔投屏”", ""),
                new KickCardLayout(12, "扫码下载", "扫描首页二维码", "")
        };
        addGuideSection(
                phone,
                "获取蜡笔投屏 App",
                appLinks,
                "iPhone、iPad 可通过系统「屏幕镜像」投到电视");
        updateOptionStates();
    }

    /**
     * Text size is in raw pixels because the whole stage is scaled as one, so sizes are in stage
     * pixels. The color comes from the current theme at creation time, and only hintView is
     * recolored later by applyTheme.
     */
    public final TextView createLabel(Context context, String value, int textSize, boolean bold, boolean primary) {
        TextView label = new TextView(context);
        label.setText(value);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        label.setIncludeFontPadding(false);
        label.setTextColor(primary ? theme.primaryText : theme.secondaryText);
        if (bold) {
            Typeface typeface = Typeface.DEFAULT_BOLD;
            label.setTypeface(typeface);
        }
        return label;
    }

    // Scales the 1920x1080 stage to the largest 16:9 area that fits and centers it.
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float vw = w;
        float vh = h;
        // Example for a 1280x800 view: width16x9 = 1422.2, fitWidth = 1280, fitHeight = 720 (not
        // above 800), scale = 0.6667, tx = 0 and ty = round(80 / 2) = 40.
        float width16x9 = vh * 16.0f / 9.0f;
        float fitWidth = Math.min(vw, width16x9);
        float fitHeight = 9.0f * fitWidth / 16.0f;
        if (fitHeight > vh) {
            fitHeight = vh;
        } else {
            width16x9 = fitWidth;
        }
        float scale = Math.min(width16x9 / 1920.0f, fitHeight / 1080.0f);
        View child = this.stage;
        // With the pivot at the top-left corner, the translation alone decides where the scaled
        // stage's corner lands.
        child.setPivotX(0.0f);
        child.setPivotY(0.0f);
        child.setScaleX(scale);
        child.setScaleY(scale);
        float tx = Math.round((vw - 1920.0f * scale) * 0.5f);
        float ty = Math.round((vh - scale * 1080.0f) * 0.5f);
        child.setTranslationX(tx);
        child.setTranslationY(ty);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Navigation keys are consumed here before the default dispatch could act on them.
        if (handleKey(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // Dismisses on a tap on the hint, a tap on the stage outside the panel and the
    // option buttons, or a downward swipe.
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // A null event is passed straight to the superclass without any dismiss checks.
        if (event == null) {
            return super.dispatchTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float deltaXUp = event.getX() - downX;
            float deltaYUp = event.getY() - downY;
            float bottom6x = event.getX();
            float bottom6y = event.getY();
            // True when the finger moved more than 24 px on either axis, so the gesture does not
            // count as a tap.
            boolean clickUp = Math.abs(deltaXUp) > 24.0f || Math.abs(deltaYUp) > 24.0f;
            View child = this.stage;
            if (!clickUp) {
                float scale = child.getScaleX();
                if (!(scale <= 0)) {
                    // Maps the touch into stage coordinates by undoing the translation and scale;
                    // for example, a tap at (640, 700) with scale 0.6667 and ty 40 gives (960,
                    // 990), inside the hint box.
                    float x = (bottom6x - child.getTranslationX()) / scale;
                    float y = (bottom6y - child.getTranslationY()) / scale;
                    if (x >= 650 && x <= 1270) {
                        boolean z = y >= 952.0f && y <= 1034.0f;
                        if (z) {
                            dismiss();
                            return true;
                        }
                    }
                }
            }
            float x2 = event.getX();
            float y2 = event.getY();
            boolean clickUp2 = Math.abs(deltaXUp) > 24.0f || Math.abs(deltaYUp) > 24.0f;
            if (!clickUp2) {
                float scale2 = child.getScaleX();
                if (!(scale2 <= 0)) {
                    float x3 = (x2 - child.getTranslationX()) / scale2;
                    float y3 = (y2 - child.getTranslationY()) / scale2;
                    boolean insidePanel = true;
                    android.view.ViewGroup.LayoutParams raw = this.panel.getLayoutParams();
                    if (!(raw instanceof LayoutParams)) {
                        insidePanel = false;
                    } else {
                        LayoutParams lp = (LayoutParams) raw;
                        int left = lp.leftMargin;
                        // The panel bounds are widened by 24 stage pixels on each side, so taps
                        // just outside the panel do not dismiss.
                        boolean inRange = x3 >= left - 24 && x3 <= left + lp.width + 24;
                        int top = lp.topMargin;
                        insidePanel = inRange && y3 >= top - 24 && y3 <= top + lp.height + 24;
                    }
                    if (!insidePanel) {
                        boolean onButtons = x3 >= 190 && x3 <= 1646 && y3 >= 756.0f && y3 <= 982.0f;
                        // Taps in the letterbox bars outside 0..1920 by 0..1080 do not dismiss.
                        if (!onButtons && (x3 >= 0.0f) && (x3 <= 1920.0f) && (y3 >= 0.0f) && (y3 <= 1080.0f)) {
                            dismiss();
                            return true;
                        }
                    }
                }
            }
            // The swipe is measured in view pixels, not stage pixels: at least 80 down and at most
            // 180 sideways. It is checked even after a tap that hit nothing.
            if (deltaYUp >= 80.0f && Math.abs(deltaXUp) <= 180.0f) {
                dismiss();
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public final boolean handleKey(KeyEvent event) {
        if (event == null) {
            return false;
        }
        // Both the down and up events of a handled key are consumed, so the down event is not
        // delivered elsewhere before the up event dismisses.
        boolean keyDown = event.getAction() == KeyEvent.ACTION_DOWN;
        boolean keyUp = event.getAction() == KeyEvent.ACTION_UP;
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_MENU:
                if (keyUp) {
                    dismiss();
                }
                return keyDown || keyUp;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (keyDown) {
                    // Only the first down event moves the selection, so holding the key does not
                    // cycle through the options.
                    if (event.getRepeatCount() == 0) {
                        int step = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
                        int previous = this.selectedIndex;
                        int next = step + previous;
                        // Wraps around: left from 0 goes to 2, and right from 2 goes to 0.
                        if (next < 0) {
                            next = 2;
                        } else if (next >= 3) {
                            next = 0;
                        }
                        if (previous == next) {
                            updateOptionStates();
                        } else {
                            this.selectedIndex = next;
                            rebuildPanel();
                            // Passing the current theme does not trigger a second rebuild; it
                            // re-applies colors and marks the new card.
                            applyTheme(theme);
                        }
                    }
                }
                return keyDown || keyUp;
            default:
                // Unhandled keys return false, so dispatchKeyEvent passes them to the superclass.
                return false;
        }
    }

    public final void dismiss() {
        CastSettingsController controller = this.controller;
        if (controller != null) {
            controller.activity.hideProjectionPanel();
        }
    }
}
