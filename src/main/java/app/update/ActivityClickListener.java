package app.update;

import android.app.Dialog;
import android.view.View;

import com.jalrobex.labi.cast.receiver.MainActivity;

/**
 * A button of one of the main activity's dialogs, by kind: 2 is the confirm button of the network
 * dialog (shown when a publish-mode switch finds no usable address), which closes it.
 */
public final class ActivityClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public ActivityClickListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 2) {
            Dialog dialog = activity.networkDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
