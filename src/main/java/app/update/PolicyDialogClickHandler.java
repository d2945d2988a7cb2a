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
                activity = this.builder.controller.activity;
                updater = activity.appUpdater;
                // With no updater the defaults are used, and their level is 2, so the dialog is
                // kept open.
                if (updater == null) {
                    settings = ProjectionSettings.defaults();
                } else {
                    settings = updater.currentSettings();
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
                state = current.currentSettings().level;
                if (state == 2) {
                    current.manualRequested = true;
                    current.requestCheck("about-manual", true);
                    return;
                }
                if (state == 5) {
                    current.manualRequested = true;
                    current.requestCheck("about-manual", true);
                    return;
                }
                // State 4 shows the update dialog directly, passing true.
                if (state == 4) {
                    current.showUpdateDialog(true);
                    return;
                }
                // Only state 3 goes on to inspect the last download; any other level stops here.
                if (state != 3) {
                    return;
                }
                final StreamSessionManager download = current.lastDownload;
                final UpdateNotice notice;
                // A missing download gives an empty notice. A notice that is not ok is reported as
                // a check failure and nothing else runs.
                if (download == null) {
                    notice = UpdateNotice.empty();
                } else {
                    notice = UpdateNotice.from(download, 0, 0L, System.currentTimeMillis());
                }
                if (!notice.isOk()) {
                    current.onCheckFailed(AppUpdater.toFailure(notice.error), notice);
                    return;
                }
                final UpdateCandidate candidate = current.manifestStore.latestCandidate();
                // A candidate is offered only if it is valid and strictly newer, e.g. 43 over an
                // installed 42. An equal or older one falls through to a manual check.
                if (candidate.isValid()) {
                    final int installedVersion = current.appInfo.versionCode();
                    if (candidate.versionCode > installedVersion) {
                        current.pendingRelease = current.toRelease(candidate);
                        current.pendingSummary = candidate.summary();
                        current.showUpdateDialog(false);
                        return;
                    }
                }
                current.manualRequested = true;
                current.requestCheck("about-manual", true);
                break;
            }
        }
    }
}
