/*
 * Runs one of five ReceiverRuntime jobs chosen by mode: 0 refreshes availability of the current
 * service, 1 decides whether replay of completed media is offered, 2 dispatches pending state, 3
 * expires the stop grace period, and any other value exits a completed media. Jobs that read
 * session state do so under the runtime's lock and check that the stored generation still matches
 * the store's, so a task posted for an older session does nothing. The calls to
 * setCompletedReplayEnabled and clearCurrentMedia run after the lock is released.
 */
package app.cache.net;

import android.os.Handler;

import app.capability.MediaSource2;
import app.capability.MediaType;
import app.capability.PlaybackDecision;
import app.capability.PlaybackSession;
import app.cast.CastReceiver;
import cast.extension.PlayerHandle;
import receiver.support.ReceiverSupport;

public final class EligibilityTask implements Runnable {
    public final int mode;
    public final ReceiverRuntime owner;

    public EligibilityTask(ReceiverRuntime receiverRuntime, int n) {
        this.mode = n;
        this.owner = receiverRuntime;
    }

    // Decides whether the shell may offer replay for the media that just completed.
    private final void updateEligibility() {
        CastReceiver runtimeShell;
        boolean eligible;
        synchronized (this.owner) {
            runtimeShell = this.owner.runtimeShell;
            ReceiverState receiverState = this.owner.receiverStateStore.getState();
            HoldSetting receiverFrame = this.owner.receiverStateStore.getHoldSetting();
            eligible = false;
            // All of the shell, state, hold setting and media must be present, with phase 15 and
            // hold priority 1. In any other case the shell is told false.
            if (runtimeShell != null && receiverState != null && receiverState.phase == 15 && receiverFrame != null && receiverFrame.priority == 1 && receiverState.media != null) {
                MediaSource2 layout = receiverState.media;
                if (layout.type == MediaType.RTSP) {
                    // RTSP media qualifies only when its durationMs is positive and it is not live.
                    eligible = layout.durationMs > 0L && !PlaybackDecision.isLiveSource(layout);
                } else {
                    // Other media qualify when they are not live and are VIDEO, HLS or UNKNOWN.
                    // For example, RTSP with durationMs 0 does not qualify, while VIDEO with
                    // durationMs 0 does.
                    eligible = !PlaybackDecision.isLiveSource(layout) && (layout.type == MediaType.VIDEO || layout.type == MediaType.HLS || layout.type == MediaType.UNKNOWN);
                }
            }
        }
        // The shell is called only after the runtime lock is released.
        if (runtimeShell != null) {
            runtimeShell.setCompletedReplayEnabled(eligible);
        }
    }

    private final void expireStopGrace() {
        ReceiverRuntime receiverRuntime = this.owner;
        synchronized (receiverRuntime) {
            long l = receiverRuntime.statusSyncDueMs;
            // statusSyncDueMs holds a session generation; zero, or a value that no longer matches
            // the store, ends the job.
            if (l <= 0L || receiverRuntime.receiverStateStore.getState().generation != l) {
                return;
            }
            // While the session is not idle, statusSyncTask is posted again after 250 ms to retry;
            // without a handler the retry is dropped.
            if (!receiverRuntime.isSessionIdle(l)) {
                Handler handler = receiverRuntime.mainHandler;
                if (handler == null) {
                    return;
                }
                handler.postDelayed(receiverRuntime.statusSyncTask, 250L);
                return;
            }
            receiverRuntime.receiverStateStore.onStopGraceExpired(l);
            // Zeroing the field makes any later repost of the task return at the first check.
            receiverRuntime.statusSyncDueMs = 0L;
            receiverRuntime.shellState = receiverRuntime.shellState.withDetail("stop-grace-expired");
            receiverRuntime.recordShellTransition(receiverRuntime.shellClock.snapshotAt(System.currentTimeMillis()), "stop-grace-expired");
            receiverRuntime.notifyState("stop-grace-expired");
            return;
        }
    }

    @Override
    public final void run() {
        switch (this.mode) {
            default: {
                ReceiverRuntime receiverRuntime = this.owner;
                long l;
                ReceiverState receiverState;
                PlaybackSession playbackSession;
                PlayerHandle playerHandle;
                long mediaGeneration;
                synchronized (receiverRuntime) {
                    // The completion generation is claimed and zeroed under the lock, so only one
                    // run acts on each completion.
                    l = receiverRuntime.completionGeneration;
                    if (l <= 0L || receiverRuntime.receiverStateStore.getState().generation != l) {
                        return;
                    }
                    receiverState = receiverRuntime.receiverStateStore.getState();
                    receiverRuntime.completionGeneration = 0L;
                    receiverRuntime.shellState = receiverRuntime.shellState.withDetail("completion-exit");
                    receiverRuntime.recordShellTransition(receiverRuntime.shellClock.snapshotAt(System.currentTimeMillis()), "completion-exit");
                    playbackSession = receiverRuntime.playbackSession;
                    playerHandle = receiverRuntime.dlnaService;
                    mediaGeneration = playbackSession != null ? playbackSession.mediaGeneration : 0L;
                }
                // Media is cleared outside the lock, using the session, handle and media
                // generation captured above.
                boolean mediaFactsCleared = receiverRuntime.clearCurrentMedia(playbackSession, playerHandle, mediaGeneration, "completion-exit");
                synchronized (receiverRuntime) {
                    // Logging and notification happen only if no new session started while the
                    // media was cleared.
                    if (receiverRuntime.receiverStateStore.getState().generation == l) {
                        receiverRuntime.diagnosticsLog.debug("runtime-session", "completion-exit",
                                "sessionId=" + receiverState.sessionId + " generation=" + receiverState.generation + " mediaFactsCleared=" + mediaFactsCleared);
                        receiverRuntime.notifyState("completion-exit");
                    }
                }
                return;
            }
            case 3: {
                this.expireStopGrace();
                return;
            }
            case 2: {
                this.owner.dispatchPendingState();
                return;
            }
            case 1: {
                this.updateEligibility();
                return;
            }
            case 0: {
                ReceiverRuntime receiverRuntime = this.owner;
                PlayerHandle playerHandle = receiverRuntime.currentService();
                if (playerHandle != null) {
                    playerHandle.markChanged("availability-change");
                    receiverRuntime.applyServiceHealth(playerHandle);
                }
                return;
            }
        }
    }
}
