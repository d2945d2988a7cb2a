package app.update;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Key-down routing between a scroll view and a text view. Keys that are consumed without moving
 * focus pin focus in place.
 */
public final class ScrollFocusKeyListener implements View.OnKeyListener {
    public final int mode;
    public final ScrollView scrollView;
    public final TextView textView;

    public ScrollFocusKeyListener(ScrollView scrollView, TextView textView, int mode) {
        this.mode = mode;
        this.scrollView = scrollView;
        this.textView = textView;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        switch (this.mode) {
            case 0:
                // Mode 0: up goes to the scroll view, right (22) to the text view, and down and
                // left are swallowed.
                if (keyEvent != null && keyEvent.getAction() == 0) {
                    if (keyCode == 19) {
                        this.scrollView.requestFocus();
                    } else if (keyCode == 22) {
                        this.textView.requestFocus();
                    } else if (keyCode != 20 && keyCode != 21) {
                        return false;
                    }
                    return true;
                }
                return false;
            case 1:
                if (keyEvent != null && keyEvent.getAction() == 0) {
                    if (keyCode == 19) {
                        this.scrollView.requestFocus();
                    } else {
                        TextView target = this.textView;
                        // Mode 1: with a null text view, left (21) is not consumed and falls to
                        // default handling.
                        if (keyCode == 21 && target != null) {
                            target.requestFocus();
                        } else if (keyCode != 20) {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            default:
                if (keyEvent != null && keyEvent.getAction() == 0) {
                    if (keyCode == 19) {
                        this.scrollView.requestFocus();
                        // Posted so the scroll to the top runs after this key event and the focus
                        // change are handled.
                        this.scrollView.post(new ScrollRunnable(this.scrollView, 1));
                    } else if (keyCode == 20) {
                        this.textView.requestFocus();
                    } else if (keyCode != 21 && keyCode != 22) {
                        return false;
                    }
                    return true;
                }
                return false;
        }
    }
}
