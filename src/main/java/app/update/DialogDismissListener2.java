package app.update;

import android.content.DialogInterface;

import com.jalrobex.labi.cast.receiver.MainActivity;

/**
 * The end of one of the main activity's dialogs, by kind: 1 is the network dialog, whose reference
 * is cleared (so the next failed switch builds a new one) and whose window flags are reapplied
 * while the activity is alive.
 */
public final class DialogDismissListener2 implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final int kind;

    public DialogDismissListener2(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (kind == 1 && activity.networkDialog == dialog) {
            activity.networkDialog = null;
            if (!activity.destroyed) {
                activity.applyWindowFlags();
            }
        }
    }
}
