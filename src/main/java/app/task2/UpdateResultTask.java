package app.task2;

import app.update.AppUpdater;
import app.update.CastSession;

/**
 * The update check's answer, back on the main thread: the check is no longer in flight, the
 * answer becomes the updater's current result (valid for its TTL) and the updater shows it.
 */
public final class UpdateResultTask implements Runnable {
    public final AppUpdater updater;
    public final boolean forced;
    public final CastSession session;
    public final String reason;

    public UpdateResultTask(AppUpdater updater, boolean forced, CastSession session, String reason) {
        this.updater = updater;
        this.forced = forced;
        this.session = session;
        this.reason = reason;
    }

    @Override
    public final void run() {
        AppUpdater updater = this.updater;
        updater.checkInFlight = false;
        if (updater.shuttingDown || session == null) return;
        updater.checkResult = session;
        updater.nextCheckAt = System.currentTimeMillis() + Math.max(1L, session.nextTtlSeconds) * 1000L;
        updater.handleCheckResult(session, forced ? reason + ":forced" : reason);
    }
}
