/*
 * Moves focus to one fixed view when a D-pad key goes down, with the mode choosing the key. Mode 0
 * reacts to down, mode 1 to up, mode 2 to up or left, and any other mode to up. A handled key
 * returns true to consume the event. Every other key, key-up event or null event returns false, so
 * normal focus search continues.
 */
package app.update;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

public final class DpadFocusKeyListener implements View.OnKeyListener {
    public final int mode;
    /**
     * Cast to TextView in modes 0 to 2 and to ScrollView in any other mode, so the view passed in
     * must have that type.
     */
    public final View target;

    public DpadFocusKeyListener(View view, int mode) {
        this.mode = mode;
        this.target = view;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        switch (this.mode) {
            case 0:
                // Only ACTION_DOWN is handled, so the matching key-up returns false and focus does
                // not move twice.
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    ((TextView) this.target).requestFocus();
                    return true;
                }
                return false;
            case 1:
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    ((TextView) this.target).requestFocus();
                    return true;
                }
                return false;
            case 2:
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        ((TextView) this.target).requestFocus();
                        return true;
                    }
                }
                return false;
            default:
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    ((ScrollView) this.target).requestFocus();
                    return true;
                }
                return false;
        }
    }
}
