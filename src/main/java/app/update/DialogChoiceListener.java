package app.update;

import android.app.AlertDialog;
import android.view.View;

import app.playback.ComponentHolder;

/** The device-name dialogs' other buttons: kind 0 restores the device's own name, 1 and 2 cancel. */
public final class DialogChoiceListener implements View.OnClickListener {
    public final ComponentHolder host;
    public final AlertDialog dialog;
    public final int kind;

    public DialogChoiceListener(ComponentHolder host, AlertDialog dialog, int kind) {
        this.host = host;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 0) {
            new DispatchRunnable(this, dialog, 3).run();
        } else {
            dialog.dismiss();
        }
    }
}
