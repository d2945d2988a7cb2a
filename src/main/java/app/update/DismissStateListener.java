/*
 * When a legal dialog closes, it increments the controller's request sequence, so any content load
 * still running for that dialog is discarded when it posts back. It then asks the activity to
 * restore focus.
 */
package app.update;

import android.content.DialogInterface;

public final class DismissStateListener implements DialogInterface.OnDismissListener {
    public final LegalDialogController controller;

    public DismissStateListener(LegalDialogController controller) {
        this.controller = controller;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        this.controller.requestSeq++;
        CastSettingsController settings = this.controller.factory;
        settings.activity.restoreFocus();
    }
}
