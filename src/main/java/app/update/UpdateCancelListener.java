/*
 * When the update dialog is cancelled, the update-open activity that hosts it is finished.
 */
package app.update;

import android.content.DialogInterface;

import com.jalrobex.labi.cast.receiver.AppUpdateOpenActivity;

public final class UpdateCancelListener implements DialogInterface.OnCancelListener {
    public final AppUpdateOpenActivity activity;

    public UpdateCancelListener(AppUpdateOpenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.finish();
    }
}
