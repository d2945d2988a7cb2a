/*
 * Builds a rounded settings panel with a header and one row per setting, each row showing the
 * setting's title and its current value between arrows. onItemChanged steps one setting, stores
 * the resulting options in the root view's options holder under its lock, restarts the backend
 * unless the overlay is released, shows the change as a hint for three seconds and redraws all
 * values. refreshSelection highlights the row at selectedIndex; the constructor fills in titles
 * only, so values stay empty until refreshValues runs.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.update.ViewClickListener2;

import cast.extension.ActionTask;
import cast.extension.CastHandler;

import app.settings.DanmakuOptions;
import app.settings.LoadLimiter;

/**
 * 弹幕设置面板：每行显示名称和可循环切换的值。
 */
public final class DanmakuSettingsPanel extends LinearLayout {
    /**
     * Row order differs from kind numbers: on/off first, then opacity, density, area, sender
     * names, font scale, speed and info card.
     */
    public final DanmakuSetting[] items = {
        new DanmakuSettingItem(5),
        new DanmakuSettingItem(7),
        new DanmakuSettingItem(0),
        new DanmakuSettingItem(1),
        new DanmakuSettingItem(6),
        new DanmakuSettingItem(2),
        new DanmakuSettingItem(3),
        new DanmakuSettingItem(4),
    };

    private final CastHandler host;
    public int selectedIndex = 0;

    /**
     * Both arrays are sized to match the eight items; a row's index equals its item's index.
     */
    private final TextView[] valueViews = new TextView[8];
    private final View[] rowViews = new View[8];

    /**
     * A current value not in options is treated as the first entry; with low/normal/high, "high"
     * stepped by +1 gives (2 + 1 + 3) % 3 = 0, which is "low".
     */
    public static String cycleValue(String[] options, String current, int step) {
        int index = 0;
        for (int i = 0; i < options.length; i++) {
            if (options[i].equals(current)) {
                index = i;
                break;
            }
        }
        index = (index + step + options.length) % options.length;
        return options[index];
    }

    public int dp(int v) {
        // Rounds to the nearest pixel: 16 at density 2.75 is 44.5, which becomes 44.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    public DanmakuSettingsPanel(Context context, CastHandler host) {
        super(context);
        this.host = host;
        setOrientation(VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xE6161616);
        bg.setCornerRadius(dp(16));
        bg.setStroke(dp(1), 0x33FFFFFF);
        setBackground(bg);
        setPadding(dp(12), dp(8), dp(12), dp(8));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        TextView title = new TextView(context);
        title.setText("弹幕设置");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(13);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView hint = new TextView(context);
        hint.setText("BACK 关闭");
        hint.setTextColor(0xB3FFFFFF);
        hint.setTextSize(13);
        header.addView(hint, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        header.setPadding(dp(4), dp(4), dp(4), dp(4));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        View divider = new View(context);
        divider.setBackgroundColor(0x1AFFFFFF);
        LayoutParams divParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(1));
        divParams.bottomMargin = dp(4);
        addView(divider, divParams);

        for (int i = 0; i < items.length; i++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), 0, dp(12), 0);

            TextView name = new TextView(context);
            name.setText(items[i].title());
            name.setTextColor(0xB3FFFFFF);
            name.setTextSize(14);
            row.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

            TextView val = new TextView(context);
            val.setTextColor(0xFFFFFFFF);
            val.setTextSize(14);
            valueViews[i] = val;
            row.addView(val, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            final int idx = i;
            row.setOnClickListener(new ViewClickListener2(this, idx, 1));
            rowViews[i] = row;
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));
        }

        refreshSelection();
    }

    /**
     * index selects an entry of items; change is the step direction passed to that setting.
     */
    public void onItemChanged(int index, int change) {
        DanmakuSetting item = items[index];
        DanmakuOptions settings = ((OverlayRootView) host.payload).stateStore.getOptions();
        DanmakuOptions next = item.step(settings, change);
        String label = items[index].labelText(next);
        OverlayRootView root = (OverlayRootView) host.payload;
        LoadLimiter stateStore = root.stateStore;
        // The new options are written under the holder's own lock.
        synchronized (stateStore) {
            stateStore.options = next;
        }
        DanmakuOverlayView playerView = root.playerView;
        // A released overlay view is not restarted.
        if (!playerView.released) {
            ((OverlayBackend) playerView.backendView).start();
        }
        // Change listeners and the message overlay task run only when the resulting options have
        // the info card off.
        if (!next.infoCard) {
            root.stateStore.dispatchChange();
            MessageOverlay messageOverlay = root.messageOverlay;
            messageOverlay.runOnMainThread(new ActionTask(4, messageOverlay));
        }
        TextView hintView = root.hintView;
        hintView.setText(label == null ? "" : label);
        hintView.setVisibility(View.VISIBLE);
        hintView.bringToFront();
        Handler handler = root.handler;
        ActionTask hideHintTask = root.hideHintTask;
        // Removing the pending hide first means the hint stays visible for a full 3 s after the
        // latest change.
        handler.removeCallbacks(hideHintTask);
        handler.postDelayed(hideHintTask, 3000L);
        refreshValues(next);
    }

    public void refreshSelection() {
        for (int i = 0; i < rowViews.length; i++) {
            if (i == selectedIndex) {
                // A fresh highlight drawable is built on each call; all other rows are set
                // transparent.
                GradientDrawable sel = new GradientDrawable();
                sel.setColor(0x334C8DFF);
                sel.setCornerRadius(dp(8));
                rowViews[i].setBackground(sel);
            } else {
                rowViews[i].setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    public void refreshValues(DanmakuOptions settings) {
        for (int i = 0; i < items.length; i++) {
            // Values are wrapped in arrows to show they can be cycled left or right.
            valueViews[i].setText("‹ " + items[i].valueText(settings) + " ›");
        }
    }
}
