package cast.extension;

import app.capability.CanvasState;
import app.capability.LiveBuffer;
import app.capability.LoadRequest;
import app.capability.MediaSource2;
import app.capability.PlaybackSession;
import app.capability.PlaybackState;
import app.capability.PlayerAdapter;
import app.capability.SessionFlags;
import app.capability.StagedMedia;
import app.cast.CastLog;
import app.cast.CastSessionHost;
import app.cast.EventSink;
import app.cast.EventSink2;
import app.cast.GroupReadyAction;
import app.cast.OperationKey;
import app.cast.PresentationOptions;
import app.cast.ProjectionSession;
import app.cast.ReadinessState;
import app.cast.ReceiverEndpoint;
import app.cast.ReceiverStatus2;
import app.cast.RequestRecord;
import app.cast.RequestState;
import app.cast.StatusProvider;
import app.cast.dlna.DeferredAction;
import app.image.ImageRenderer;
import app.playback.PlaybackAdapter;
import app.progress.PlaybackSnapshot;
import app.render.RenderCallback;
import app.player.ui.PlaybackControlHolder;
import app.revision.RevisionMark;
import app.task.PlayerTaskRunnable;
import com.pelvilia.receiver.airplay.ImageGroup;
import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import player.legacy.LegacyPlayerUtils;

/**
 * Methods copy volatile fields such as presenceState and renderer into locals once, so a
 * concurrent swap cannot change the object partway through a call.
 */
public final class CastExtensionService implements CastExtensionHost, AudioTrackSession {
    private static final String TAG = "dlna-cast-extension";

    public volatile UpnpEventPublisher presenceState;
    public volatile MediaSource2 canvas;
    public volatile long sessionGeneration;
    public final CastLog logger = new CastLog(false);
    public final PendingTask pendingResults = new PendingTask();
    public final PlaybackAdapter commandExecutor = new PlaybackAdapter(23);
    public final DelayedTaskQueue inviteExpiryTimer = new DelayedTaskQueue("cast-extension-invite-expiry");
    public volatile AtomicGate gate = new AtomicGate(15);
    public volatile EventSink2 admissionState = EventSink2.NOOP;
    public final CastExtensionState extensionState = new CastExtensionState();
    public final PlaybackSession renderer;
    public final CastSessionHost canvasState;
    public final IosUsbDevices canvasHost;
    public final StatusProvider capabilityProvider;
    public final ProjectionSession admissionService;
    public final ActionDispatcher actionDispatcher;
    public volatile EventSink eventSink;

    /**
     * Returns a check only when a group, a session and a canvas are all present and the source
     * serializes to the same JSON as the current session snapshot. Otherwise it returns null. The
     * check captures sessionGeneration as read at this moment.
     */
    public final ImageSessionCheck createSession(CanvasState source) {
        ImageGroup currentGroup = canvasHost.currentGroup();
        ImageSession currentSession = canvasHost.currentSession();
        if (currentGroup != null && currentSession != null && canvas != null
                && source.toJson().equals(currentSession.toSnapshot().toJson())) {
            return new ImageSessionCheck(this, source, canvas, (PresentationOptions) currentGroup.options,
                    sessionGeneration, currentSession);
        }
        return null;
    }

    public final void flush() {
        UpnpEventPublisher stateRef = presenceState;
        // A missing publisher makes flush a no-op. The reset runs under the publisher's own
        // monitor, the same lock scheduleSend uses.
        if (stateRef != null) {
            synchronized (stateRef) {
                stateRef.resetState();
            }
        }
    }

    /**
     * A null record skips the state filter and always tries to release. A non-null record releases
     * only in one of the listed terminal states.
     */
    public final void completeInvite(String operationId, RequestRecord record, boolean restartRequest) {
        // Only terminal request states release the pending invite.
        if (record != null) {
            RequestState q = record.state;
            boolean terminalHttp = q == RequestState.REJECTED_NOT_READY
                    || q == RequestState.REJECTED_UNSUPPORTED_MEDIA
                    || q == RequestState.REJECTED_BUSY
                    || q == RequestState.FAILED
                    || q == RequestState.CANCELLED
                    || q == RequestState.EXPIRED;
            if (!terminalHttp) {
                return;
            }
        }
        // A null operationId is matched as an empty id.
        String key = operationId == null ? "" : operationId;
        InviteReservation pendingRelease = (InviteReservation) ((AtomicReference) commandExecutor.inviteSlot).get();
        // The reservation is kept if its requestId equals the key, or if restartRequest is set and
        // the reservation has an empty requestId. Any other reservation is left untouched.
        if (!pendingRelease.requestId.equals(key) && (!restartRequest || pendingRelease.requestId.length() != 0)) {
            pendingRelease = null;
        }
        if (pendingRelease == null) {
            return;
        }
        PlaybackSession player = renderer;
        // When a player exists and its live buffer no longer holds the pending token, the host
        // token is not released here. The slot may still be cleared below.
        release: {
            if (player == null) {
                canvasHost.release(pendingRelease.hostToken);
            } else {
                long token = pendingRelease.token;
                synchronized (player) {
                    if (player.liveBuffer.removePending(token) == null) {
                        break release;
                    }
                    player.logEvent("pending live configuration cleared before prepare");
                }
                player.notifyStateChanged();
                canvasHost.release(pendingRelease.hostToken);
            }
        }
        PlaybackSnapshot state = getSnapshot();
        // Despite its name, this flag is true while either pending token is positive: the
        // live-buffer one or the host one. While it is true, the reservation stays in the slot.
        boolean offlineOrRegionallyBlocked = state.minimum > 0L || state.maximum > 0L;
        if (!offlineOrRegionallyBlocked) {
            AtomicReference slot = (AtomicReference) commandExecutor.inviteSlot;
            InviteReservation empty = InviteReservation.EMPTY;
            // compareAndSet compares by identity. The loop retries only while the slot still holds
            // this same reservation. If another thread has replaced it, the method returns without
            // cancelling the timer or reporting.
            do {
                if (slot.compareAndSet(pendingRelease, empty)) {
                    inviteExpiryTimer.cancelIfTag(pendingRelease.requestId);
                    admissionState.reportError(pendingRelease.requestId);
                    return;
                }
            } while (slot.get() == pendingRelease);
        }
    }

    public final void clearPending() {
        ((AtomicReference) commandExecutor.stagedSlot).set(null);
    }

    public final StagedMedia takeStagedMedia(String key, boolean accept) {
        long nanoTime = System.nanoTime();
        AtomicReference slot = (AtomicReference) commandExecutor.stagedSlot;
        StagedMedia media = null;
        // getAndSet consumes the entry on every call, even when accept is false or the entry is
        // too old or keyed differently. Staged media can be taken at most once.
        StagedMediaEntry entry = (StagedMediaEntry) slot.getAndSet(null);
        if (entry != null && accept) {
            long age = nanoTime - entry.createdNanos;
            // Staged media is only handed out within ten seconds of being stored.
            if (age >= 0L && TimeUnit.NANOSECONDS.toMillis(age) <= Math.max(0L, 10000L)) {
                String trimmed = key.trim();
                // The key must be non-null. Surrounding whitespace is ignored, and a blank key
                // never matches.
                if (trimmed.length() != 0 && entry.key.equals(trimmed)) {
                    media = entry.media;
                }
            }
        }
        return media;
    }

    public final void prepareImageGroup(ImageGroup imageGroup, CanvasState source) {
        if (renderer == null) {
            return;
        }
        // A single-window group shows every item. Otherwise only the items of the current window
        // are prepared.
        if (imageGroup.windowCount == 1) {
            ArrayList canvases = new ArrayList<>();
            for (ImageItem snapshot : (List<ImageItem>) imageGroup.items) {
                canvases.add(snapshot.toDisplayItem());
            }
            canvasState.showImages(canvases, imageGroup.currentIndex, null, (PresentationOptions) imageGroup.options);
            return;
        }
        ArrayList canvases = new ArrayList<>();
        for (ImageItem snapshot : (List<ImageItem>) imageGroup.currentWindow()) {
            canvases.add(snapshot.toDisplayItem());
        }
        CastSessionHost host = canvasState;
        int windowSize = imageGroup.windowCount;
        PresentationOptions options = (PresentationOptions) imageGroup.options;
        PlaybackSession player = host.player;
        SessionFlags flags = options.flags();
        int effectiveWindowCount;
        String reason;
        PlaybackState playbackState;
        PlayerAdapter adapter;
        ImageRenderer imageRenderer;
        long generation;
        synchronized (player) {
            // Invalid flags return before the previous group is cleared. An empty window clears
            // the group but leaves playback state untouched.
            if (!flags.isValid()) {
                return;
            }
            player.clearImageGroup();
            if (canvases.isEmpty()) {
                return;
            }
            player.sessionFlags = flags;
            player.resetPlayback();
            // The load generation is read under the lock. The listener and render callbacks
            // created below are tagged with it.
            generation = player.loadGeneration;
            player.finished = false;
            player.finishReason = "";
            player.resetErrors();
            player.currentMedia = (MediaSource2) canvases.get(0);
            playbackState = PlaybackState.PREPARING;
            player.playbackState = playbackState;
            player.resetProgress();
            player.positionMs = 0L;
            player.resetTracks();
            player.pendingSeek = null;
            player.firstFrameRendered = false;
            player.bufferingReported = false;
            player.completionReported = false;
            adapter = player.playerAdapter;
            player.mediaType = 2;
            long availableMemory = LegacyPlayerUtils.availableMemory();
            effectiveWindowCount = LegacyPlayerUtils.effectiveWindowCount(windowSize, availableMemory);
            // Both counts are clamped to 1..6 only for choosing the reason. The unclamped values
            // are what is logged and passed on.
            int requested = Math.max(1, Math.min(6, windowSize));
            int effective = Math.max(1, Math.min(6, effectiveWindowCount));
            if (windowSize <= 0) {
                reason = "default-window-count";
            } else if (windowSize > 6 && effective == 6) {
                reason = "max-window-limit";
            } else if (availableMemory > 0L && availableMemory < 33554432L && effective < requested) {
                reason = "critical-memory";
            } else if (availableMemory > 0L && availableMemory < 67108864L && effective < requested) {
                reason = "low-memory";
            } else if (effective < requested) {
                reason = "window-count-degraded";
            } else {
                reason = "requested";
            }
            player.logEvent("prepare image group count=" + canvases.size() + " windowCount=" + windowSize
                    + " effectiveWindowCount=" + effectiveWindowCount + " reason=" + reason);
            if (player.imageRenderer == null) {
                // No renderer yet: keep the request until one attaches.
                player.pendingLoad = new LoadRequest(null, 2, null, new ArrayList<>(canvases), windowSize,
                        effectiveWindowCount, reason, 0, source, false, player.loadGeneration);
                player.logEvent("prepare image group awaiting renderer count=" + canvases.size());
                imageRenderer = null;
            } else {
                imageRenderer = player.imageRenderer;
            }
        }
        // Listener setup, state notifications and renderer calls run after the player monitor is
        // released.
        if (adapter != null) {
            adapter.setListener(player.createListener(adapter, generation, true));
        }
        player.setPlaybackState(playbackState);
        player.setMediaType(2);
        player.notifyStateChanged();
        if (imageRenderer != null) {
            imageRenderer.prepareGroup(canvases, windowSize, effectiveWindowCount, reason, generation,
                    player.createCallback(imageRenderer, generation, false));
            RenderCallback callback = player.createCallback(imageRenderer, generation, false);
            GroupReadyAction readyAction = new GroupReadyAction(imageRenderer, source, 2);
            imageRenderer.runOnRenderThread(new PlayerTaskRunnable(29, imageRenderer, callback, readyAction));
        }
    }

    public final ReceiverStatus2 getState() {
        return capabilityProvider.getSenderStatus();
    }

    public final boolean ensureUiReady(String pageType, String action, OperationKey senderMessage,
            CastReceiverSupport screenManager) {
        boolean textTask;
        if (senderMessage != null && senderMessage.isBound()) {
            RequestRecord currentExecutor = admissionService.resolveOperationState(senderMessage);
            RequestState castPlayer = currentExecutor.state;
            logger.debug(TAG, "ui-bind",
                    "action=" + pageType + " operationId=" + senderMessage.operationId
                            + " sessionId=" + senderMessage.sessionId
                            + " senderGeneration=" + senderMessage.senderGeneration
                            + " mediaRevision=" + senderMessage.mediaRevision
                            + " status=" + castPlayer);
            // This is the bound-operation path. Only the two preparing states wait for readiness,
            // and any other state fails at once.
            if (castPlayer == RequestState.READY_TO_RECEIVE || castPlayer == RequestState.ACTIVE) {
                return true;
            }
            if (castPlayer != RequestState.ACCEPTED_PREPARING_UI
                    && castPlayer != RequestState.PREPARING_UI) {
                return false;
            }
            PlaybackControlHolder activeRenderer = pendingResults.awaitReady(admissionService, senderMessage.operationId);
            // A holder size of 1 means ready. Any other size counts as not ready.
            return activeRenderer.size == 1;
        }
        ReceiverStatus2 currentState = capabilityProvider.getSenderStatus();
        // Direct play needs no UI invite. Without it, the receiver must be self-visible and its
        // actionType must be exactly "AUTO_LAUNCH".
        if (currentState.canDirectPlay) {
            return true;
        }
        String useAudio = currentState.hint;
        String forcePlayer = currentState.actionType;
        ReadinessState castBundle = currentState.state;
        if (!currentState.selfVisible) {
            logger.warn(TAG, "blocked-not-ready",
                    "action=" + pageType + " state=" + castBundle
                            + " actionType=" + forcePlayer + " hint=" + useAudio);
            return false;
        }
        if (!"AUTO_LAUNCH".equals(forcePlayer)) {
            logger.warn(TAG, "ui-prepare-skip",
                    "action=" + pageType + " state=" + castBundle
                            + " actionType=" + forcePlayer + " hint=" + useAudio);
            return false;
        }
        String mediaType = DlnaUtils.parseMediaKind(action);
        // The request id combines the media kind, wall-clock milliseconds and the calling thread
        // id. This keeps concurrent invites from sharing an id.
        String mediaLabel = "cast-extension-v2-" + mediaType + "-" + System.currentTimeMillis() + "-"
                + Thread.currentThread().getId();
        logger.debug(TAG, "ui-invite-start",
                "action=" + pageType + " requestId=" + mediaLabel
                        + " state=" + castBundle + " actionType=" + forcePlayer);
        long startedAt = System.nanoTime();
        String invitePayload;
        if ("image".equals(mediaType) || "imageGroup".equals(mediaType)) {
            invitePayload = "image";
        } else if ("webPage".equals(mediaType)) {
            invitePayload = "webPage";
        } else {
            // Any kind other than image, imageGroup, webPage or audio, including an unparsed one,
            // is invited as video.
            invitePayload = "audio".equals(mediaType) ? "audio" : "video";
        }
        String kindPayload = mediaType;
        if ("imageGroup".equals(mediaType)) {
            kindPayload = "image-group";
        }
        ReceiverEndpoint target = new ReceiverEndpoint(
                5000L, mediaLabel, "cast-extension", "CastExtension", invitePayload, kindPayload);
        if (screenManager != null) {
            // The endpoint is attached to the screen manager before the request starts.
            screenManager.delegate = target;
        }
        RequestRecord castHint = admissionService.startRequest(target, currentState, null, null, null, false, null);
        if (castHint == null) {
            logger.warn(TAG, "ui-prepare-empty", "action=" + pageType + " requestId=" + mediaLabel);
            return false;
        }
        long elapsedMs = (System.nanoTime() - startedAt) / 1000000L;
        logger.debug(TAG, "ui-prepare",
                "action=" + pageType + " requestId=" + mediaLabel
                        + " inviteElapsedMs=" + elapsedMs + " status=" + castHint.state
                        + " state=" + castBundle);
        RequestState requestStatus = castHint.state;
        if (requestStatus == RequestState.READY_TO_RECEIVE) {
            return true;
        }
        textTask = requestStatus == RequestState.ACCEPTED_PREPARING_UI || requestStatus == RequestState.PREPARING_UI;
        if (!textTask) {
            String failCode = castHint.sender;
            logger.warn(TAG, "ui-prepare-rejected",
                    "action=" + pageType + " requestId=" + mediaLabel
                            + " status=" + requestStatus + " reason=" + failCode);
            return false;
        }
        PlaybackControlHolder textResult = pendingResults.awaitReady(admissionService, mediaLabel);
        int resultStatus = textResult.size;
        if (resultStatus == 1) {
            logger.debug(TAG, "ui-ready", "action=" + pageType + " requestId=" + mediaLabel);
            return true;
        }
        if (resultStatus == 2) {
            RequestRecord record = (RequestRecord) textResult.buffer;
            logger.warn(TAG, "ui-failed",
                    "action=" + pageType + " requestId=" + mediaLabel
                            + " status=" + (record == null ? "" : record.state)
                            + " reason=" + (record == null ? "" : record.sender));
            return false;
        }
        // Any result other than 1 (ready) or 2 (failed, record in buffer) is treated as a timeout.
        // The request is failed, but only if it is still current.
        RequestRecord timeout = admissionService.failIfCurrent(
                target, "RECEIVER_UI_NOT_READY", "接收端播放界面未准备好");
        logger.warn(TAG, "ui-timeout",
                "action=" + pageType + " requestId=" + mediaLabel
                        + " status=" + (timeout != null ? timeout.state : ""));
        return false;
    }

    public final int getQueuedCount() {
        if (renderer == null) {
            // Without a renderer, the host count is read under the host's monitor.
            synchronized (canvasHost) {
                return canvasHost.queuedCount;
            }
        }
        return renderer.liveBuffer.queuedCount();
    }

    public final void scheduleSend(ImageSessionCheck entry, boolean force) {
        // Readiness is checked here and again under the publisher lock, since it can change in
        // between.
        if (entry == null || !entry.isReady()) {
            return;
        }
        createCanvas(entry);
        UpnpEventPublisher stateRef = presenceState;
        if (stateRef == null) {
            return;
        }
        CanvasState source = entry.source;
        String renderKey = source.canvasId;
        long traceId = source.revision;
        // A blank canvasId or a negative revision is never sent.
        if (renderKey == null || renderKey.length() == 0 || traceId < 0L) {
            return;
        }
        long scheduledVersion;
        ArrayList server;
        long nowTime;
        synchronized (stateRef) {
            if (!entry.isReady()) {
                return;
            }
            stateRef.removeExpired();
            RevisionMark pending = stateRef.canvasState;
            // A revision at or below the last recorded one for the same canvas is dropped. The new
            // mark is recorded before the throttle decision, so even a coalesced update raises it.
            if (pending != null && renderKey.equals(pending.canvasId) && traceId <= pending.revision) {
                return;
            }
            stateRef.canvasState = new RevisionMark(traceId, renderKey, false);
            scheduledVersion = -1L;
            // A forced send bypasses the throttle. It bumps stateVersion, so a deferred action
            // scheduled earlier carries an older version.
            if (force) {
                stateRef.stateVersion += 1L;
                stateRef.stateLoaded = false;
                stateRef.cachedTime = System.nanoTime() / 1000000L;
                server = stateRef.getCastExtensionSubscriptions();
                nowTime = 0L;
            } else {
                long nowMs = System.nanoTime() / 1000000L;
                long elapsed = nowMs - stateRef.cachedTime;
                // Send at most every 100 ms; otherwise schedule one deferred send.
                if (elapsed >= 100L) {
                    stateRef.stateVersion += 1L;
                    stateRef.stateLoaded = false;
                    stateRef.cachedTime = nowMs;
                    server = stateRef.getCastExtensionSubscriptions();
                    nowTime = 0L;
                } else if (!stateRef.stateLoaded) {
                    stateRef.stateLoaded = true;
                    scheduledVersion = stateRef.stateVersion;
                    nowTime = 100L - elapsed;
                    server = null;
                } else {
                    server = null;
                    nowTime = 0L;
                }
            }
        }
        if (server != null) {
            // Subscriptions are enqueued outside the lock.
            stateRef.enqueueAll(server);
        } else if (scheduledVersion >= 0L) {
            try {
                // The delay is at least 1 ms. If the scheduler rejects the task, stateLoaded stays
                // set, and the next send waits for a call at least 100 ms after the last one.
                stateRef.scheduler.schedule(
                        new DeferredAction(stateRef, scheduledVersion, 2),
                        Math.max(1L, nowTime),
                        TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException ignored) {
            }
        }
    }

    public final PlaybackSnapshot getSnapshot() {
        PlaybackSession player = renderer;
        long playbackMs = 0L;
        if (player != null) {
            LiveBuffer buffer = player.liveBuffer;
            synchronized (buffer) {
                // The live-buffer token counts only while a pending entry exists, and 0 otherwise.
                if (buffer.hasPending()) {
                    playbackMs = buffer.pendingToken;
                }
            }
        }
        long playbackDuration = canvasHost.pendingToken();
        return new PlaybackSnapshot(playbackMs, playbackDuration, 5);
    }

    public final void createCanvas(ImageSessionCheck source) {
        if (source == null || renderer == null) {
            return;
        }
        if (!source.isReady()) {
            return;
        }
        try {
            eventSink.onSample(source.sourceState, renderer.currentCapabilities(),
                    source.source, source.frameGroup, source);
        } catch (RuntimeException ex) {
            logger.warn("dlna-cast-extension", "image-canvas-fact-failed",
                    "canvasId=" + source.source.canvasId
                            + " error=" + ex.getClass().getSimpleName());
        }
    }
}
