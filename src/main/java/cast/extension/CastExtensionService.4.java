package cast.extension;

import app.capability.CanvasItem;
import app.capability.CanvasState;
import app.capability.LivePlaybackMode;
import app.capability.MediaSource2;
import app.capability.PlaybackSession;
import app.capability.PlaybackState;
import app.capability.PlaybackTarget;
import app.cast.CastLog;
import app.cast.EventSink;
import app.cast.EventSink2;
import app.cast.Finder;
import app.cast.OperationKey;
import app.cast.OperationResult;
import app.cast.ProjectionGrant;
import app.cast.ProjectionSession;
import app.cast.ReadinessState;
import app.cast.ReceiverEndpoint;
import app.cast.ReceiverStatus2;
import app.cast.SenderHandle;
import app.cast.SessionStore;
import app.cast.StatusProvider;
import app.playback.BoundIdentity;
import app.playback.PlaybackAdapter;
import close.CloseCallback;
import com.pelvilia.receiver.airplay.ImageGroup;
import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;
import display.FullscreenCommand;
import fit.FitCommand;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import limits.WindowLimits;
import overlay.OverlayHost;
import overlay.OverlaySink;
import result.Outcome;
import window.WindowCommand;

/** Cast extension actions for image groups, image canvases and screen admission. */
public final class CastExtensionService implements UpnpService, SessionGateway {

    public static final AtomicLong generationCounter = new AtomicLong();
    private static final String URN = "urn:schemas-example-com:service:CastExtension:2";

    public final PlaybackSession renderer;
    public final PlaybackEndPolicy canvasHost;
    public final StatusProvider capabilityProvider;
    public final ProjectionSession admissionService;
    public final ControlService commandQueue;
    public volatile EventSink eventSink;
    public volatile SessionStore activeProjection;

    public volatile UpnpEventPublisher presenceState;
    public volatile MediaSource2 canvas;
    public OperationKey activeIdentity;
    public long activeOperationId;
    public volatile long generation;
    public final CastLog logger = new CastLog(false);
    public final PollUntilReady pendingResults = new PollUntilReady();

    public final Object imageGroupLock = new Object();
    public final PlaybackAdapter commandExecutor = new PlaybackAdapter(23);
    public final DelayedTaskQueue inviteExpiryTimer = new DelayedTaskQueue("cast-extension-invite-expiry");
    public final SessionDiagnostics eventListenerRef = new SessionDiagnostics(5);
    public long confirmedRevision = -1L;
    public volatile CastHandler cache = new CastHandler(15);

    public volatile Finder canvasMode = Finder.SHARED_POOL;

    public volatile EventSink2 admissionState = EventSink2.POOL;
    public String activeImageGroupToken = "";
    public final OverlayCommandHandler argumentParser = new OverlayCommandHandler();
    public final ExtensionCommandHandler closeState = new ExtensionCommandHandler(0);

    public volatile ImageConfig liveStrategy = ImageConfig.EMPTY;

    public final String nextPage(String action, String arguments) {
        ImageGroup published;
        CanvasState canvasState;
        MediaSource2 source;
        String response;
        synchronized (imageGroupLock) {
            ImageGroup group = requireActiveGroup();
            String groupId = DlnaUtils.extractXmlElement(arguments, "GroupId");
            if (groupId.length() > 0 && !((String) group.groupId).equals(groupId)) {
                throw new IllegalArgumentException("image group navigation does not match the active group.");
            }
            ImageCanvas imageCanvas = canvasHost.currentCanvas();
            if (imageCanvas == null) {
                throw new IllegalArgumentException("image canvas is not set.");
            }
            if (!matchesCanvasRevision(arguments, imageCanvas)) {
                return SoapUtils.faultResponse("402", "IMAGE_CANVAS_REVISION_CONFLICT");
            }
            int transitionKind = readTransitionKind(arguments);
            int transitionDuration = readTransitionDuration(arguments);
            notifyImageEvent("image_page_changed");
            int nextIndex = group.currentIndex + group.windowCount;
            boolean moved;
            if (nextIndex < ((List) group.items).size()) {
                group.currentIndex = nextIndex;
                moved = true;
            } else {
                boolean loop = group.loop;
                moved = false;
                // a looping group wraps back to its first page
                if (loop) {
                    group.currentIndex = 0;
                    moved = true;
                }
            }
            if (moved) {
                imageCanvas.showPage(group, imageCanvas.preparePage(transitionKind, transitionDuration, true), true, transitionDuration);
                replaceCanvas(toMediaSource(group));
                published = snapshotGroup(group);
                canvasState = imageCanvas.snapshot();
                source = canvas;
            } else {
                published = null;
                canvasState = null;
                source = null;
            }
            response = buildImageGroupResponse(action, group);
        }
        if (published != null) {
            publishImageState(published, canvasState, source, true, true);
        }
        return response;
    }

    public final String previousPage(String action, String arguments) {
        ImageGroup published;
        CanvasState canvasState;
        MediaSource2 source;
        String response;
        synchronized (imageGroupLock) {
            ImageGroup group = requireActiveGroup();
            String groupId = DlnaUtils.extractXmlElement(arguments, "GroupId");
            if (groupId.length() > 0 && !((String) group.groupId).equals(groupId)) {
                throw new IllegalArgumentException("image group navigation does not match the active group.");
            }
            ImageCanvas imageCanvas = canvasHost.currentCanvas();
            if (imageCanvas == null) {
                throw new IllegalArgumentException("image canvas is not set.");
            }
            if (!matchesCanvasRevision(arguments, imageCanvas)) {
                return SoapUtils.faultResponse("402", "IMAGE_CANVAS_REVISION_CONFLICT");
            }
            int transitionKind = readTransitionKind(arguments);
            int transitionDuration = readTransitionDuration(arguments);
            notifyImageEvent("image_page_changed");
            if (group.movePrevious()) {
                imageCanvas.showPage(group, imageCanvas.preparePage(transitionKind, transitionDuration, false), false, transitionDuration);
                replaceCanvas(toMediaSource(group));
                published = snapshotGroup(group);
                canvasState = imageCanvas.snapshot();
                source = canvas;
            } else {
                published = null;
                canvasState = null;
                source = null;
            }
            response = buildImageGroupResponse(action, group);
        }
        if (published != null) {
            publishImageState(published, canvasState, source, true, true);
        }
        return response;
    }

    public final String focusWindow(String action, String arguments) {
        String windowId = DlnaUtils.extractXmlElement(arguments, "WindowId");
        return applyImageCanvas(action, arguments, true, new WindowCommand(4, windowId, false));
    }

    public final void scheduleInviteExpiry(ReceiverEndpoint endpoint, long generation) {
        PlaybackSession session = renderer;
        if (session == null ? !canvasHost.isActive() : !session.liveBuffer.isReady()) {
            return;
        }
        String deviceId = endpoint.deviceId;
        DlnaTask task = new DlnaTask(this, deviceId, 1);
        long delay = Math.max(1L, endpoint.heartbeatMillis + 1L);
        inviteExpiryTimer.schedule(deviceId, generation, task, delay);
    }

    public final String admitScreen(String method, String arguments) {
        String recordId = DlnaUtils.extractXmlElement(arguments, "AdmissionId");
        String value = DlnaUtils.extractXmlElement(arguments, "AdmissionToken");
        String port = DlnaUtils.extractXmlElement(arguments, "AdmissionBinding");
        try {
            Map<String, Object> result;
            if ("PrepareScreenAdmission".equals(method)) {
                ReceiverStatus2 status = capabilityProvider.getSenderStatus();
                if (!status.selfVisible || status.state == ReadinessState.NOT_READY)
                    throw new IllegalArgumentException("SCREEN_ADMISSION_RECEIVER_NOT_READY");
                result = admissionService.createProofMap(recordId, port);
            } else if ("ConfirmScreenAdmission".equals(method)) {
                synchronized (admissionService) {
                    admissionService.expireStale();
                    result = admissionService.toStatusMap(admissionService.admissionGate.admit(admissionService.admissionRevision(), admissionService.mediaClock.now(), recordId, value, port));
                }
            } else {
                result = admissionService.consumeAdmission(recordId, value, port);
            }
            Map<String, Object> p = (Map<String, Object>) result.get("proof");
            StringBuilder body = new StringBuilder("<AdmissionVersion>1</AdmissionVersion>");
            final String[][] FIELDS = {
                {"admissionId","AdmissionId"},{"token","AdmissionToken"},{"binding","AdmissionBinding"}};
            for (String[] f : FIELDS) body.append('<').append(f[1]).append('>').append(SoapUtils.escapeXml(String.valueOf(p.get(f[0])))).append("</").append(f[1]).append('>');
            final String[][] EXTRA = {
                {"status","AdmissionStatus"},{"ownerRevision","OwnerRevision"},
                {"remainingMs","RemainingMs"},{"activeMediaKind","ActiveMediaKind"},
                {"activeSenderName","ActiveSenderName"}};
            for (String[] f : EXTRA) body.append('<').append(f[1]).append('>').append(SoapUtils.escapeXml(String.valueOf(result.get(f[0])))).append("</").append(f[1]).append('>');
            return SoapUtils.buildResponse(method, URN, body.toString());
        } catch (IllegalArgumentException e) {
            return SoapUtils.buildResponse(method, URN, "<AdmissionError>" + SoapUtils.escapeXml(e.getMessage()) + "</AdmissionError>");
        }
    }

    public final void replaceCanvas(MediaSource2 source) {
        confirmedRevision = -1L;
        canvas = source;
    }

    public final String seekCanvas(String action, String arguments) {
        BoundIdentity identity = DlnaUtils.parseIdentity(arguments);
        if (!((OperationKey) identity.key).isProjectionBound()) {
            throw new IllegalArgumentException("Seek requires a projection-bound identity.");
        }
        String positionText = DlnaUtils.extractXmlElement(arguments, "PositionMs");
        if (positionText == null || positionText.trim().isEmpty()) {
            throw new IllegalArgumentException("PositionMs is required.");
        }
        long position = DlnaUtils.parseLong(positionText, "PositionMs");
        ProjectionGrant grant = activeProjection.findGrant((OperationKey) identity.key, identity.receiverGeneration);
        if (grant != null && grant != ProjectionGrant.NONE && grant.matches((OperationKey) identity.key, identity.receiverGeneration) && grant.isActive()) {
            PlaybackSession session = renderer;
            PlaybackTarget target = grant.target();
            boolean accepted = false;
            if (target != PlaybackTarget.NONE && position >= 0L) {
                PlaybackState state = session.playbackState();
                // seeking is only forwarded while playing or in phase 1
                if (state.playing || state.phase == 1) {
                    accepted = session.submit(session.createSeek(position, target));
                }
            }
            if (accepted) {
                OperationKey key = (OperationKey) identity.key;
                StringBuilder builder = new StringBuilder("<ContractMajor>2</ContractMajor><Accepted>1</Accepted><OperationId>");
                ProtocolText.append(key.operationId, "</OperationId><SessionId>", builder);
                ProtocolText.append(key.sessionId, "</SessionId><SenderGeneration>", builder);
                return SoapUtils.buildResponse(action, URN,
                        builder.append(key.senderGeneration).append("</SenderGeneration><MediaRevision>").append(key.mediaRevision)
                        .append("</MediaRevision><ReceiverGeneration>").append(identity.receiverGeneration)
                        .append("</ReceiverGeneration><PositionMs>").append(position).append("</PositionMs>").toString());
            }
        }
        return DlnaUtils.immediateTransitionError();
    }

    public final void setCloseCallback(CloseCallback callback) {
        ExtensionCommandHandler handler = this.closeState;
        if (callback == null) {
            callback = CloseCallback.NONE;
        }
        CloseCallback none = CloseCallback.NONE;
        String reason = "";
        CloseCallback pending;
        long code;
        synchronized (handler.lock) {
            handler.callback = callback;
            pending = (CloseCallback) handler.pendingCallback;
            code = 0L;
            // a close that arrived before a different callback was registered is delivered now
            if (pending != none && pending != callback) {
                reason = handler.pendingReason;
                code = handler.pendingCode;
                handler.pendingCallback = none;
                handler.pendingReason = "";
                handler.pendingCode = 0L;
            } else {
                pending = none;
            }
        }
        if (pending != none) {
            pending.onClosed(code, reason);
        }
    }

    public final String setImageGroup(String action, String arguments) throws Exception {
        if ("LEGAL_CONSENT_REQUIRED".equals(capabilityProvider.getSenderStatus().blockReason)) {
            logger.info("dlna-cast-extension", "image-group-held-for-consent", "action=".concat(action));
            return DlnaUtils.immediateTransitionError();
        }
        SessionStore store = activeProjection;
        long revision = store.currentRevision();
        PlaybackSession session = renderer;
        long queueVersion;
        if (session == null) {
            queueVersion = 0L;
        } else {
            queueVersion = session.queueVersion;
        }
        PlaybackSession session2 = renderer;
        long mediaGeneration;
        if (session2 == null) {
            mediaGeneration = 0L;
        } else {
            mediaGeneration = session2.mediaGeneration;
        }
        long exposedGeneration = generation;
        CastReceiverSupport support = new CastReceiverSupport(admissionService.activeEndpoint());
        String windowCountText = DlnaUtils.extractXmlElement(arguments, "WindowCount");
        int windowCount = 0;
        try {
            windowCount = Integer.parseInt(windowCountText);
        } catch (Exception ignored) {
            // a missing or malformed count keeps 0
        }
        String manifest = DlnaUtils.extractXmlElement(arguments, "Manifest");
        if (manifest == null) {
            manifest = "";
        }
        if (manifest.getBytes(Charset.forName("UTF-8")).length > 1048576) {
            throw new IllegalArgumentException("Manifest exceeds the size limit.");
        }
        String manifestUrl = DlnaUtils.extractXmlElement(arguments, "ManifestURL");
        ImageGroup parsed = ImageGroup.parse(windowCount,
                manifest.length() == 0 && manifestUrl.length() > 0 ? fetchManifest(manifestUrl) : manifest);
        int requestedWindows = parsed.windowCount;
        int allowedWindows = WindowLimits.clamp(requestedWindows, WindowLimits.maxWindows());
        ImageGroup group = allowedWindows != requestedWindows ? parsed.withWindowCount(allowedWindows) : parsed;
        MediaSource2 source = toMediaSource(group);
        OperationKey key = new OperationKey(1L, "legacy-image-group-" + generationCounter.incrementAndGet());
        ProjectionGrant grant = createGrant(key, source, null, store, exposedGeneration, mediaGeneration, queueVersion);
        eventSink.bind(source, grant);
        eventSink.record("cast_extension.set_image_group.received",
                "groupId=" + (String) group.groupId + " windowCount=" + group.windowCount + " itemCount=" + ((List) group.items).size(), source);
        if (!ensureUiReady(action, "imageGroup", null, support)) {
            eventSink.reject(grant, "SetImageGroup", "PROTOCOL_REJECTED_RECEIVER_NOT_READY", source);
            return DlnaUtils.immediateTransitionError();
        }
        if (store != activeProjection) {
            return DlnaUtils.immediateTransitionError();
        }
        SenderHandle sender = admissionService.findSender((ReceiverEndpoint) support.endpoint);
        if (ProjectionSession.requiresSender((ReceiverEndpoint) support.endpoint) && sender == null) {
            return DlnaUtils.immediateTransitionError();
        }
        ProjectionGrant activeGrant;
        long operationId;
        if (store == SessionStore.NOOP2) {
            activeGrant = createGrant(key, source, sender, store, exposedGeneration, mediaGeneration, queueVersion);
            operationId = 0L;
        } else {
            Outcome reservation = store.reserve(key, key.operationId, source, revision, (ReceiverEndpoint) support.endpoint);
            if (!reservation.isSuccess()) {
                return DlnaUtils.immediateTransitionError();
            }
            operationId = ((OperationResult) reservation.value).operationId;
            activeGrant = store.findGrant(key, operationId);
            if (activeGrant == ProjectionGrant.NONE) {
                activeGrant = createGrant(key, source, sender, store, exposedGeneration, mediaGeneration, queueVersion);
            }
        }
        if (!activeGrant.isActive()) {
            return DlnaUtils.immediateTransitionError();
        }
        ImageGroup boundGroup = group.boundTo(activeGrant);
        eventSink.accept(activeGrant, "CAST_EXTENSION", "SetImageGroup", source);
        ImageGroup published;
        CanvasState canvasState;
        MediaSource2 currentSource;
        String response;
        synchronized (imageGroupLock) {
            // the projection may have changed while the lock was not held
            if (store != activeProjection || !activeGrant.isActive()) {
                return DlnaUtils.immediateTransitionError();
            }
            notifyImageEvent("image_group_replaced");
            resetImageGroup();
            if (!activateImageGroup(boundGroup, source)) {
                return DlnaUtils.immediateTransitionError();
            }
            activeImageGroupToken = SoapUtils.newToken();
            activeIdentity = key;
            activeOperationId = operationId;
            published = snapshotGroup(boundGroup);
            canvasState = canvasHost.currentCanvas().snapshot();
            currentSource = canvas;
            response = buildImageGroupResponse(action, boundGroup);
        }
        publishImageState(published, canvasState, currentSource, true, false);
        logProjectionActive(boundGroup, source, (ReceiverEndpoint) support.endpoint);
        return response;
    }

    public final void setOverlay(OverlayHost host, OverlaySink sink) {
        OverlayCommandHandler handler = this.argumentParser;
        synchronized (handler.lock) {
            handler.host = host;
            if (sink != null) {
                handler.sink = sink;
            }
        }
    }

    public final String selectImage(String action, String arguments) {
        boolean pageChanged;
        ImageGroup published;
        CanvasState canvasState;
        MediaSource2 source;
        String response;
        synchronized (imageGroupLock) {
            ImageGroup group = requireActiveGroup();
            String groupId = DlnaUtils.extractXmlElement(arguments, "GroupId");
            if (!((String) group.groupId).equals(groupId)) {
                throw new IllegalArgumentException("image group selection does not match the active group.");
            }
            ImageCanvas imageCanvas = canvasHost.currentCanvas();
            if (imageCanvas == null) {
                throw new IllegalArgumentException("image canvas is not set.");
            }
            if (!matchesCanvasRevision(arguments, imageCanvas)) {
                return SoapUtils.faultResponse("402", "IMAGE_CANVAS_REVISION_CONFLICT");
            }
            int index = group.indexOf(DlnaUtils.extractXmlElement(arguments, "ImageId"));
            if (index < 0 || index >= ((List) group.items).size()) {
                throw new IllegalArgumentException("image group target item was not found.");
            }
            int transitionKind = readTransitionKind(arguments);
            int transitionDuration = readTransitionDuration(arguments);
            ImageGroup selected = group.withSelection(index, group.selectionMode);
            boolean samePage = isSamePage(group, selected);
            pageChanged = !samePage;
            notifyImageEvent("image_item_selected");
            if (!samePage) {
                canvasHost.showGroupPage(selected, transitionKind, selected.currentIndex > group.currentIndex, transitionDuration);
            } else {
                canvasHost.updateGroup(selected);
            }
            ImageCanvas currentCanvas = canvasHost.currentCanvas();
            if (samePage) {
                currentCanvas.animateSelection(transitionKind, transitionDuration, selected.currentIndex >= group.currentIndex);
            }
            String imageId = group.itemAt(index).id;
            int canvasIndex = currentCanvas.indexOfImage(imageId);
            if (canvasIndex < 0) {
                throw new IllegalArgumentException("image is not visible in the current page: ".concat(imageId));
            }
            currentCanvas.focus(((CanvasItem) currentCanvas.items.get(canvasIndex)).id);
            replaceCanvas(toMediaSource(selected));
            published = snapshotGroup(selected);
            canvasState = currentCanvas.snapshot();
            source = canvas;
            response = buildImageGroupResponse(action, selected);
        }
        publishImageState(published, canvasState, source, pageChanged, true);
        return response;
    }

    public final String setFullscreen(String action, String arguments) {
        String windowId = DlnaUtils.extractXmlElement(arguments, "WindowId");
        boolean fullscreen = parseBoolean(DlnaUtils.extractXmlElement(arguments, "Fullscreen"), true);
        return applyImageCanvas(action, arguments, true, new FullscreenCommand(windowId, fullscreen));
    }

    public final void setLivePlaybackMode(LivePlaybackMode mode, String peer) {
        long nanoTime = System.nanoTime();
        PlaybackAdapter adapter = commandExecutor;
        String trimmedPeer = peer.trim();
        if (trimmedPeer.length() == 0) {
            throw new IllegalArgumentException("SetLivePlaybackMode requires a bound remote peer.");
        }
        ((AtomicReference) adapter.pendingRequest).set(new LivePlaybackModeRequest(mode, trimmedPeer, nanoTime));
    }

    public final String setImageFit(String action, String arguments) {
        String windowId = DlnaUtils.extractXmlElement(arguments, "WindowId");
        String fitText = DlnaUtils.extractXmlElement(arguments, "BaseFitMode");
        int fitMode;
        if (fitText != null && fitText.length() != 0) {
            fitMode = ProtocolText.parseFitMode(fitText);
            // only the exact name of a supported mode is accepted; mode 5 is not allowed here
            if (!ProtocolText.fitModeName(fitMode).equals(fitText) || fitMode == 5) {
                throw new IllegalArgumentException("Unsupported BaseFitMode.");
            }
        } else {
            fitMode = 0;
        }
        Float zoom = parseOptionalFloat(DlnaUtils.extractXmlElement(arguments, "ZoomFactor"));
        if (zoom != null) {
            float zoomValue = zoom;
            if (Float.isNaN(zoomValue) || Float.isInfinite(zoomValue) || zoom <= 0.0F) {
                throw new IllegalArgumentException("ZoomFactor must be positive and finite.");
            }
        }
        Float centerX = readFloatArgument(arguments, "CenterX");
        Float centerY = readFloatArgument(arguments, "CenterY");
        return applyImageCanvas(action, arguments, false, new FitCommand(windowId, fitMode, zoom, centerX, centerY));
    }

    public final void notifyImageEvent(String event) {
        ImageEventListener listener = (ImageEventListener) ((AtomicReference) eventListenerRef.listener).get();
        if (listener != null) {
            listener.onImageEvent(event);
        }
    }

    public final String stopSender(String action, String arguments) {
        BoundIdentity identity = DlnaUtils.parseIdentity(arguments);
        OperationResult result = stopOperation((OperationKey) identity.key, identity.receiverGeneration, "CAST_EXTENSION", action, "userStopped", "SENDER_STOP");
        if (result == null) {
            result = OperationResult.EMPTY;
        }
        return SoapUtils.buildResponse(action, URN, DlnaUtils.resultXml(result, result.status));
    }
}
