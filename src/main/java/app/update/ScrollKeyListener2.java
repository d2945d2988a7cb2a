/*
 * Handles DPAD up and down in scrollable dialogs, moving focus between a ScrollView and buttons
 * when scrolling can go no further. The mode fixed at construction selects the branch in onKey.
 * The three-argument constructor always sets mode 1 and stores a TextView as owner, while
 * LegalDialogController passes itself as owner with mode 0.
 */
package app.update;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Picks one of three behaviours by mode. Only key-down events (action 0) are acted on,
 * so key-up events are never consumed.
 */
public final class ScrollKeyListener2 implements View.OnKeyListener {
    // Selects which key handling applies: 0 legal dialog scroll, 1 focus routing, other update dialog scroll.
    public final int mode;
    /**
     * In mode 0 this is the LegalDialogController; in mode 1 it is the TextView that DPAD down
     * focuses. The default mode never reads it.
     */
    public final Object owner;
    public final TextView focusTarget;
    public final ScrollView scrollView;

    /**
     * Mode 1: target is focused on DPAD up while it is visible, and fallbackFocus is focused on
     * DPAD down.
     */
    public ScrollKeyListener2(TextView target, ScrollView view, TextView fallbackFocus) {
        this.mode = 1;
        this.focusTarget = target;
        this.scrollView = view;
        this.owner = fallbackFocus;
    }

    public ScrollKeyListener2(Object owner, ScrollView view, TextView target, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.scrollView = view;
        this.focusTarget = target;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (this.mode) {
            case 0: {
                boolean consumed = false;
                LegalDialogController legalDialogController = (LegalDialogController) this.owner;
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    ScrollView scrollView = this.scrollView;
                    CastSettingsController castSettingsController = legalDialogController.factory;
                    // Keys other than DPAD down and up are left unconsumed.
                    if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            // DPAD up is consumed even at the top, so focus never leaves the text
                            // upward. Each press scrolls by dp(96) in either direction.
                            if (scrollView.canScrollVertically(-1)) {
                                scrollView.smoothScrollBy(0, -castSettingsController.dp(96));
                            }
                            consumed = true;
                        }
                    } else if (scrollView.canScrollVertically(1)) {
                        scrollView.smoothScrollBy(0, castSettingsController.dp(96));
                        consumed = true;
                    } else {
                        // At the bottom, DPAD down moves focus to focusTarget instead of
                        // scrolling.
                        this.focusTarget.requestFocus();
                        consumed = true;
                    }
                }
                return consumed;
            }
            case 1: {
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            if (this.focusTarget.getVisibility() == View.VISIBLE) {
                                this.focusTarget.requestFocus();
                            } else {
                                // With the target hidden, focus falls back to the scroll view, and
                                // a ScrollRunnable with 0 is posted so it runs after the focus
                                // change.
                                this.scrollView.requestFocus();
                                ScrollView scrollView = this.scrollView;
                                scrollView.post(new ScrollRunnable(scrollView, 0));
                            }
                        } else {
                            return false;
                        }
                    } else {
                        ((TextView) this.owner).requestFocus();
                    }
                    // Both DPAD directions are consumed here; any other key returned false above.
                    return true;
                }
                return false;
            }
            default: {
                boolean consumed = false;
                // Only DPAD down at the bottom is consumed. A 1000 px child in a 400 px view is at
                // the bottom from scrollY 600; any other key, or down with content still below,
                // goes to the ScrollView's own handling.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN && UpdateDialogBuilder.isAtBottom(this.scrollView)) {
                    this.focusTarget.requestFocus();
                    consumed = true;
                }
                return consumed;
            }
        }
    }
}
