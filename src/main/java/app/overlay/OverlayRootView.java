/*
 * A root overlay that stacks four layers: a full-screen danmaku view, the message overlay, and a
 * bottom-right frame holding the settings panel with a hint text centred over it. These parts
 * share one LoadLimiter state store. Key events go through handleKey first. A long press of MENU,
 * or the release of INFO, opens the panel, and while the panel is visible the D-pad moves or
 * changes its selection. BACK, or releasing MENU after a long press, closes it. applyOptions swaps
 * in new options under the store's monitor, clears cards and starts or pauses the backend. When
 * attached, the view registers for memory callbacks so it can pass trims to the renderer. release,
 * which runs on detach, frees the renderer and clears all cards, and does so only once.
 */
package app.overlay;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cast.extension.ActionTask;
import cast.extension.CastHandler;

import app.settings.DanmakuOptions;
import app.settings.LoadLimiter;
import app.state.OverlaySink;

public final class OverlayRootView extends FrameLayout implements OverlaySink, ComponentCallbacks2 {
    /**
     * Makes sure attach and detach register and unregister the callbacks at most once each.
     */
    public boolean callbacksRegistered;

    public OverlayRootView(final Context context, final LoadLimiter stateStore) {
        super(context);
        // A null store is replaced with a new LoadLimiter, so stateStore is never null.
        this.stateStore = (stateStore != null) ? stateStore : new LoadLimiter();

        playerView = new DanmakuOverlayView(context, this.stateStore);
        addView(playerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        messageOverlay = new MessageOverlay(context);
        addView(messageOverlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        tracksMenu = new DanmakuSettingsPanel(context, new CastHandler(11, this));
        // The panel starts hidden; handleKey is the code here that shows it.
        tracksMenu.setVisibility(GONE);

        hintView = new TextView(context);
        hintView.setTextColor(0xFFFFFFFF);
        hintView.setTextSize(14f);
        GradientDrawable bgMask = new GradientDrawable();
        bgMask.setColor(0xE6161616);
        bgMask.setCornerRadius(dpToPx(24));
        hintView.setBackground(bgMask);
        hintView.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        // The hint starts hidden; while the panel is visible, any key hides it and cancels
        // hideHintTask.
        hintView.setVisibility(GONE);

        final LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        final FrameLayout frame = new FrameLayout(context);
        // The panel has a fixed width of 340dp, and the hint is centred over it in the same frame.
        frame.addView(tracksMenu, new FrameLayout.LayoutParams(
                dpToPx(340), FrameLayout.LayoutParams.WRAP_CONTENT));
        frame.addView(hintView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        content.addView(frame, new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        final FrameLayout.LayoutParams contentLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        contentLp.rightMargin = dpToPx(24);
        // The panel group is anchored at the bottom right, 24dp in from the right edge and 112dp
        // up from the bottom.
        contentLp.bottomMargin = dpToPx(112);
        addView(content, contentLp);

        setFocusable(false);
    }

    public final LoadLimiter stateStore;
    public final DanmakuOverlayView playerView;
    public final MessageOverlay messageOverlay;
    public final DanmakuSettingsPanel tracksMenu;
    public final TextView hintView;
    /**
     * Main-looper handler; hideHintTask is removed from it when the hint is hidden or the view is
     * released.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ActionTask hideHintTask = new ActionTask(5, this);
    /**
     * Set by a repeated MENU ACTION_DOWN (a long press) and acted on at the matching ACTION_UP.
     */
    public boolean menuLongPressed;
    /**
     * Set once by release and never reset, so applyOptions ignores every later call.
     */
    public boolean released;

    public LoadLimiter getStateStore() { return stateStore; }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Keys consumed by handleKey never reach the child views.
        if (handleKey(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    // Handles menu navigation while the settings panel is shown, and opening it otherwise
    public final boolean handleKey(KeyEvent event) {
        if (event == null) return false;
        if (tracksMenu.getVisibility() == View.VISIBLE) {
            if (hintView.getVisibility() == View.VISIBLE) {
                hintView.setVisibility(View.GONE);
                handler.removeCallbacks(hideHintTask);
            }
            int keyCode = event.getKeyCode();
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // BACK down is consumed so that the panel closes on the matching up event.
                        return true;
                    case KeyEvent.KEYCODE_MENU:
                        // A short MENU press while the panel is open does nothing; only the
                        // release after a long press closes it.
                        if (event.getRepeatCount() > 0) menuLongPressed = true;
                        return true;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // The selection wraps around: with 5 items, moving up from index 0 gives
                        // (0 - 1 + 5) % 5 = 4. An empty items array would cause division by zero.
                        tracksMenu.selectedIndex = (tracksMenu.selectedIndex - 1 + tracksMenu.items.length) % tracksMenu.items.length;
                        tracksMenu.refreshSelection();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        // With 5 items, moving down from index 4 gives (4 + 1 + 5) % 5 = 0.
                        tracksMenu.selectedIndex = (tracksMenu.selectedIndex + 1 + tracksMenu.items.length) % tracksMenu.items.length;
                        tracksMenu.refreshSelection();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // LEFT passes -1 for the selected item, while RIGHT, CENTER and ENTER pass
                        // +1.
                        tracksMenu.onItemChanged(tracksMenu.selectedIndex, -1);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        tracksMenu.onItemChanged(tracksMenu.selectedIndex, 1);
                        return true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    if (menuLongPressed) {
                        menuLongPressed = false;
                        tracksMenu.setVisibility(View.GONE);
                    }
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    tracksMenu.setVisibility(View.GONE);
                    return true;
                }
                // Up events of the navigation keys are consumed to match their down events; up
                // events of other keys fall through.
                return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
            }
            // Down events of unlisted keys, and any other actions, go on to normal dispatch.
            return false;
        }
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() > 0) menuLongPressed = true;
                else {
                    menuLongPressed = false;
                    // The first MENU down is not consumed, so short presses still reach the rest
                    // of the view tree; only the repeats mark a long press.
                    return false;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP && menuLongPressed) {
                menuLongPressed = false;
                tracksMenu.refreshValues(stateStore.currentState());
                tracksMenu.setVisibility(View.VISIBLE);
                tracksMenu.bringToFront();
                tracksMenu.selectedIndex = 0;
                tracksMenu.refreshSelection();
            } else {
                // A MENU up without a long press, or any other action, is not consumed.
                return false;
            }
            return true;
        }
        // INFO opens the panel on its up event; both the down and up events are consumed.
        if (keyCode == KeyEvent.KEYCODE_INFO) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                tracksMenu.refreshValues(stateStore.currentState());
                tracksMenu.setVisibility(View.VISIBLE);
                tracksMenu.bringToFront();
                tracksMenu.selectedIndex = 0;
                tracksMenu.refreshSelection();
            }
            return true;
        }
        return false;
    }

    /**
     * Main thread: takes options set from outside (the DLNA overlay service). Cards go when they
     * are switched off; the danmaku backend stops or runs with the danmaku switch.
     */
    public final void applyOptions(DanmakuOptions options) {
        if (released) return;
        // Writes the options while holding the store's monitor, matching any reader that
        // synchronizes on the same store.
        synchronized (stateStore) {
            stateStore.options = options;
        }
        // When info cards are switched off, every card now shown is removed at once.
        if (!options.infoCard) {
            messageOverlay.clearAll();
        }
        // This cast requires the danmaku view's backend to be an OverlayBackend.
        OverlayBackend backend = (OverlayBackend) playerView.backendView;
        if (options.enabled) {
            backend.start();
        } else {
            backend.pause();
        }
        // The panel is refreshed only while visible; it reloads from stateStore whenever it is
        // opened.
        if (tracksMenu.getVisibility() == View.VISIBLE) {
            tracksMenu.refreshValues(options);
        }
    }

    public final int dpToPx(int dp) {
        return (int)(dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public final void release() {
        // Calling this again after the first call does nothing.
        if (released) return;
        released = true;
        handler.removeCallbacks(hideHintTask);
        DanmakuOverlayView overlayView = playerView;
        // The renderer is released only once, guarded by the view's own released flag, which
        // onTrimMemory also checks.
        if (!overlayView.released) {
            overlayView.released = true;
            overlayView.renderer.release();
            overlayView.removeAllViews();
        }
        MessageOverlay overlay = messageOverlay;
        // Cancels pending auto-hides, then removes every card.
        overlay.handler.removeCallbacksAndMessages(null);
        overlay.clearAll();
    }

    @Override public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!callbacksRegistered) {
            // Registers with the context so that memory trims reach onTrimMemory.
            getContext().registerComponentCallbacks(this);
            callbacksRegistered = true;
        }
    }

    @Override public final void onDetachedFromWindow() {
        if (callbacksRegistered) {
            getContext().unregisterComponentCallbacks(this);
            callbacksRegistered = false;
        }
        // Detaching releases the view for good; if it is attached again, it stays released.
        release();
        super.onDetachedFromWindow();
    }

    /**
     * Low memory is treated as trim level 80, the value of
     * ComponentCallbacks2.TRIM_MEMORY_COMPLETE.
     */
    @Override public final void onLowMemory() { onTrimMemory(80); }
    @Override public final void onTrimMemory(int level) {
        DanmakuOverlayView overlayView = playerView;
        if (!overlayView.released) {
            // Trims are skipped once the renderer has been released.
            overlayView.renderer.trimMemory(level);
        }
    }
    @Override public final void onConfigurationChanged(Configuration newConfig) {}
}
