/*
 * Dialog click handler that closes whichever dialog it is attached to, whatever button was
 * pressed.
 */
package app.update;

import android.content.DialogInterface;

import com.jalrobex.labi.cast.receiver.PlaybackActivity;

public final class DismissClickListener implements android.content.DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int mode = PlaybackActivity.DEFAULT_MODE;

        dialog.dismiss();
    }
}
