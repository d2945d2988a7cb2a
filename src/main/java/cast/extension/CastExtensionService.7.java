package cast.extension;

import app.capability.BufferPolicy;
import app.capability.CanvasState;
import app.capability.LiveTransportPlan;
import app.capability.MediaItemFactory;
import app.capability.MediaSource2;
import app.capability.PlaybackSession;
import app.capability.RenderTarget;
import app.capability.RendererState;
import app.capability.ViewportConfig;
import app.capability.WindowState;
import app.capability.ZoomState;
import app.cast.CastLog;
import app.cast.EventSink;
import app.cast.FlagState;
import app.cast.OperationKey;
import app.cast.OperationResult;
import app.cast.PlaybackCallbacks;
import app.cast.PlaybackCoordinator;
import app.cast.ProjectionSession;
import app.cast.ReceiverEndpoint;
import app.cast.RequestRecord;
import app.cast.RequestState;
import app.cast.SenderHandle;
import app.cast.SessionStore;
import app.cast.StatusProvider;
import app.castplayer.StandaloneClock;
import app.playback.PlaybackAdapter;
import app.player.ui.PlaybackControlHolder;
import app.update.CanvasRenderer;
import app.update.MediaItemCard;
import com.pelvilia.receiver.airplay.ImageGroup;
import com.pelvilia.receiver.player.exolegacy.PlaybackStates;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import render.ApplyResult;

public final class CastExtensionService implements UpnpService, SessionGateway {

    public final CastLog logger = new CastLog(false);
    public final Object lock = new Object();
    public final PlaybackAdapter commandExecutor = new PlaybackAdapter(23);
    public static final AtomicLong generationCounter = new AtomicLong();
    public final PlaybackSession renderer;
    public final SessionDiagnostics eventListenerRef = new SessionDiagnostics(5);

    public final PlaybackCoordinator canvasState;
    public final PlaybackEndPolicy canvasHost;
    public final StatusProvider capabilityProvider;
    public final ProjectionSession admissionService;
    public long confirmedRevision = -1;
    public volatile CastHandler cache = new CastHandler(15);
    public volatile UpnpEventPublisher presenceState;
    public volatile PlaybackCallbacks loadControl;
    public final ControlService interactionActions = new ControlService(1);
    public volatile MediaSource2 canvas;
    public String activeImageGroupToken = "";
    public volatile SenderHandle currentState = SenderHandle.INACTIVE;

    public final OverlayCommandHandler argumentParser = new OverlayCommandHandler();
    public final ExtensionCommandHandler commandQueue2 = new ExtensionCommandHandler(1);
    public final ExtensionCommandHandler closeState = new ExtensionCommandHandler(0);

    public OperationKey activeIdentity;
    public volatile EventSink eventSink;
    public long activeOperationId;
    public volatile long generation;
    public volatile SessionStore sessionStore;
    public volatile ImageConfig liveStrategy = ImageConfig.EMPTY;

    /**
     * The validity check needs the handle, but the handle needs the validity check at
     * construction, so the check reads the handle through a holder that is filled in after the
     * handle is built.
     */
    public final SenderHandle createSession(OperationKey identity, MediaSource2 mediaItem, FlagState mediaControl,
                                            SessionStore sessionStore, long operationId, long generation, long requestId) {
        AtomicReference<SenderHandle> holder = new AtomicReference<>();
        SessionValidity validity = new SessionValidity(this, holder, sessionStore, operationId, generation, requestId);
        SenderHandle imageGroup = new SenderHandle(identity, 0L, mediaControl, mediaItem, validity);
        holder.set(imageGroup);
        return imageGroup;
    }

    public final void applyStateCode(int stateCode) {
        if (stateCode == 0 || !CastHelpers.isModeEnabled(stateCode)) {
            return;
        }
        synchronized (canvasHost) {
            if (CastHelpers.isModeEnabled(stateCode)) {
                canvasHost.secondaryState = stateCode;
                canvasHost.primaryState = 2;
                // The epoch wraps to 1 instead of overflowing to a negative value.
                canvasHost.lastEpoch = canvasHost.lastEpoch == Long.MAX_VALUE ? 1L : canvasHost.lastEpoch + 1L;
            }
        }
        // The renderer is called outside the canvasHost lock.
        PlaybackSession session = renderer;
        if (session != null) {
            session.forceTransportProfile(stateCode);
        }
    }

    public final void logProjectionActive(ImageGroup imageGroup, MediaSource2 mediaItem, ReceiverEndpoint request) {
        RequestRecord record;
        synchronized (admissionService) {
            // Stale requests are expired first so that an expired request cannot be marked active.
            admissionService.expireStale();
            record = request != null && request == admissionService.currentRequest
                    && admissionService.currentState != null
                    && !admissionService.currentState.isTerminal()
                    && ProjectionSession.isPlaceholderRequest(request)
                    ? admissionService.markActive("图片组投屏正在播放")
                    : null;
        }
        if (record != null && record.state == RequestState.ACTIVE) {
            logger.debug("dlna-cast-extension", "projection-active",
                    "requestId=" + record.requestId
                            + " groupId=" + (String) imageGroup.groupId
                            + " type=" + (mediaItem == null ? "" : mediaItem.type));
        }
    }

    @Override
    public final PlaybackControlHolder parseReply(MediaItemCard payload) {
        return sessionStore.createRecord((OperationKey) payload.identity, (String) payload.payloadFingerprint,
                (String) payload.mediaKind, (MediaSource2) payload.mediaItem);
    }

    @Override
    public final OperationResult fetchReply(MediaItemCard payload, long now) {
        // A non-positive time never matches an operation.
        if (now <= 0L) {
            return OperationResult.NOT_FOUND;
        }
        SessionStore store = sessionStore;
        OperationKey key = (OperationKey) payload.identity;
        SenderHandle group = store.findSession(key, now);
        OperationResult current = store.findByKey(key, now);
        if (!group.isActive() || !matchesCommand(current, payload)) {
            return current;
        }
        if (PlaybackStates.isTerminal(current.stage)) {
            return current;
        }

        // Stages advance in order: 2 before the admission checks, 8 with a reason on any failed
        // check, 3 once admitted, then 4 for images and 5 otherwise.
        store.isAllowed(key, now, 2, "");
        if ("LEGAL_CONSENT_REQUIRED".equals(capabilityProvider.getSenderStatus().status)) {
            store.isAllowed(key, now, 8, "legalConsentRequired");
            return store.findByKey(key, now);
        }

        if (!ensureUiReady((String) payload.source, (String) payload.mediaKind, (OperationKey) payload.identity, null)) {
            store.isAllowed(key, now, 8, "receiverNotReady");
            return store.findByKey(key, now);
        }
        if (!isProjectionBusy(key, (String) payload.mediaKind, group)) {
            store.isAllowed(key, now, 8, "projectionBindingNotReady");
            return store.findByKey(key, now);
        }
        store.isAllowed(key, now, 3, "");
        eventSink.recordEntry(group, (String) payload.action, (String) payload.source, (MediaSource2) payload.mediaItem);
        // recordEntry may end the session, so activity is checked again before loading.
        if (!group.isActive()) {
            return store.findByKey(key, now);
        }

        store.isAllowed(key, now, "image".equals((String) payload.mediaKind) ? 4 : 5, "");
        // Re-read after the stage change so that a command that was superseded or ended meanwhile
        // is not loaded.
        current = store.findByKey(key, now);
        if (!matchesCommand(current, payload) || PlaybackStates.isTerminal(current.stage)) {
            return current;
        }
        try {
            PlaybackCoordinator coordinator = canvasState;
            MediaSource2 mediaItem = (MediaSource2) payload.mediaItem;
            RenderTarget target = group.resolve();
            PlaybackSession session = coordinator.session;
            session.load(MediaItemFactory.create(mediaItem), 1.0F, false, target, RenderTarget.DEFAULT);
            OperationResult loaded = store.findByKey(key, now);
            // Playback starts only for images or for payloads flagged as loading, and only if the
            // operation is still current and not terminal.
            if (matchesCommand(loaded, payload) && !PlaybackStates.isTerminal(loaded.stage)
                    && (payload.loading || "image".equals((String) payload.mediaKind))) {
                canvasState.session.startPlayback(group.resolve(), false);
            }
        } catch (RuntimeException e) {
            // The failure is recorded before rethrowing, so the stored operation does not stay in
            // a started stage.
            store.isAllowed(key, now, 8, "playbackFailed");
            throw e;
        }

        OperationResult terminal = store.findByKey(key, now);
        if (terminal.found) {
            int stage = terminal.stage;
            // Playback already finished while it was being started.
            if (stage == 9 || stage == 10) {
                canvasState.notifyReady(group, true);
                terminal = store.findByKey(key, now);
            }
        }
        return terminal;
    }

    public final void applyTransport(ReceiverEndpoint request, int stage, LiveTransportPlan liveTransportPlan) {
        PlaybackSession session = renderer;
        if (session == null) {
            return;
        }
        // request must not be null.
        boolean pausedAuthStream = request.requiresAuth && request.maxSenders == 3 && stage != 3
                && liveTransportPlan != null
                && liveTransportPlan.delivery == 1;
        // For topology 3 the RTP delivery alone decides the strategy: "rtpUdpUnicast" gives 3,
        // "rtpTcpInterleaved" gives 2, and anything else gives 1.
        if (liveTransportPlan != null && liveTransportPlan.topology == 3) {
            String strategy = liveTransportPlan.rtpDelivery;
            int smoothTransport = "rtpUdpUnicast".equals(strategy)
                    ? 3
                    : "rtpTcpInterleaved".equals(strategy)
                    ? 2 : 1;
            session.setLiveTransportStrategy(smoothTransport);
            return;
        }
        if (CastHelpers.isModeEnabled(getQueuedCount()) && !pausedAuthStream) {
            session.setLiveTransportStrategy(2);
            return;
        }
        int mode = request.maxSenders;
        // Modes 3 and 4 are kept only for requests that require auth; otherwise they drop to 2.
        if (mode == 3 || mode == 4) {
            mode = request.requiresAuth ? mode : 2;
        }
        // Mode 1 is applied only when the manufacturer or location mentions live or rtsp, or the
        // pairing code is camera, screen or window. Otherwise the renderer's strategy is left
        // unchanged.
        if (mode == 1) {
            String manufacturer = lowerOrEmpty(request.manufacturer);
            String protocol = lowerOrEmpty(request.location);
            String payload = lowerOrEmpty(request.pairingCode);
            boolean rtspPull = manufacturer.contains("live") || manufacturer.contains("rtsp")
                    || protocol.contains("live") || protocol.contains("rtsp")
                    || "camera".equals(payload) || "screen".equals(payload) || "window".equals(payload);
            if (!rtspPull) {
                return;
            }
        }
        session.setLiveTransportStrategy(mode);
    }

    public final boolean isProjectionBusy(OperationKey identity, String mediaKind, SenderHandle session) {
        if (!session.isActive()) {
            return false;
        }
        // An unbound or missing identity is accepted without consulting admission.
        if (identity == null || !identity.isBound()) {
            return true;
        }
        FlagState imageGroup = session.flags;
        if (imageGroup != null) {
            boolean active = false;
            synchronized (admissionService) {
                admissionService.expireStale();
                // The flags must be the same object that admission holds, and must be sendable. A
                // matching identity on its own is not enough.
                if (admissionService.matchesCurrent(identity)
                        && imageGroup == admissionService.mediaControl
                        && imageGroup.sendable
                        && admissionService.currentState != null
                        && !admissionService.currentState.isTerminal()) {
                    admissionService.markActive("媒体投屏正在播放");
                    active = true;
                }
            }
            return active;
        }

        RequestRecord result = admissionService.ensurePlaying(identity);
        if (result != null && result.state == RequestState.ACTIVE) {
            logger.debug("dlna-cast-extension", "projection-active",
                    "requestId=" + result.requestId + " operationId=" + identity.operationId + " mediaKind=" + mediaKind);
            return true;
        }
        return false;
    }

    public final void onCanvasChanged(CanvasState request, MediaSource2 mediaItem) {
        PlaybackSession session = renderer;
        if (session == null) {
            return;
        }
        ImageSessionCheck reconcile;
        SenderHandle imageGroup;
        synchronized (lock) {
            ImageGroup snapshot = canvasHost.activeImageGroup();
            // The update is dropped if the canvas now holds a different media object or no image
            // group is active. The renderer is called after the lock is released.
            if (canvas != mediaItem || snapshot == null) {
                return;
            }
            imageGroup = (SenderHandle) snapshot.handle;
            reconcile = buildSessionCheck(request);
        }
        session.publishImageUpdate(request, imageGroup.resolve());
        createCanvas(reconcile);
    }

    public final void handleStateRequest(
            String action,
            int mode,
            BufferPolicy bufferConfig) {

        // An enabled mode takes precedence over the action text.
        if (CastHelpers.isModeEnabled(mode)) {
            applyStateCode(mode);
            return;
        }

        String resolvedMode =
                resolveModeValue(action);

        // An action that resolves to no mode only forwards the given buffer config, and leaves the
        // state and epoch untouched.
        if (resolvedMode.length() == 0) {

            if (bufferConfig != null
                    && renderer != null) {

                renderer
                        .setLiveBufferProfile(
                                bufferConfig);
            }

            return;
        }

        if (isSmoothProfile(resolvedMode)) {
            applyStateCode(3);
            return;
        }

        int latencyMode =
                CastHelpers.parseLatencyMode(
                        resolvedMode
                );

        synchronized (canvasHost) {
            canvasHost.primaryState = latencyMode;
            canvasHost.secondaryState = 1;

            canvasHost.lastEpoch =
                    canvasHost.lastEpoch == Long.MAX_VALUE
                    ? 1L
                    : canvasHost.lastEpoch + 1L;
        }

        PlaybackSession session = renderer;

        if (session != null) {
            BufferPolicy policy =
                    resolveBufferConfig(
                            latencyMode,
                            action
                    );

            session.setLiveBufferProfile(policy);
        }
    }

    public final ImageSessionCheck reconcileCanvas() {
        PlaybackSession session = renderer;
        if (session == null) {
            return null;
        }
        MediaSource2 current = session.currentMediaItem();
        long revision = renderer.canvasRevision;
        String mediaId;
        if (current == null) {
            mediaId = "";
        } else {
            mediaId = current.id;
        }
        CanvasState rendered = renderer.canvasRenderer.currentCanvas();
        // A negative renderer revision counts as 0. Because confirmedRevision starts at -1,
        // nothing is adopted until confirmCanvasRevision has recorded a revision.
        long confirmed = Math.max(0L, revision);
        if (mediaId == null) {
            mediaId = "";
        }
        if (rendered == null) {
            rendered = CanvasState.EMPTY;
        }
        synchronized (lock) {
            ImageCanvas imageCanvas = canvasHost.imageCanvas();
            ImageGroup imageGroup = canvasHost.activeImageGroup();
            MediaSource2 active = canvas;
            // Only adopt the renderer's canvas when nothing is pending and it reflects the confirmed revision.
            if (imageCanvas == null || imageGroup == null || ((AtomicReference) eventListenerRef.pending).get() != null
                    || confirmed != confirmedRevision || active == null
                    || !active.id.equals(mediaId)
                    || !renderer.isRevisionCurrent(confirmed, ((SenderHandle) imageGroup.handle).resolve())) {
                return null;
            }
            String before = imageCanvas.state().signature();
            imageCanvas.apply(rendered);
            CanvasState after = imageCanvas.state();
            if (!before.equals(after.signature())) {
                // The canvas revision advances only when applying the rendered state changes its
                // signature.
                imageCanvas.revision += 1L;
                return buildSessionCheck(after);
            }
        }
        return null;
    }

    /**
     * Applies a window change to a copy of the image canvas and waits for the renderer to confirm
     * it. The canvas is committed only if this apply is still the pending one when the result
     * arrives. Returns a "402" conflict for a stale expected revision and a "501" error when the
     * change is not applied.
     */
    public final String applyImageCanvas(String action, String expectedRevision, boolean announce, WindowSelector selector) {
        WindowState window;
        CanvasApply apply;
        synchronized (lock) {
            ImageCanvas imageCanvas = canvasHost.imageCanvas();
            if (imageCanvas == null) {
                throw new IllegalArgumentException("image canvas is not set.");
            }
            if (!matchesRevision(expectedRevision, imageCanvas)) {
                return ErrorResponses.build("402", "IMAGE_CANVAS_REVISION_CONFLICT");
            }
            ImageCanvas target = imageCanvas.copy();
            window = selector.select(target);
            CanvasState current = imageCanvas.state();
            CanvasState requested = target.state();
            // If the selector changed nothing, any earlier pending apply is failed, because the
            // canvas already matches the request.
            if (current.signature().equals(requested.signature())) {
                CanvasApply pending = (CanvasApply) ((AtomicReference) eventListenerRef.pending).get();
                if (pending != null) {
                    pending.fail("image_canvas_noop");
                }
                return buildWindowResponse(action, window, current);
            }
            SessionDiagnostics diagnostics = eventListenerRef;
            AtomicLong sequence;
            long previous;
            long next;
            // Next apply generation; wraps back to 1 after Long.MAX_VALUE.
            do {
                sequence = (AtomicLong) diagnostics.sequence;
                previous = sequence.get();
                next = 1L;
                if (previous != Long.MAX_VALUE) {
                    next = 1L + previous;
                }
            } while (!sequence.compareAndSet(previous, next));
            apply = new CanvasApply(next, imageCanvas, target);
            // Only one apply is pending at a time. Installing this one fails the apply it
            // replaces, so that apply can never commit.
            CanvasApply superseded = (CanvasApply) ((AtomicReference) diagnostics.pending).getAndSet(apply);
            if (superseded != null) {
                superseded.fail("focus_superseded");
            }
        }
        CanvasState targetCanvas = apply.target.state();
        try {
            PlaybackSession session = renderer;
            long applyGeneration = apply.generation;
            SessionDiagnostics callback = new SessionDiagnostics(this, apply);
            CanvasRenderer canvasRenderer = session.canvasRenderer;
            RendererState rendererState = ((PlaybackCoordinator) canvasRenderer.coordinator).rendererState();
            if (!rendererState.ready) {
                callback.complete(ApplyResult.skipped(applyGeneration, targetCanvas));
            } else {
                canvasRenderer.prepare(rendererState);
                canvasRenderer.applyCanvas(rendererState, targetCanvas, applyGeneration, callback);
            }
        } catch (RuntimeException e) {
            // Renderer failures are recorded on the apply rather than rethrown, so the wait and
            // cleanup below still run.
            apply.fail("renderer_apply_failed");
        }
        boolean await;
        try {
            // The wait happens outside the lock, so other callers are not held up for the full
            // 1500 ms.
            await = apply.completion.await(Math.max(0L, 1500L), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            apply.fail("renderer_apply_interrupted");
            await = false;
        }
        ApplyResult result = apply.result;
        boolean confirmed;
        if (await && apply.failure.length() == 0 && result != null && result.applied) {
            CanvasState expected = apply.target.state();
            long applyGeneration = apply.generation;
            // A completion counts only if its generation, canvas id, layout key and revision all
            // match the target. A late result from an earlier generation is therefore never taken
            // as confirmation.
            confirmed = result.generation == applyGeneration
                    && ((String) result.canvasId).equals(expected.canvasId)
                    && ((String) result.layoutKey).equals(expected.layoutKey)
                    && result.revision == expected.revision;
        } else {
            confirmed = false;
        }
        String response;
        ImageSessionCheck check;
        synchronized (lock) {
            if (confirmed && apply.failure.length() == 0
                    && ((AtomicReference) eventListenerRef.pending).get() == apply
                    && canvasHost.commitCanvas(apply.source, apply.target)) {
                eventListenerRef.clear(apply);
                response = buildWindowResponse(action, window, targetCanvas);
                check = buildSessionCheck(targetCanvas);
            } else {
                response = null;
                check = null;
            }
            // An apply that was not committed is removed from pending, but only while it is still
            // the pending one, so a newer apply stays in place.
            if (response == null && ((AtomicReference) eventListenerRef.pending).get() == apply) {
                eventListenerRef.clear(apply);
            }
        }
        if (response != null) {
            ImageSessionCheck latest = reconcileCanvas();
            // A reconciled check replaces the one built here only when both generation and
            // revision agree.
            if (latest != null && check != null && latest.generation == check.generation
                    && latest.revision == check.revision) {
                check = latest;
            }
            applySessionCheck(check, announce);
            if (check != null) {
                targetCanvas = check.canvas;
            }
            WindowState refreshed = targetCanvas.findWindow(window.id);
            return buildWindowResponse(action, refreshed != null ? refreshed : window, targetCanvas);
        }
        abandonApply(apply);
        // An explicit failure takes precedence. Otherwise the reason depends on whether the
        // renderer completed within the timeout.
        String reason = apply.failure.length() > 0 ? apply.failure
                : await ? "renderer_completion_mismatch" : "renderer_completion_timeout";
        logger.warn("dlna-cast-extension", "image-canvas-not-applied",
                "generation=" + apply.generation + " windowId=" + window.id + " reason=" + reason);
        return ErrorResponses.build("501",
                "FocusImageWindow".equals(action) ? "image focus was not applied." : "image canvas was not applied.");
    }

    public final boolean turnImagePage(int trigger, boolean forward) {
        PlaybackSession session = renderer;
        ZoomState zoom;
        if (session == null) {
            zoom = ZoomState.DEFAULT;
        } else {
            zoom = session.zoomState();
        }
        boolean turned;
        ImageGroup published;
        CanvasState publishedCanvas;
        MediaSource2 publishedMedia;
        synchronized (lock) {
            ImageGroup imageGroup = currentImageGroup();
            ImageCanvas imageCanvas = canvasHost.imageCanvas();
            // Throws when no image canvas exists, and returns false when the page cannot move.
            if (imageCanvas == null) {
                throw new IllegalArgumentException("image canvas is not set.");
            }
            WindowState activeWindow = imageCanvas.state().activeWindow();
            turned = true;
            ViewportConfig viewport;
            if (activeWindow == null) {
                viewport = null;
            } else {
                ViewportConfig current = imageCanvas.state().activeWindow().viewport;
                int fitMode = current.fitMode;
                // Keep modes 2 and 3; otherwise fall back to the zoom preference, defaulting to 1.
                if (fitMode != 2 && fitMode != 3) {
                    if (fitMode != 1 && zoom != null) {
                        fitMode = zoom.fitMode;
                        if (fitMode != 2 && fitMode != 3) {
                            fitMode = 1;
                        }
                    } else {
                        fitMode = 1;
                    }
                }
                // A page turn resets the scale to 1.0 and centres the view, keeping rotation and
                // mirroring.
                viewport = new ViewportConfig(fitMode, 1.0F, 0.5F, 0.5F, current.rotation, current.mirrored);
            }
            boolean moved;
            if (forward) {
                // Example: index 8, page size 4, 10 items gives 12, which is past the end. The
                // index then goes to 0 if looping, or the page stays put.
                int next = imageGroup.index + imageGroup.pageSize;
                if (next < ((List) imageGroup.items).size()) {
                    imageGroup.index = next;
                    moved = true;
                } else if (!imageGroup.loop) {
                    moved = false;
                } else {
                    imageGroup.index = 0;
                    moved = true;
                }
            } else {
                moved = imageGroup.previous();
            }
            if (!moved) {
                return false;
            }
            // Any pending apply is cancelled first so that it cannot commit over the new page.
            cancelPendingApply("image_page_changed");
            canvasHost.imageCanvas().showPage(imageGroup, viewport, forward, trigger);
            setCanvasMedia(toMediaSource(imageGroup));
            // A copy is published outside the lock, so listeners never see later changes to the
            // group.
            published = copyOf(imageGroup);
            publishedCanvas = canvasHost.imageCanvas().state();
            publishedMedia = canvas;
        }
        publishCanvas(published, publishedCanvas, publishedMedia, true, true);
        return turned;
    }

    @Override
    public final OperationResult completeOperation(OperationKey identity, long operationId, String source,
                                                   String endpoint, String reason, String detail) {
        SessionStore store = sessionStore;
        OperationResult previous = store.findByKey(identity, operationId);
        if (!previous.found) {
            return OperationResult.NOT_FOUND;
        }
        SenderHandle handle = store.sessionFor(identity, operationId);
        MediaSource2 boundMedia = handle.mediaItem;
        MediaSource2 mediaItem = boundMedia == null ? renderer.currentMediaItem() : boundMedia;
        long observedGeneration = generation;
        // Tracking is read before the operation is completed, so the value passed to notifyReady
        // reflects the state before completion.
        boolean tracking = eventSink.isTracking(mediaItem);
        OperationResult result = store.complete(operationId, identity, reason == null ? "" : reason);
        // End handling runs the first time the result reaches stage 9. It runs again only when an
        // earlier "ended_normally" end is replaced by a different reason.
        if (handle != SenderHandle.INACTIVE && result.found && result.stage == 9
                && (previous.stage != 9
                || "ended_normally".equals(previous.reason) && !"ended_normally".equals(result.reason))) {
            SenderHandle unbound = SenderHandle.UNBOUND;
            // UNBOUND always proceeds. A tracked handle proceeds only once, because the ended flag
            // can be set only once.
            if (handle == unbound || handle.isTracked() && handle.ended.compareAndSet(false, true)) {
                UpnpEventPublisher publisher = presenceState;
                if (publisher != null) {
                    synchronized (publisher) {
                        // The publisher is stopped only if no new generation began since entry and
                        // the canvas is not showing other media.
                        if (generation == observedGeneration
                                && (handle == unbound || canvas == null || canvas == mediaItem)) {
                            publisher.stop();
                        }
                    }
                }
                eventSink.recordEnd(source == null ? "" : source, endpoint, mediaItem,
                        detail == null ? "" : detail, handle);
                if (handle.isTracked()) {
                    canvasState.notifyReady(handle, tracking);
                }
            }
        }
        return result;
    }

    public final long nextSequence() {
        return ((AtomicLong) commandExecutor.sequence).incrementAndGet();
    }

    /**
     * Renderer state is read before the lock is taken. The revision is recorded only if the canvas
     * still holds this exact media object and the renderer is still on the same media id.
     */
    public final void confirmCanvasRevision(MediaSource2 mediaItem) {
        PlaybackSession session = renderer;
        if (session != null && mediaItem != null) {
            MediaSource2 current = session.currentMediaItem();
            long revision = renderer.canvasRevision;
            synchronized (lock) {
                ImageGroup imageGroup = canvasHost.activeImageGroup();
                if (canvas == mediaItem && imageGroup != null
                        && renderer.isRevisionCurrent(revision, ((SenderHandle) imageGroup.handle).resolve())
                        && current != null && mediaItem.id.equals(current.id)) {
                    confirmedRevision = revision;
                }
            }
        }
    }

    /**
     * Keeps the newest position snapshot. Nothing is recorded while both position and duration are
     * zero or negative. The stored reference must never hold null, since its fields are read
     * without a check; PositionSnapshot.EMPTY is the empty value.
     */
    public final void recordPosition(long sequence, String source) {
        StandaloneClock clock = currentClock();
        PlaybackAdapter adapter = commandExecutor;
        long duration = clock.duration;
        long position = clock.position;
        if (position > 0L || duration > 0L) {
            PositionSnapshot snapshot = new PositionSnapshot(sequence, clock.position, clock.duration, source);
            // Replace the stored snapshot only with a newer one, retrying when another thread swapped it first.
            while (true) {
                AtomicReference reference = (AtomicReference) adapter.lastSnapshot;
                PositionSnapshot stored = (PositionSnapshot) reference.get();
                long storedSequence = stored.sequence;
                long newSequence = snapshot.sequence;
                // A snapshot with a lower sequence never replaces a stored one.
                if (newSequence < storedSequence) {
                    return;
                }
                long storedDuration = stored.duration;
                long storedPosition = stored.position;
                // For identical position and duration, a stored snapshot with a non-empty source
                // is kept when the new source differs.
                if (storedPosition == position && storedDuration == duration) {
                    String storedSource = stored.source;
                    if (storedSource.length() > 0 && !storedSource.equals(snapshot.source)) {
                        return;
                    }
                } else if (stored != PositionSnapshot.EMPTY) {
                    if (newSequence != storedSequence) {
                        if (newSequence <= storedSequence) {
                            return;
                        }
                    } else {
                        long newPosition = snapshot.position;
                        if (newPosition < storedPosition) {
                            return;
                        }
                        long newDuration = snapshot.duration;
                        if (newDuration < storedDuration
                                || newPosition <= storedPosition && newDuration <= storedDuration) {
                            return;
                        }
                    }
                }
                // If the swap fails because another thread stored a different snapshot, the outer
                // loop re-reads it and applies the rules again against that value.
                do {
                    if (reference.compareAndSet(stored, snapshot)) {
                        return;
                    }
                } while (reference.get() == stored);
            }
        }
    }
}
