package app.post;

import app.update.UpgradeResultHandler;

/**
 * Runs a result on the main thread only if the request that produced it is still the handler's
 * current one and the home screen is alive.
 */
public final class ResultPost implements Runnable {
    public final UpgradeResultHandler handler;
    public final long requestId;
    public final Runnable task;
    public final int kind;

    public ResultPost(UpgradeResultHandler handler, long requestId, Runnable task, int kind) {
        this.handler = handler;
        this.requestId = requestId;
        this.task = task;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (handler.requestId != requestId || handler.activity.destroyed) return;
        task.run();
    }
}
