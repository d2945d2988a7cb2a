/*
 * Routes D-pad focus between a scroll view and a text view, with a layout chosen by mode. Only
 * ACTION_DOWN is handled. True means the key was acted on or deliberately swallowed. False lets
 * the default navigation run.
 */
package app.update;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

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
            // Mode 0: up goes to the scroll view and right to the text view. Down and left are
            // consumed without moving focus, so they cannot move it anywhere else. All other keys
            // return false.
            case 0:
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        this.scrollView.requestFocus();
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        this.textView.requestFocus();
                    } else if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN && keyCode != KeyEvent.KEYCODE_DPAD_LEFT) {
                        return false;
                    }
                    return true;
                }
                return false;
            // Mode 1: up goes to the scroll view, and left goes to the text view when one was
            // given. Down is consumed. Left with a null text view returns false, because it
            // reaches the check for anything other than down.
            case 1:
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        this.scrollView.requestFocus();
                    } else {
                        TextView target = this.textView;
                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && target != null) {
                            // Only this mode checks for null, so mode 1 is the only one that works
                            // without a text view.
                            target.requestFocus();
                        } else if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            // Any other mode: up focuses the scroll view and then scrolls it to the top. Down goes
            // to the text view. Left and right are consumed, and other keys return false.
            default:
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        this.scrollView.requestFocus();
                        // Posted instead of run at once, so the jump to the top happens after the
                        // current key event and focus change are finished.
                        this.scrollView.post(new ScrollRunnable(this.scrollView, 1));
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        this.textView.requestFocus();
                    } else if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
                        return false;
                    }
                    return true;
                }
                return false;
        }
    }
}
