/*
 * Runs one DLNA receiver session for a ReceiverRuntime: it starts, stops and configures a
 * PlayerHandle kept in a StateSlot. Each setter stores its value in a field and, when the slot
 * holds a handle, forwards it at once. start applies the stored values to a new or reused handle,
 * so values set before start still reach it. start then registers the handle in the slot,
 * publishes it as the runtime's dlnaService under the runtime lock, and activates it, rechecking
 * the slot token and the runtime's generation and receiver between steps; a handle that falls out
 * of date is closed and released. stop drains the slot and shuts down its pending handle, while
 * handleResult and releaseRuntime settle handles that start gives up on.
 */
package app.cache.net;

import android.content.Context;

import app.capability.PlayerUiHost;
import app.capability.MediaSource2;
import app.capability.MediaType;
import app.capability.PlaybackSession;
import app.capability.PlaybackSnapshot2;
import app.capability.PlaybackDecision;
import app.cast.CastReceiver;
import app.cast.PlaybackCallbacks;
import app.cast.ReceiverSettings;
import app.cast.SessionStore;
import app.cast.StatusSnapshot;
import app.task.RuntimeStateHolder;
import app.playback.TimedItem;
import app.cast.timer.SessionHost;
import cast.extension.DlnaRenderer;
import cast.extension.DlnaUtils;
import cast.extension.PlayerHandle;
import cast.extension.SpeedContinuityController;
import cast.extension.SsdpPublisher;
import fenribex.SyncSink;
import app.discovery.ServiceDiscoveryState;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import queue.TaskQueue;
import app.settings.LoadLimiter;
import app.state.OverlaySink;
import app.diagnostics.MediaDiagnostics;

public final class DlnaSession {
    public final ReceiverRuntime service;
    /**
     * With receiver, identifies this session to service.isCurrent; once that pair no longer
     * matches, start and isCurrent stop acting for it.
     */
    public final long generation;
    public final CastReceiver receiver;
    public PlayerUiHost mediaInfo;
    public PlaybackCallbacks primaryProfile;
    public PlaybackCallbacks secondaryProfile;
    public SessionStore mode;
    public OverlaySink overlaySink;
    public LoadLimiter loadLimiter;
    public SessionHost metadata;
    /**
     * applySyncSink maps null back to NONE, so start and the setter forward a non-null sink unless
     * the public field is assigned directly.
     */
    public SyncSink quality = SyncSink.NONE;
    /**
     * Holds the current PlayerHandle together with its tokens; start, stop, currentRuntime and
     * isCurrent all go through it.
     */
    public final StateSlot slot = new StateSlot();

    public DlnaSession(ReceiverRuntime receiverRuntime, long l, CastReceiver receiver) {
        this.service = receiverRuntime;
        // Starting at NOOP2 lets start apply a mode even when setMode was never called.
        this.mode = SessionStore.NOOP2;
        this.generation = l;
        this.receiver = receiver;
    }

    /**
     * Returns ServiceDiscoveryState(4, ...) when there is no handle, the HTTP server is not running, or
     * SSDP is not fully publishing. setVisibility is reached only past those checks.
     */
    public final ServiceDiscoveryState applyDiscoveryMode(int n) {
        PlayerHandle playerHandle = this.currentRuntime();
        // Falls back to 1 when the handle has no settings, and otherwise takes the stored
        // bufferCount, so failure results report the count already in force.
        int n2 = 1;
        ServiceDiscoveryState connectionHost;
        if (playerHandle == null) {
            connectionHost = new ServiceDiscoveryState(4, n, 1, 4);
        } else {
            // Mode 0 is treated as mode 1 before it is stored or sent to the publisher.
            if (n == 0) {
                n = 1;
            }
            int n3;
            // The checks, the visibility change and the settings update happen under the handle's
            // lock as one step, so no settings change can land between them.
            synchronized (playerHandle) {
                ReceiverSettings receiverSettings = playerHandle.settings;
                if (receiverSettings != null) {
                    n2 = receiverSettings.bufferCount;
                }
                if (receiverSettings == null || playerHandle.httpServer == null || !playerHandle.httpServer.isRunning()) {
                    return new ServiceDiscoveryState(4, n, n2, 4);
                }
                SsdpPublisher ssdpPublisher = playerHandle.ssdpPublisher;
                if (ssdpPublisher == null || !ssdpPublisher.isPublishing() || !playerHandle.ssdpPublisher.isAllReady() || playerHandle.routeState == null) {
                    return new ServiceDiscoveryState(4, n, n2, 4);
                }
                connectionHost = playerHandle.ssdpPublisher.setVisibility(n);
                n3 = playerHandle.httpServer.getPort();
                if (connectionHost.isSuccess()) {
                    // bufferCount records the applied mode only on success, so a failed change
                    // leaves the stored settings as they were. For example, n=0 with a running
                    // server and a ready publisher calls setVisibility(1) and stores
                    // bufferCount=1.
                    ReceiverSettings receiverSettings2 = playerHandle.settings.copy();
                    receiverSettings2.bufferCount = n;
                    playerHandle.settings = new ReceiverSettings(receiverSettings2);
                }
            }
            // Logging and reconfigureDiscovery run after the handle's lock is released, using the
            // port read while it was held.
            if (connectionHost.isSuccess()) {
                playerHandle.logger.debug("dlna", "discovery-visibility-applied", "mode=" + ReceiverConstants.modeName(n) + " port=" + n3);
                playerHandle.reconfigureDiscovery();
            }
        }
        return connectionHost;
    }

    /**
     * Settles a queued task whose payload is a PlayerHandle. A null queue or payload does nothing.
     * A stop request sends the handle to releaseStaleDlna. Otherwise the handle is shut down and
     * the runtime's health is recomputed from it.
     */
    public final void handleResult(TaskQueue taskQueue) {
        if (taskQueue == null) {
            return;
        }
        PlayerHandle playerHandle = (PlayerHandle)taskQueue.payload;
        if (playerHandle == null) {
            return;
        }
        if (taskQueue.stopRequested) {
            ReceiverRuntime.releaseStaleDlna(this.service, playerHandle);
            return;
        }
        // Any Throwable from shutdown is caught and logged, so applyServiceHealth still runs.
        try {
            playerHandle.shutdown();
        }
        catch (Throwable throwable) {
            this.service.diagnosticsLog.warn("runtime-stop", "late-dlna-service-stop-failed", ReceiverRuntime.describeError(throwable));
        }
        this.service.applyServiceHealth(playerHandle);
    }

    public final PlayerHandle currentRuntime() {
        return (PlayerHandle)this.slot.currentOrNull();
    }

    /**
     * Reads serviceHealth under the runtime lock, so the snapshot matches the one writers last
     * stored there.
     */
    public final StatusSnapshot status() {
        StatusSnapshot statusSnapshot;
        synchronized (this.service) {
            statusSnapshot = this.service.serviceHealth;
        }
        return statusSnapshot;
    }

    /**
     * True only when the slot still holds this handle with token l, and the runtime still has this
     * session's generation and receiver and this exact handle as dlnaService. The slot check runs
     * first, without the runtime lock.
     */
    public final boolean isCurrent(PlayerHandle playerHandle, long l) {
        boolean bl = this.slot.isCurrent(playerHandle, l);
        boolean bl2 = false;
        if (!bl) {
            return false;
        }
        synchronized (this.service) {
            if (this.service.isCurrent(this.generation, this.receiver) && this.service.dlnaService == playerHandle) {
                bl2 = true;
            }
        }
        return bl2;
    }

    public final void reportUiDiagnostics(PlaybackSnapshot2 snapshot) {
        synchronized (this.service) {
            ReceiverState receiverState = this.service.receiverStateStore.getState();
            // A generation of 0 or less means no session exists, so diagnostics are dropped.
            if (receiverState.generation <= 0L) {
                return;
            }
            // Diagnostics that carry a media generation must belong to the current media.
            if (snapshot.hasGeneration()) {
                boolean current = false;
                if (MediaDiagnostics.matchesMedia(receiverState, snapshot)) {
                    PlaybackSession playbackSession = this.service.playbackSession;
                    long bufferedMs = snapshot.bufferedMs;
                    // bufferedMs is read here as the UI's media generation, as the log line below
                    // shows. It counts as current when it is 0 or less, when there is no playback
                    // session, or when it equals the session's mediaGeneration. For example, 7
                    // against 7 is accepted, while 6 against 7 is logged as stale and dropped.
                    current = bufferedMs <= 0L || playbackSession == null || bufferedMs == playbackSession.mediaGeneration;
                }
                if (!current) {
                    this.service.diagnosticsLog.debug("runtime-session", "stale-ui-diagnostics", "sessionGeneration=" + receiverState.generation + " uiMediaGeneration=" + snapshot.bufferedMs + " uri=" + snapshot.uri);
                    return;
                }
            }
            // The store accepts the diagnostics for the current generation first, and the shell
            // state is then rebuilt from the updated state with the wall-clock time.
            ReceiverState updatedState = this.service.receiverStateStore.acceptUiDiagnostics(receiverState.generation, snapshot);
            this.service.shellState = this.service.shellState.withUiDiagnostics(updatedState, snapshot, System.currentTimeMillis());
            // A loop snapshot marks the first frame as presented; otherwise a prepared snapshot
            // records that loading is visible; other snapshots only update state.
            if (snapshot.loop) {
                this.service.eventReporter.markFirstFramePresented("loading=" + snapshot.prepared + " reason=" + snapshot.reason, updatedState.media);
            } else if (snapshot.prepared) {
                this.service.eventReporter.recordPlayEvent("ui.loading_visible", "reason=".concat(snapshot.reason), updatedState.media);
            }
            this.service.notifyState("playback-ui-diagnostics");
        }
    }

    /**
     * Clears dlnaService only when it still points at this handle, so releasing an older handle
     * never detaches a newer one. The handle is then released outside the runtime lock.
     */
    public final void releaseRuntime(PlayerHandle playerHandle) {
        if (playerHandle == null) {
            return;
        }
        synchronized (this.service) {
            if (this.service.dlnaService == playerHandle) {
                this.service.dlnaService = null;
                this.service.starting = false;
                this.service.serviceHealth = StatusSnapshot.withError("DLNA service released.");
            }
        }
        ReceiverRuntime.releaseStaleDlna(this.service, playerHandle);
    }

    /**
     * Like the other setters, stores the value first so a later start reapplies it, then pushes it
     * to any handle the slot currently holds.
     */
    public final void setBridge(OverlaySink overlaySink, LoadLimiter loadLimiter) {
        this.overlaySink = overlaySink;
        this.loadLimiter = loadLimiter;
        PlayerHandle playerHandle = this.currentRuntime();
        if (playerHandle != null) {
            playerHandle.setBridge(overlaySink, loadLimiter);
        }
    }

    public final void setMediaInfo(PlayerUiHost mediaInfo) {
        this.mediaInfo = mediaInfo;
        PlayerHandle playerHandle = this.currentRuntime();
        if (playerHandle != null) {
            playerHandle.applyMediaInfo(mediaInfo);
        }
    }

    public final void setMetadata(SessionHost sessionHost) {
        this.metadata = sessionHost;
        PlayerHandle playerHandle = this.currentRuntime();
        if (playerHandle != null) {
            playerHandle.applyMetadata(sessionHost);
        }
    }

    public final void setMode(SessionStore sessionStore) {
        // Null becomes NOOP2. A live handle also gets the runtime's browser config and module
        // registry, in the same order start uses.
        SessionStore sessionStore2 = sessionStore == null ? SessionStore.NOOP2 : sessionStore;
        this.mode = sessionStore2;
        PlayerHandle playerHandle = this.currentRuntime();
        if (playerHandle != null) {
            playerHandle.applyMode(this.mode);
            playerHandle.setRuntimeConfig(this.service.browser);
            playerHandle.applyListenerRegistry(this.service.moduleRegistry);
        }
    }

    public final void applySyncSink(SyncSink fenriBexMode) {
        SyncSink fenriBexMode2 = fenriBexMode == null ? SyncSink.NONE : fenriBexMode;
        this.quality = fenriBexMode2;
        PlayerHandle playerHandle = this.currentRuntime();
        if (playerHandle != null) {
            playerHandle.applyQuality(this.quality);
        }
    }

    // Records a locally chosen non-normal speed so it can carry across the continuity window.
    public final void setSpeed(float f) {
        PlayerHandle playerHandle = this.currentRuntime();
        if (playerHandle != null) {
            DlnaRenderer dlnaRenderer = playerHandle.renderer;
            if (dlnaRenderer != null) {
                SpeedContinuityController controller = dlnaRenderer.speedContinuity;
                synchronized (controller) {
                    // Any speed within 0.001 of 1.0 clears the preference; for example, 1.0005
                    // counts as normal speed.
                    if (Math.abs(f - 1.0F) <= 0.001F) {
                        controller.clearPreference("local-normal-speed");
                    } else if (!Float.isNaN(f) && !Float.isInfinite(f) && f > 0.0F) {
                        MediaSource2 media = controller.player.getCurrentMedia();
                        long mediaGeneration = controller.player.mediaGeneration;
                        // Applies only while the player's media generation and media still match
                        // what the controller tracks, so a speed chosen for earlier media is not
                        // recorded.
                        if (mediaGeneration == controller.currentGeneration && SpeedContinuityController.isSameMedia(media, controller.currentMedia)) {
                            PlaybackDecision playbackStatus = controller.player.getPlaybackDecision();
                            if (SpeedContinuityController.isVideoOrHls(media)) {
                                boolean windowed = true;
                                // Selection needs VIDEO media, a positive durationMs, or a status of
                                // kind 2 that is not live.
                                if (media.type == MediaType.VIDEO || media.durationMs > 0L || playbackStatus != null && playbackStatus.decisionLevel == 2 && !playbackStatus.useRemoteSource) {
                                    controller.preferredSpeed = f;
                                    // With windowMs 0 or less the speed is still stored, but the
                                    // window and inheritedPlaying are set to false.
                                    if (controller.windowMs <= 0L) {
                                        windowed = false;
                                    }
                                    controller.windowActive = windowed;
                                    controller.inheritedGeneration = mediaGeneration;
                                    controller.inheritedPlaying = windowed;
                                    controller.awaitingLiveConfirm = false;
                                    // Clears the open time, the deadline and the pending
                                    // generation left from any earlier selection.
                                    controller.windowOpenedMs = -1L;
                                    controller.windowDeadlineMs = -1L;
                                    controller.pendingSpeedGeneration = 0L;
                                    controller.logger.debug("dlna-speed-continuity", "local-speed-selected",
                                            "speed=" + DlnaUtils.formatFloat(f) + " generation=" + mediaGeneration + " windowMs=" + controller.windowMs);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public final void start(ReceiverSettings receiverSettings) {
        Context context;
        PlaybackSession playbackSession;
        SessionConfig remoteDiagnosticsSettings;
        PlayerHandle existing;
        // Under the runtime lock: leaves at once if this session is out of date, otherwise marks
        // the runtime as starting, captures what the handle needs, and publishes a
        // service-starting status.
        synchronized (this.service) {
            if (!this.service.isCurrent(this.generation, this.receiver)) {
                return;
            }
            this.service.starting = true;
            ReceiverRuntime receiverRuntime = this.service;
            context = receiverRuntime.appContext;
            playbackSession = receiverRuntime.playbackSession;
            remoteDiagnosticsSettings = receiverRuntime.config;
            existing = (PlayerHandle)this.slot.currentOrNull();
            ReceiverState receiverState = receiverRuntime.receiverStateStore.getState();
            SessionInput sessionInput = receiverRuntime.buildStateInput(receiverState.generation <= 0L ? null : receiverState, receiverRuntime.taskRunner.snapshot());
            receiverRuntime.stateStore.updateStatus(sessionInput, "service-starting");
        }
        PlayerHandle playerHandle;
        // A new handle is built only when the slot is empty; otherwise the slot's handle is
        // reused.
        if (existing == null) {
            playerHandle = new PlayerHandle(context, playbackSession, receiverSettings.autoStart, this.service, this.service.projectionController, this.service.recoveryTaskB);
            playerHandle.setCallback(new RuntimeStateHolder(4, this));
        } else {
            playerHandle = existing;
        }
        // A reused handle rebuilds its device from this start's settings, so a restart comes back under the new name.
        playerHandle.settings = receiverSettings;
        // prepare runs before the stored session values are applied, and the order matches the
        // setters' own forwarding.
        playerHandle.prepare();
        playerHandle.applyMediaInfo(this.mediaInfo);
        playerHandle.applyPrimaryProfile(this.primaryProfile);
        playerHandle.applySecondaryProfile(this.secondaryProfile);
        playerHandle.applyMode(this.mode);
        playerHandle.setRuntimeConfig(this.service.browser);
        playerHandle.applyListenerRegistry(this.service.moduleRegistry);
        playerHandle.applyVerbose(this.service.config.verbose);
        playerHandle.setBridge(this.overlaySink, this.loadLimiter);
        playerHandle.applyMetadata(this.metadata);
        playerHandle.applyQuality(this.quality);
        // begin registers the handle and returns the tokens used below: ptsUs for currency checks
        // and dtsUs for scheduling.
        TimedItem timedItem = this.slot.begin(playerHandle);
        // If begin does not accept the handle, a handle built here is released, a reused one is
        // left alone, and the starting flag is cleared.
        if (!timedItem.keyFrame) {
            if (existing == null) {
                ReceiverRuntime.releaseStaleDlna(this.service, playerHandle);
            }
            ReceiverRuntime.clearStartFlag(this.service, this.generation, this.receiver);
            return;
        }
        // If the slot returns another handle, the one built here is released and the slot's handle
        // is used from here on.
        if ((PlayerHandle)timedItem.payload != playerHandle && existing == null) {
            ReceiverRuntime.releaseStaleDlna(this.service, playerHandle);
            playerHandle = (PlayerHandle)timedItem.payload;
        }
        boolean bl;
        // dlnaService is published only while both the runtime and the slot still agree this start
        // is current.
        synchronized (this.service) {
            bl = this.service.isCurrent(this.generation, this.receiver);
            if (bl && this.slot.isCurrent(playerHandle, timedItem.ptsUs)) {
                this.service.dlnaService = playerHandle;
            }
        }
        // The same check runs again outside the lock; if it fails, the slot is closed for this
        // token at the end of the method.
        if (bl && this.slot.isCurrent(playerHandle, timedItem.ptsUs)) {
            long l = timedItem.ptsUs;
            try {
                playerHandle.attachContext(this.service.recoveryTaskB);
                playerHandle.bindCallbacks(this.service.statusPublisher);
                playerHandle.bindStatusListener(this.service.statusPublisher);
                playerHandle.applyCodeSource(remoteDiagnosticsSettings.streamType);
                playerHandle.applySpeedWindow(remoteDiagnosticsSettings.speedWindowMs);
                playerHandle.activate();
                playerHandle.applyVerbose(this.service.config.verbose);
                // Activation can take time, so currency is checked again before anything is
                // published.
                if (this.isCurrent(playerHandle, l)) {
                    StatusSnapshot statusSnapshot = playerHandle.availabilityStatus;
                    // When the HTTP server already reports running, availability is marked changed
                    // and health is applied, skipping scheduling.
                    if (statusSnapshot != null && statusSnapshot.httpRunning) {
                        playerHandle.markChanged("availability-change");
                        this.service.applyServiceHealth(playerHandle);
                        return;
                    }
                    // If scheduling under dtsUs fails, the slot is closed for this token and
                    // whatever it returns is released.
                    if (!this.slot.scheduleIfCurrent(playerHandle, l, timedItem.dtsUs)) {
                        this.releaseRuntime((PlayerHandle)this.slot.closeIfCurrent(playerHandle, l));
                        return;
                    }
                    playerHandle.applyReceiverSettings(receiverSettings);
                    // A task that was queued for this start while it ran is settled through
                    // handleResult in place of a normal finish.
                    TaskQueue taskQueue = this.slot.takeIfMatches(playerHandle, timedItem.dtsUs);
                    if (taskQueue != null) {
                        this.handleResult(taskQueue);
                        return;
                    }
                    if (!this.isCurrent(playerHandle, l)) {
                        this.releaseRuntime((PlayerHandle)this.slot.closeIfCurrent(playerHandle, l));
                        return;
                    }
                    this.service.applyServiceHealth(playerHandle);
                    return;
                }
                this.releaseRuntime((PlayerHandle)this.slot.closeIfCurrent(playerHandle, l));
                return;
            }
            catch (RuntimeException runtimeException) {
                this.handleResult(this.slot.takeIfMatches(playerHandle, timedItem.dtsUs));
                ReceiverRuntime.clearStartFlag(this.service, this.generation, this.receiver);
                throw runtimeException;
            }
            catch (Error error) {
                this.handleResult(this.slot.takeIfMatches(playerHandle, timedItem.dtsUs));
                ReceiverRuntime.clearStartFlag(this.service, this.generation, this.receiver);
                throw error;
            }
        }
        this.releaseRuntime((PlayerHandle)this.slot.closeIfCurrent(playerHandle, timedItem.ptsUs));
    }

    public final void stop() {
        StateSlot stateSlot = this.slot;
        PlayerHandle playerHandle;
        // Works under the slot's lock; a closed slot has nothing to stop.
        synchronized (stateSlot) {
            if (stateSlot.closed) {
                playerHandle = null;
            } else {
                long startingToken = stateSlot.startingToken;
                // A start in progress, with a nonzero token and a candidate, has its token and
                // handle recorded in the expected fields.
                if (startingToken != 0L) {
                    PlayerHandle startingService = stateSlot.candidate;
                    if (startingService != null) {
                        stateSlot.expectedSeq = startingToken;
                        stateSlot.expectedItem = startingService;
                        stateSlot.expectedFlag = false;
                    }
                }
                stateSlot.drained = true;
                stateSlot.counter += 1L;
                playerHandle = stateSlot.pending;
            }
        }
        // The starting flag is cleared before the pending handle is shut down, and shutdown runs
        // outside the slot's lock.
        ReceiverRuntime.clearStartFlag(this.service, this.generation, this.receiver);
        if (playerHandle != null) {
            playerHandle.shutdown();
            this.service.applyServiceHealth(playerHandle);
        }
    }
}
