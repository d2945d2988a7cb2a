/*
 * Closes the given AlertDialog on click. Every mode, including any value not listed, does the same
 * dismiss, so the mode has no effect on behaviour.
 */
package app.update;

import android.app.AlertDialog;
import android.view.View;

public final class DialogDismissClickListener implements View.OnClickListener {
    public final int mode;
    /**
     * The dialog this listener closes. It must be non-null, or a click throws
     * NullPointerException.
     */
    public final AlertDialog dialog;

    public DialogDismissClickListener(AlertDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                this.dialog.dismiss();
                return;
            case 1:
                this.dialog.dismiss();
                return;
            default:
                this.dialog.dismiss();
                return;
        }
    }
}
