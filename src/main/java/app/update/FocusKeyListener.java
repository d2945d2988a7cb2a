/*
 * Moves focus along a row of text views on remote key presses, starting from the view at
 * startIndex, and pulses the view instead when focus cannot move.
 */
package app.update;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public final class FocusKeyListener implements View.OnKeyListener {
    public final int startIndex;
    public final TextView[] views;

    public FocusKeyListener(int startIndex, TextView[] views) {
        this.startIndex = startIndex;
        this.views = views;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        int remoteKey = ReceiverUiUtils.toRemoteKeyIndex(keyCode);
        // Remote key 5 is left unhandled; every other key, including key-up events, is consumed.
        if (remoteKey != 5) {
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                TextView[] views = this.views;
                int target = -1;
                if (views.length > 0) {
                    // With three views and startIndex 0, key 1 clamps to 0 and pulses, while key 2
                    // gives 1 and focuses views[1]; other keys keep startIndex and pulse.
                    target = Math.max(0, Math.min(views.length - 1, startIndex));
                    if (remoteKey == 1) {
                        target = Math.max(0, target - 1);
                    } else if (remoteKey == 2) {
                        target = Math.min(views.length - 1, target + 1);
                    }
                }
                if (target == startIndex) {
                    AppUpdater.pulseView(v);
                } else {
                    views[target].requestFocus();
                }
            }
            return true;
        }
        return false;
    }
}
