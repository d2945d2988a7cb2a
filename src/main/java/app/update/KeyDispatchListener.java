/*
 * Key listener that consumes every key except the one mapped to remote index 5, which it passes
 * on. It pulses the view on each key-down, and null events are also consumed.
 */
package app.update;

import android.view.KeyEvent;
import android.view.View;

public final class KeyDispatchListener implements View.OnKeyListener {
    @Override
    public final boolean onKey(View view, int i, KeyEvent event) {
        if (ReceiverUiUtils.toRemoteKeyIndex(i) == 5) {
            return false;
        }
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            AppUpdater.pulseView(view);
        }
        return true;
    }
}
