package app.update;

import android.app.AlertDialog;
import android.view.View;

import com.jalrobex.labi.cast.receiver.MainActivity;

/**
 * Click handler for the policy dialog. Mode 0 only dismisses; any other mode routes on the
 * updater's current level. Every path sets userActed first.
 */
public final class PolicyDialogClickHandler implements View.OnClickListener {
    public final int mode;
    public final UpdateDialogBuilder builder;
    public final AlertDialog dialog;

    public PolicyDialogClickHandler(UpdateDialogBuilder builder, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.builder = builder;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                this.builder.userActed = true;
                this.dialog.dismiss();
                break;
            default: {
                final MainActivity activity;
                final AppUpdater updater;
                final ProjectionSettings settings;
                final int level;
                this.builder.userActed = true;
                activity = this.builder.activity;
                updater = activity.appUpdater;
                // With no updater the defaults are used, and their level is 2, so the dialog is
                // kept open.
                if (updater == null) {
                    settings = ProjectionSettings.defaults();
                } else {
                    settings = updater.buildUiState();
                }
                level = settings.level;
                // The dialog stays open while the update flow for states 2 and 5 runs.
                this.builder.keepOpen = level == 2 || level == 5;
                if (!this.builder.keepOpen) {
                    this.dialog.dismiss();
                }
                final AppUpdater current;
                final int state;
                current = activity.appUpdater;
                // Without an updater nothing further runs, even when the dialog was kept open
                // above.
                if (current == null) {
                    return;
                }
                // Routing reads the level again from the updater rather than reusing the value
                // above.
                state = current.buildUiState().level;
                if (state == 2) {
                    current.manualCheck = true;
                    current.checkForUpdate("about-manual", true);
                    return;
                }
                if (state == 5) {
                    current.manualCheck = true;
                    current.checkForUpdate("about-manual", true);
                    return;
                }
                // State 4 (a package ready to install) shows the update dialog for the stored record.
                if (state == 4) {
                    current.showUpdateDialog(current.buildStateFromPlan(current.store.readUpdateTransaction()));
                    return;
                }
                // Only state 3 goes on to inspect the last check; any other level stops here.
                if (state != 3) {
                    return;
                }
                final CastSession check = current.checkResult;
                final UpdateNotice notice;
                // Without a live check the stored record gives the notice; a manual look passes no
                // dismissed version, so a skipped optional update is offered again.
                if (check == null) {
                    notice = current.buildStateFromPlan(current.store.readUpdateTransaction());
                } else {
                    notice = UpdateNotice.fromSession(check, 0, 0L, System.currentTimeMillis());
                }
                // A notice is offered only if it is strictly newer, e.g. 43 over an installed 42. An
                // equal or older one falls through to a manual check.
                if (!notice.isNone()) {
                    final int installedVersion = current.host.currentState();
                    if (notice.newVersionCode > installedVersion) {
                        current.showUpdateDialog(notice);
                        return;
                    }
                }
                current.manualCheck = true;
                current.checkForUpdate("about-manual", true);
                break;
            }
        }
    }
}
