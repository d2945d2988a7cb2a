/*
 * Sends focus to upTarget on DPAD_UP and to downTarget on DPAD_DOWN, for key-down events only.
 * Both modes run the same code. Other keys, key-up and null events leave the switch and return
 * false, so default navigation handles them.
 */
package app.update;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public final class TextFocusKeyListener implements View.OnKeyListener {
    public final int mode;
    public final TextView upTarget;
    public final TextView downTarget;

    public TextFocusKeyListener(TextView textView, TextView textView2, int mode) {
        this.mode = mode;
        this.upTarget = textView;
        this.downTarget = textView2;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        switch (this.mode) {
            case 0:
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        this.upTarget.requestFocus();
                    } else {
                        if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
                            // break leaves the switch, not the if, and falls through to the shared
                            // return false.
                            break;
                        }
                        this.downTarget.requestFocus();
                    }
                    return true;
                }
                // Without a key-down event, case 0 also reaches the final return false.
                break;
            default:
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        this.upTarget.requestFocus();
                    } else {
                        if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
                            break;
                        }
                        this.downTarget.requestFocus();
                    }
                    return true;
                }
        }
        return false;
    }
}
