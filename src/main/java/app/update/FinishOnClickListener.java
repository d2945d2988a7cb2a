/*
 * Dialog click listener that finishes its AppUpdateOpenActivity whichever button was pressed and
 * whatever dialog sent the click.
 */
package app.update;

import com.jalrobex.labi.cast.receiver.AppUpdateOpenActivity;

public final class FinishOnClickListener implements android.content.DialogInterface.OnClickListener {
    public final AppUpdateOpenActivity activity;

    public FinishOnClickListener(AppUpdateOpenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        activity.finish();
    }
}
