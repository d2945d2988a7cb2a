/*
 * Lets the D-pad page through a scroll view in the update dialog. Down scrolls by the builder's
 * step until isAtBottom is true. It then moves focus to the primary button if that is visible, and
 * to the fallback button if not. Up scrolls back by the same step while scrollY is above zero. Up
 * at the top, other keys and key-up events return false, so normal focus movement applies.
 */
package app.update;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

public final class ScrollKeyListener implements View.OnKeyListener {
    public final UpdateDialogBuilder builder;
    public final ScrollView scrollView;
    /**
     * Focused first at the bottom when visible. If it is hidden, fallbackButton is used.
     */
    public final TextView primaryButton;
    public final TextView fallbackButton;

    public ScrollKeyListener(UpdateDialogBuilder builder, ScrollView scrollView, TextView textView, TextView textView2) {
        this.builder = builder;
        this.scrollView = scrollView;
        this.primaryButton = textView;
        this.fallbackButton = textView2;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (UpdateDialogBuilder.isAtBottom(this.scrollView)) {
                    TextView button = this.primaryButton;
                    if (button.getVisibility() == View.VISIBLE) {
                        button.requestFocus();
                    } else {
                        this.fallbackButton.requestFocus();
                    }
                } else {
                    // The step is asked from the builder on each press, so it can follow the
                    // scroll view's current size.
                    int scrollCount = this.builder.scrollStep(this.scrollView);
                    this.scrollView.smoothScrollBy(0, scrollCount);
                }
                return true;
            }
            // At scrollY 0 this returns false, so up can move focus out of the scroll view instead
            // of being swallowed.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && this.scrollView.getScrollY() > 0) {
                this.scrollView.smoothScrollBy(0, -this.builder.scrollStep(this.scrollView));
                return true;
            }
        }
        return false;
    }
}
