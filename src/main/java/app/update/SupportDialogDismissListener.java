/*
 * On dismissal, finishes the matching permission flow with code 4 if it is still in state 2,
 * always clears the activity's dialog reference, and reapplies window flags unless the activity is
 * destroyed.
 */
package app.update;

import android.content.DialogInterface;

import com.jalrobex.labi.cast.receiver.MainActivity;

public final class SupportDialogDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final int requestId;

    public SupportDialogDismissListener(MainActivity activity, int requestId) {
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        MainActivity a = activity;
        if (!a.destroyed) {
            RequestTracker flow = a.permissionFlow;
            if (flow != null && requestId > 0 && requestId == flow.sequence && flow.state == 2) {
                flow.finish(4);
            }
        }
        // Cleared even after destruction, so the activity keeps no reference to the dismissed
        // dialog.
        a.supportDialog = null;
        if (!a.destroyed) {
            a.applyWindowFlags();
        }
    }
}
