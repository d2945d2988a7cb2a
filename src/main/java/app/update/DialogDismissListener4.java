/*
 * Resets an AppUpdater's dialog bookkeeping when one of its dialogs is dismissed, then notifies
 * the host activity; kind 0 also drops the message view and progress bar references.
 */
package app.update;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogDismissListener4 implements DialogInterface.OnDismissListener {
    public final int kind;
    public final AppUpdater owner;
    public final AlertDialog dialog;

    public DialogDismissListener4(AppUpdater owner, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        switch (kind) {
            case 0: {
                AppUpdater owner = this.owner;
                AlertDialog dialog = this.dialog;
                // The identity check stops the dismissal of an older dialog from wiping the state
                // of a newer dialog that has already replaced it.
                if (owner.dialog == dialog) {
                    owner.dialog = null;
                    owner.shownState = UpdateNotice.createNone();
                    owner.messageView = null;
                    owner.progressBar = null;
                }
                // Runs for every dismissal, even when the dialog was no longer the owner's current
                // one.
                owner.host.activity.afterDetailsDismissed();
                return;
            }
            default: {
                AppUpdater owner = this.owner;
                AlertDialog dialog = this.dialog;
                if (owner.dialog == dialog) {
                    owner.dialog = null;
                    owner.shownState = UpdateNotice.createNone();
                }
                owner.host.activity.afterDetailsDismissed();
                return;
            }
        }
    }
}
