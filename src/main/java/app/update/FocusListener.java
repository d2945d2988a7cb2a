/*
 * Routes focus changes to a target container: kind 0 refreshes a CastStatusPanel's refresh button
 * and any other kind restyles a NetworkStatusView.
 */
package app.update;

import android.view.View;
import android.view.ViewGroup;

public final class FocusListener implements View.OnFocusChangeListener {
    public final int kind;
    public final ViewGroup target;

    public FocusListener(ViewGroup target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Neither v nor hasFocus is passed on; the target is only told to update.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (kind) {
            case 0:
                ((CastStatusPanel) target).updateRefreshButton();
                break;
            default:
                ((NetworkStatusView) target).updateFocusStyle();
                break;
        }
    }
}
