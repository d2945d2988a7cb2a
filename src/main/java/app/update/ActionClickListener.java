/*
 * Sends a view click to one of three actions, chosen by the mode given at construction, and casts
 * target to the type that mode expects. Mode 0 opens the home screen from the update-open
 * activity. Mode 1 closes a legal dialog. Any other mode runs a MainActivityAction.
 */
package app.update;

import android.app.Dialog;
import android.view.View;

import com.jalrobex.labi.cast.receiver.AppUpdateCompletionReceiver;
import com.jalrobex.labi.cast.receiver.AppUpdateOpenActivity;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick. Only 0 and 1 have their own cases, and every other value
     * falls to the default branch.
     */
    public final int mode;
    /**
     * Must match the mode's expected type: AppUpdateOpenActivity for 0, LegalDialogController for
     * 1, and MainActivityAction otherwise. A mismatch throws ClassCastException on click.
     */
    public final Object target;

    public ActionClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                AppUpdateOpenActivity activity = (AppUpdateOpenActivity) this.target;
                try {
                    AppUpdateCompletionReceiver.openHome(activity);
                } catch (RuntimeException e) {
                    // When openHome throws, the user gets a message in the status dialog instead.
                    // If there is no status dialog, the exception is dropped with nothing shown.
                    if (activity.statusDialog != null) {
                        activity.statusDialog.setMessage("安装已完成，暂时无法打开首页。请重试，或从电视应用列表打开蜡笔投屏。");
                    }
                }
                return;
            case 1:
                LegalDialogController controller = (LegalDialogController) this.target;
                Dialog shown = controller.dialog;
                if (shown != null) {
                    shown.dismiss();
                    // Clearing the field after dismiss makes a repeated click a no-op, because the
                    // null check above then skips.
                    controller.dialog = null;
                }
                return;
            default:
                ((MainActivityAction) this.target).run();
                return;
        }
    }
}
