/*
 * Two-stage task that checks a downloaded update package in the background and then applies the
 * result on the handler's thread. The background stage calls verifyPackage. On success it posts a
 * second instance built with the other constructor. On any throwable it posts a FailureTask with
 * code 6. The second stage drops stale results and records the verified file against the stored
 * update transaction.
 */
package app.update;

import android.os.Handler;

import java.io.File;

import app.tasks.FailureTask;

public final class CacheWriteTask implements Runnable {
    public final int mode;
    public final AppUpdater controller;
    public final LinkState session;
    public final File file;
    public final int requestId;
    public final boolean persist;

    /**
     * Parameter order alone selects the stage. With file before session the instance is mode 0,
     * the background check. With requestId first it is mode 1, the result handler.
     */
    public CacheWriteTask(AppUpdater controller, File file,
            LinkState session, int requestId,
            boolean persist) {
        mode = 0;
        this.controller = controller;
        this.file = file;
        this.session = session;
        this.requestId = requestId;
        this.persist = persist;
    }

    public CacheWriteTask(AppUpdater controller, int requestId, LinkState session,
            File file, boolean persist) {
        mode = 1;
        this.controller = controller;
        this.requestId = requestId;
        this.session = session;
        this.file = file;
        this.persist = persist;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Check the downloaded file in the background, then report back on the handler.
                AppUpdater c = controller;
                File cacheFile = file;
                LinkState session = this.session;
                int requestId = this.requestId;
                boolean persist = this.persist;
                Handler handler = c.handler;
                try {
                    c.storageGate.verifyPackage(c.activity.getApplicationContext(),
                            cacheFile, session.toResponse());
                    handler.post(new CacheWriteTask(c, requestId, session,
                            cacheFile, persist));
                } catch (Throwable miss) {
                    c.handler.post(new FailureTask(c, requestId, session, 6));
                }
                return;
            }
            default: {
                AppUpdater controller = this.controller;
                // The result is discarded if the controller's generation has changed since this
                // request was made, or if the host activity is already destroyed.
                if (requestId != controller.generation) {
                    return;
                }
                if (controller.host.activity.destroyed) {
                    return;
                }
                controller.verifying = false;
                LegalAcceptanceStore store = controller.store;
                LinkState transaction = store.readUpdateTransaction();
                // The file is accepted only if the saved transaction still matches the same
                // response. Status 3 is written only when the transaction is not already active.
                // persist additionally calls confirmInstallSource, after the UI refresh.
                if (transaction.matchesResponse(session.toResponse())) {
                    controller.pendingInstallFile = file;
                    if (!transaction.isActiveState()) {
                        store.saveUpdateTransaction(
                                transaction.withStatus(3));
                    }
                    controller.refreshUi();
                    if (persist) {
                        controller.confirmInstallSource();
                    }
                }
                return;
            }
        }
    }
}
