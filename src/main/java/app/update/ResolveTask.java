/*
 * Fetches a cast session and reports it back. run gathers the updater's install gate, host state
 * and platform details, calls ReceiverUiUtils.fetchWithCache while holding ReceiverUiUtils.LOCK,
 * and posts an UpdateResultTask carrying the result to the updater's handler.
 */
package app.update;

import app.install.InstallSourceGate;
import app.task2.UpdateResultTask;

import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;

public final class ResolveTask implements Runnable {
    public final AppUpdater owner;
    public final String payload;
    public final boolean forced;
    public final long timeoutMs;

    /**
     * Parameter order differs from field order: timeoutMs comes before forced and payload.
     */
    public ResolveTask(AppUpdater owner, long timeoutMs,
                           boolean forced, String payload) {
        this.owner = owner;
        this.timeoutMs = timeoutMs;
        this.forced = forced;
        this.payload = payload;
    }

    @Override
    public final void run() {
        AppUpdater updater = this.owner;
        long timeoutMs = this.timeoutMs;
        boolean forced = this.forced;
        String payload = this.payload;

        InstallSourceGate cacheWriter = updater.installGate;
        CastReceiverSupport support = new CastReceiverSupport(updater);
        int codeColPreference = updater.host.currentState();
        String deviceType = ReceiverEnvironment.platform();
        String productId = ReceiverEnvironment.analyticsChannelId();
        boolean storeBuild = ReceiverEnvironment.isStoreBuild();

        CastSession session;
        // Holding the shared lock keeps tasks from running fetchWithCache at the same time.
        synchronized (ReceiverUiUtils.LOCK) {
            session = ReceiverUiUtils.fetchWithCache(
                    cacheWriter,
                    support,
                    codeColPreference,
                    deviceType,
                    productId,
                    timeoutMs,
                    storeBuild,
                    forced
            );
        }

        // The session goes to the handler's thread together with the forced flag and payload,
        // which this task only passes through.
        updater.handler.post(new UpdateResultTask(updater, forced, session, payload));
    }

}
