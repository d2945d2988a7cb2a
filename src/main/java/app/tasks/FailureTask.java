package app.tasks;

import app.update.AppUpdater;
import app.update.LinkState;
import app.update.ReceiverUiUtils;

/**
 * Runs on the updater's handler when a background step for a stored update failed. Kind 6: the
 * downloaded package did not verify against its record.
 */
public final class FailureTask implements Runnable {
    public final AppUpdater updater;
    public final int generation;
    public final LinkState transaction;
    public final int kind;

    public FailureTask(AppUpdater updater, int generation, LinkState transaction, int kind) {
        this.updater = updater;
        this.generation = generation;
        this.transaction = transaction;
        this.kind = kind;
    }

    @Override
    public void run() {
        AppUpdater updater = this.updater;
        // A result of an earlier generation, or one after the activity is gone, is dropped.
        if (generation != updater.generation || updater.host.activity.destroyed) {
            return;
        }
        updater.verifying = false;
        updater.pendingInstallFile = null;
        // The package on disk is not the one its record names: it is removed and a record that
        // still matches goes back to status 2, so the next attempt downloads it again.
        ReceiverUiUtils.deleteUpdateApkFile(updater.activity);
        LinkState stored = updater.store.readUpdateTransaction();
        if (stored.matchesResponse(transaction.toResponse())) {
            updater.store.saveUpdateTransaction(stored.withStatus(2));
        }
        updater.refreshUi();
    }
}
