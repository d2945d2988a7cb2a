/*
 * Handles the support dialog's buttons for the permission flow named by requestId: mode 0 asks the
 * flow's owner for a capability decision, any other mode finishes the flow with code 4, and both
 * dismiss the dialog.
 */
package app.update;

import android.view.View;

import app.playback.Resolution;
import com.jalrobex.labi.cast.receiver.MainActivity;

public final class SupportDialogClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int requestId;
    public final int mode;

    public SupportDialogClickListener(MainActivity activity, int requestId, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                MainActivity a = activity;
                RequestTracker f = a.permissionFlow;
                // Acts only if this click belongs to the current request: a positive id equal to
                // the flow's sequence, with the flow in state 2; a stale dialog is just dismissed.
                if (f != null && requestId > 0 && requestId == f.sequence && f.state == 2) {
                    Resolution d;
                    try {
                        d = f.owner.requestCapability(f.requestId);
                    } catch (Throwable t) {
                        d = Resolution.createDefault();
                    }
                    // Width 3 finishes the flow with code 5; otherwise height becomes the retry
                    // count, and width 1 moves to state 3 while any other width moves to state 4.
                    if (d.width == 3) {
                        f.finish(5);
                    } else {
                        f.retryCount = d.height;
                        f.done = false;
                        f.state = d.width == 1 ? 3 : 4;
                    }
                }
                if (a.supportDialog != null) {
                    a.supportDialog.dismiss();
                }
                break;
            default:
                MainActivity a2 = activity;
                RequestTracker f2 = a2.permissionFlow;
                if (f2 != null && requestId > 0 && requestId == f2.sequence && f2.state == 2) {
                    f2.finish(4);
                }
                if (a2.supportDialog != null) a2.supportDialog.dismiss();
                break;
        }
    }
}
