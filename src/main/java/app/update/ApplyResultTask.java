/*
 * Applies a finished download to its AppUpdater, marks the stored transaction status 3, and then
 * moves on to install confirmation.
 */
package app.update;

import java.io.File;

import app.playback.ResultHolder;

public final class ApplyResultTask implements Runnable {
    public final AppUpdater owner;
    public final int generation;
    public final UpdatePackageInfo plan;
    public final ResultHolder result;

    public ApplyResultTask(AppUpdater owner, int generation, UpdatePackageInfo plan, ResultHolder result) {
        this.owner = owner;
        this.generation = generation;
        this.plan = plan;
        this.result = result;
    }

    @Override
    public void run() {
        // An older generation or a destroyed activity leaves all owner state untouched.
        if (generation != owner.generation || owner.host.activity.destroyed) {
            return;
        }
        owner.downloading = false;
        owner.downloadTask = null;
        LinkState state = owner.store.readUpdateTransaction();
        // Download flags are cleared first, so a mismatched transaction still ends the download
        // but keeps no file.
        if (!state.matchesResponse(plan)) {
            return;
        }
        owner.pendingInstallFile = (File) result.value;
        owner.store.saveUpdateTransaction(state.withStatus(3));
        owner.refreshUi();
        owner.confirmInstallSource();
    }
}
