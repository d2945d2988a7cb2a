package cast.extension;

import app.capability.BufferPolicy;
import app.capability.CanvasState;
import app.capability.LiveTransportPlan;
import app.capability.MediaSource2;
import app.capability.PlaybackSession;
import app.capability.ServiceModule;
import app.capability.WindowState;
import app.cast.AppBuildInfo;
import app.cast.CastLog;
import app.cast.EventSink;
import app.cast.EventSink2;
import app.cast.Finder;
import app.cast.OperationKey;
import app.cast.OperationResult;
import app.cast.PlaybackCallbacks;
import app.cast.ProjectionSession;
import app.cast.ReceiverEndpoint;
import app.cast.RendererController;
import app.cast.SenderHandle;
import app.cast.SessionStore;
import app.cast.StatusProvider;
import app.concurrent.BoundedExecutor;
import app.player.ui.PlaybackControlHolder;
import app.playback.PlaybackAdapter;
import app.update.MediaItemCard;
import com.pelvilia.receiver.airplay.ImageGroup;
import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;
import com.pelvilia.receiver.player.exolegacy.SendQueue;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

// Cast extension service: its state fields, the constructor, and the static helpers
// that parse requests, resolve modes and build SOAP responses.
public final class CastExtensionService implements UpnpService, SessionGateway {
    public static final AtomicLong GENERATION_COUNTER = new AtomicLong();
    public final CastLog log = new CastLog(false);
    public final PollUntilReady pending = new PollUntilReady();
    public final Object lock = new Object();
    public final PlaybackAdapter commands = new PlaybackAdapter(23);
    public final DelayedTaskQueue inviteTimer = new DelayedTaskQueue("cast-extension-invite-expiry");
    public final SessionDiagnostics listenerRef = new SessionDiagnostics(5);
    public long sentRevision = -1L;
    public final ListenerAdapter listener = new ListenerAdapter(0, this);
    public volatile CastHandler updates = new CastHandler(15);
    public final ControlService imageCommands = new ControlService(1);
    public volatile Finder ingressMode = Finder.SHARED_POOL;
    public volatile EventSink2 controlChannelId = EventSink2.POOL;
    public volatile SnapshotSource controlMode = SnapshotSource.DEFAULT;
    public String scrollLockGroupId = "";
    public volatile SenderHandle attachedSenderSnapshot = SenderHandle.INACTIVE;
    public volatile PlaybackCallbacks loadControl;
    public final OverlayCommandHandler overlayCommands = new OverlayCommandHandler();
    public final PlaybackSession renderer;
    public final RendererController canvasState;
    public final IosUsbDevices canvasHost;
    public final StatusProvider capabilityProvider;
    public final ProjectionSession admissionService;
    public final ControlService commandQueue;
    public final ExtensionCommandHandler imageViewer = new ExtensionCommandHandler(1);
    public final ExtensionCommandHandler liveProjectionCommands = new ExtensionCommandHandler(0);
    public final AppBuildInfo receiverAppProvider;
    public volatile ImageConfig shortVideoOwner = ImageConfig.EMPTY;
    public volatile ServiceModule canvasOwner = ServiceModule.NONE;
    public volatile UpnpEventPublisher presenceState;
    public volatile MediaSource2 canvas;
    public volatile EventSink eventSink;
    public volatile SessionStore activeProjection;
    public volatile long generation;
    public OperationKey activeIdentity;
    public long activeOperationId;
    public CastExtensionService(PlaybackSession renderer, IosUsbDevices host, StatusProvider capabilityProvider, ProjectionSession admissionService, AppBuildInfo receiverApp, EventSink sink, SessionStore projection) {
        this.renderer = renderer;
        this.canvasState = new RendererController(renderer);
        this.canvasHost = host;
        // Null collaborators are replaced with defaults so later code need not null-check them.
        // The projection is kept as given and may be null.
        this.capabilityProvider = capabilityProvider == null ? new ControlService(2) : capabilityProvider;
        this.admissionService = admissionService == null ? new ProjectionSession() : admissionService;
        this.commandQueue = new ControlService(3);
        this.receiverAppProvider = receiverApp == null ? AppBuildInfo.empty() : receiverApp;
        this.eventSink = sink == null ? EventSink.NOOP : sink;
        this.activeProjection = projection;
        // Without a renderer, no listener is registered and no send queue is attached.
        if (this.renderer != null) {
            this.renderer.addListener(this.listener);
            SendQueue ex = new SendQueue(this);
            // The send queue is installed while holding the renderer's monitor, the same object
            // other code may lock on.
            synchronized (this.renderer) { this.renderer.httpSource = ex; }
        }
    }
    // Runs the fetch on the shared pool and waits for it no longer than a 10 s deadline.
    public static String fetchWithDeadline(String url) throws Exception {
        // One absolute deadline covers both queueing and execution. Time spent waiting for a pool
        // thread counts against the same 10 s budget.
        long deadline = System.nanoTime() + 10_000_000_000L;
        RemoteFetchTask task = new RemoteFetchTask(deadline, url);
        BoundedExecutor pool = ManifestFetcher.sharedLock;
        if (deadline - System.nanoTime() <= 0L) {
            throw ManifestFetchException.of("deadline", new SocketTimeoutException("Manifest deadline exceeded"));
        }
        ThreadPoolExecutor executor = (ThreadPoolExecutor) pool.executor;
        Future<?> future;
        try {
            future = executor.submit(task);
        } catch (RejectedExecutionException e) {
            // A saturated pool fails at once as "admission"/"busy" instead of blocking the caller.
            throw new ManifestFetchException(0, "admission", "busy");
        }
        Object result;
        try {
            // The remaining time is recomputed after submit, so a slow submit shortens the wait. A
            // budget already spent takes the same cancel-and-remove path as a real timeout.
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0L) {
                throw new TimeoutException();
            }
            result = future.get(remaining, TimeUnit.NANOSECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            // The future is also removed from the executor so that a task still queued does not
            // take a pool thread after its caller has given up. Cancelling alone leaves the queue
            // entry in place.
            executor.remove((Runnable) future);
            throw ManifestFetchException.of("deadline", new SocketTimeoutException("Manifest deadline exceeded"));
        } catch (InterruptedException e) {
            future.cancel(true);
            executor.remove((Runnable) future);
            // The interrupt flag is restored before throwing, so callers further up still see the
            // interruption. It is reported as "deadline"/"cancelled" rather than as a timeout.
            Thread.currentThread().interrupt();
            throw new ManifestFetchException(0, "deadline", "cancelled");
        } catch (ExecutionException e) {
            // The task's own exception is rethrown unchanged, so callers see fetch failures rather
            // than ExecutionException. A non-Exception, non-Error cause is wrapped so that nothing
            // is lost.
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
        return (String) result;
    }
    public static int resolveContentProfile(String bodyXml) {
        String version = DlnaUtils.extractXmlElement(bodyXml, "ContentProfileVersion");
        String profile = DlnaUtils.extractXmlElement(bodyXml, "ContentProfile");
        boolean hasVersion = version.length() > 0;
        boolean hasProfile = profile.length() > 0;
        // With neither element present, profile 1 is used. Supplying exactly one of the two
        // elements is an error, not a partial default.
        if (!hasVersion && !hasProfile) return 1;
        if (!hasVersion || !hasProfile) {
            throw new IllegalArgumentException("ContentProfileVersion and ContentProfile must be provided together.");
        }
        int parsedVersion = -1;
        // A version that cannot be parsed stays -1 and is reported as unsupported, like any value
        // other than 2.
        try { parsedVersion = Integer.parseInt(version); } catch (Exception ignored) { }
        if (parsedVersion != 2) {
            throw new IllegalArgumentException("Unsupported ContentProfileVersion: " + version);
        }
        int parsed = CastHelpers.parseContentType(profile);
        // The profile must be enabled and must round-trip. Its canonical string has to equal the
        // trimmed input, ignoring case, so strings the parser would only loosely accept are
        // rejected.
        if (!CastHelpers.isModeEnabled(parsed)
                || !CastHelpers.contentTypeString(parsed).equalsIgnoreCase(profile.trim())) {
            throw new IllegalArgumentException("Unsupported ContentProfile: " + profile);
        }
        return parsed;
    }
    public static int resolveStartIndex(ImageGroup current, String currentItemId, ImageGroup next, String bodyXml) {
        String policy = DlnaUtils.extractXmlElement(bodyXml, "PositionPolicy");
        if ("startFromFirst".equals(policy)) return 0;
        if ("selectIndex".equals(policy)) {
            int index = -1;
            try { index = Integer.parseInt(DlnaUtils.extractXmlElement(bodyXml, "CurrentIndex")); }
            catch (Exception ignored) { }
            // The index is checked against the new group, not the old one. An unparseable or
            // missing CurrentIndex becomes -1 and is rejected here.
            if (index < 0 || index >= ((List) next.items).size()) {
                throw new IllegalArgumentException("image group update index is out of range.");
            }
            return index;
        }
        if ("selectItem".equals(policy)) {
            int index = next.indexOfId(DlnaUtils.extractXmlElement(bodyXml, "CurrentItemId"));
            // An unknown CurrentItemId fails the update instead of falling back the way the
            // default policy does.
            if (index < 0) throw new IllegalArgumentException("image group update target item was not found.");
            return index;
        }
        // With no explicit policy, the item that was current stays current if it survives the
        // update.
        int idx = next.indexOfId(currentItemId);
        if (idx >= 0) return idx;
        // Fall back to the nearest surviving item, searching forward first, then backward.
        int origin = current.indexOfId(currentItemId);
        if (origin < 0) origin = current.currentIndex;
        for (int i = origin + 1; i < ((List) current.items).size(); i++) {
            idx = next.indexOfId(current.itemAt(i).itemId);
            if (idx >= 0) return idx;
        }
        for (int i = origin - 1; i >= 0; i--) {
            idx = next.indexOfId(current.itemAt(i).itemId);
            if (idx >= 0) return idx;
        }
        // If no old item survives, playback restarts at the first item.
        return 0;
    }
    public static boolean itemsEqual(ImageGroup a, ImageGroup b) {
        List<ImageItem> left = a.itemList();
        List<ImageItem> right = b.itemList();
        if (left.size() != right.size()) return false;
        for (int i = 0; i < left.size(); i++) {
            if (!left.get(i).itemId.equals(right.get(i).itemId)
                    || !left.get(i).caption.equals(right.get(i).caption)
                    || !left.get(i).url.equals(right.get(i).url)) return false;
        }
        return true;
    }
    public static boolean sameState(ImageGroup left, ImageGroup right) {
        // Order matters. Groups with the same items in a different order differ, and items compare
        // on id, caption and url only.
        return ((String) left.groupId).equals((String) right.groupId)
                && left.queueRevision == right.queueRevision
                && left.windowCount == right.windowCount
                && left.currentIndex == right.currentIndex
                && itemsEqual(left, right);
    }
    public static ImageGroup mirrorSelection(ImageGroup group) {
        return group.withRevision(group.currentIndex, group.queueRevision);
    }
    public static void requireLiveTransport(ReceiverEndpoint request, int latencyMode, boolean audioRequested, LiveTransportPlan descriptor) {
        // This throws only when all four conditions hold. Without audio, with latency mode 0 or
        // disabled, or on a non-secure request, a missing descriptor is allowed.
        if (audioRequested && latencyMode != 0
                && CastHelpers.isModeEnabled(latencyMode) && request.secure && descriptor == null) {
            throw new IllegalArgumentException("Own Live system audio requires LiveTransportDescriptor.");
        }
    }
    /**
     * This is true when either element is present, which is exactly when resolveContentProfile
     * validates instead of returning 1.
     */
    public static boolean hasContentProfile(String bodyXml) {
        return DlnaUtils.extractXmlElement(bodyXml, "ContentProfileVersion").length() > 0
                || DlnaUtils.extractXmlElement(bodyXml, "ContentProfile").length() > 0;
    }
    public static void requireTrustedLiveInvite(String bodyXml, int latencyMode, ReceiverEndpoint request, boolean selfInvite) {
        if (selfInvite) return;
        String playbackMode = resolveModeValue(bodyXml);
        // "smooth", in any case and with surrounding spaces, is treated as latency mode 2 before
        // the generic parser is consulted.
        int mode = isSmoothProfile(playbackMode) ? 2 : CastHelpers.parseLatencyMode(playbackMode);
        // A non-self invite passes only when there is no enabled latency mode, no mode-2 playback,
        // and the request has a single sender, no auth, no extra data, is not local and has no
        // supported transport. An empty mode value passes the playback check.
        boolean trustedShape = (latencyMode == 0 || !CastHelpers.isModeEnabled(latencyMode))
                && (playbackMode.length() == 0 || mode != 2)
                && request.maxSenders == 1
                && !request.requiresAuth
                && request.extra.length() == 0
                && !request.local
                && !request.isSupportedTransport();
        if (!trustedShape) {
            throw new IllegalArgumentException("Active live playback configuration requires a trusted self live invite.");
        }
    }
    public static String buildAppliedResponse(String action, WindowState canvas, CanvasState s) {
        // Both values are XML-escaped before being embedded. Applied is always reported as 1.
        String body = "<Applied>1</Applied><WindowId>" + SoapUtils.escapeXml(canvas.windowId)
                + "</WindowId><CanvasState>" + SoapUtils.escapeXml(s.toJson()) + "</CanvasState>";
        return SoapUtils.buildResponse(action, "urn:schemas-pelvilia-com:service:CastExtension:2", body);
    }
    public static boolean isLiveRequest(ReceiverEndpoint request) {
        String manufacturer = lowerOrEmpty(request.manufacturer);
        String url = lowerOrEmpty(request.location);
        String desc = lowerOrEmpty(request.pairingCode);
        // The manufacturer and location match on a "live" substring. The pairing code must equal
        // one of the four words exactly.
        return manufacturer.contains("live") || url.contains("live")
                || "camera".equals(desc) || "screen".equals(desc)
                || "window".equals(desc) || "live".equals(desc);
    }
    public static boolean isSmoothProfile(String value) {
        return value != null && "smooth".equalsIgnoreCase(value.trim());
    }
    public static boolean isLiveSession(ReceiverEndpoint request) {
        return request.isValid() && isLiveRequest(request);
    }
    public static MediaSource2 currentSource(ImageGroup group) {
        List items = (List) group.items;
        if (items.isEmpty()) return null;
        // The index is clamped into range. With 3 items, currentIndex 7 selects item 2 and -1
        // selects item 0. An empty group has no source.
        int index = Math.max(0, Math.min(items.size() - 1, group.currentIndex));
        return ((ImageItem) items.get(index)).toDisplayItem();
    }
    public static BufferPolicy resolveBufferConfig(int mode, String bodyXml) {
        BufferPolicy defaults = mode == 2
                ? BufferPolicy.GAME_LIVE
                : BufferPolicy.DISABLED;
        // Only mode 2 reads buffer overrides. Every other mode gets DISABLED whatever the body
        // says.
        if (mode != 2) return defaults;
        int prefill = defaults.prefillMs;
        // A missing or unparseable value keeps the default. A single out-of-range value discards
        // both overrides.
        try { prefill = Integer.parseInt(DlnaUtils.extractXmlElement(bodyXml, "MinBufferMs")); } catch (Exception ignored) { }
        int max = defaults.maxBufferMs;
        try { max = Integer.parseInt(DlnaUtils.extractXmlElement(bodyXml, "MaxBufferMs")); } catch (Exception ignored) { }
        // Ranges are 50–500 ms prefill and 150–2000 ms max, with max not below prefill. For
        // example, prefill 100 and max 1000 are accepted. Prefill 400 with max 300 falls back to
        // defaults.
        boolean valid = prefill >= 50 && prefill <= 500
                && max >= 150 && max <= 2000
                && max >= prefill;
        if (!valid) return defaults;
        int profile = mode == 0 ? 1 : mode;
        if (profile == 1) return BufferPolicy.DISABLED;
        int target = Math.max(0, prefill);
        int maximum = Math.max(target, max);
        int low = Math.max(0, defaults.lowWatermarkMs);
        int resume = Math.max(0, defaults.targetMs);
        return new BufferPolicy(profile, 2, target, maximum,
                low, resume, target, 800, true);
    }
    public static String resolveModeValue(String bodyXml) {
        String value = DlnaUtils.extractXmlElement(bodyXml, "Mode");
        // Mode wins over PlaybackMode. PlaybackMode is read only when Mode is empty.
        return value.length() == 0 ? DlnaUtils.extractXmlElement(bodyXml, "PlaybackMode") : value;
    }
    public static void reportActionFault(CastExtensionService service, String actionName, String body) {
        // The action runs for its effect and the response is discarded. Only a SOAP fault is
        // logged.
        String response = service.handleAction(actionName, body);
        if (response.contains("<s:Fault>")) {
            service.log.warn("dlna-cast-extension", "local-image-canvas-command-failed", "action=" + actionName);
        }
    }
    public static String lowerOrEmpty(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT); }
    public static boolean matchesCommand(OperationResult candidate, MediaItemCard attempt) {
        // Only a retryable result whose key, detail and message all equal the attempt's identity,
        // fingerprint and media kind counts as the same command.
        return candidate != null
                && candidate.retryable
                && attempt.identity.equals(candidate.key)
                && attempt.payloadFingerprint.equals(candidate.detail)
                && attempt.mediaKind.equals(candidate.message);
    }
    public static boolean matchesRevision(String bodyXml, CanvasProjection projection) {
        String expected = DlnaUtils.extractXmlElement(bodyXml, "ExpectedCanvasRevision");
        // A missing or blank ExpectedCanvasRevision means no precondition. Non-numeric text is a
        // client error, and a negative number never matches.
        if (expected == null || expected.trim().length() == 0) return true;
        long expectedRevision;
        try { expectedRevision = Long.parseLong(expected.trim()); }
        catch (NumberFormatException e) { throw new IllegalArgumentException("invalid expected canvas revision: " + expected); }
        return expectedRevision >= 0L && expectedRevision == projection.toSnapshot().revision;
    }
    public static String buildAcceptedResponse(String action, PlaybackControlHolder holder, String detailCode) {
        OperationResult result = (OperationResult) holder.buffer;
        String code = detailCode.length() == 0
                ? result.reasonCode
                : detailCode;
        // Holder size 3 reports not accepted and size 2 reports idempotent, so any other size is a
        // plain acceptance. An empty detailCode falls back to the result's own reason code.
        String accepted = holder.size != 3 ? "1" : "0";
        String idempotent = holder.size == 2 ? "1" : "0";
        return SoapUtils.buildResponse(action, "urn:schemas-pelvilia-com:service:CastExtension:2",
                "<Accepted>" + accepted + "</Accepted>"
                        + "<Idempotent>" + idempotent + "</Idempotent>"
                        + DlnaUtils.buildResponseXml(result, code));
    }
    public static int parseAnchorPolicy(String bodyXml) {
        String value = DlnaUtils.extractXmlElement(bodyXml, "AnchorPolicy");
        if ("targetStart".equals(value)) return 1;
        if ("readingContinuity".equals(value)) return 2;
        // There is no default policy: an absent AnchorPolicy is rejected like an unknown one.
        throw new IllegalArgumentException(CastReceiverSupport.join("unsupported image page anchor policy: ", value));
    }
    public static boolean parseBoolean(String value, boolean def) {
        if (value == null || value.trim().length() == 0) return def;
        String v = value.trim();
        // Only "1", "true" and "yes" are true. Any other non-blank text, such as "on", is false
        // rather than the default.
        return "1".equals(v) || "true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v);
    }
    public static ReceiverEndpoint parseRequest(String xmlInner) {
        String requestedPlayerRoute = DlnaUtils.extractXmlElement(xmlInner, "RequiredPlayerRoute");
        // RequiredPlayerRoute overrides RouteHint whenever it is non-empty.
        String effectivePlayerRoute = requestedPlayerRoute.length() == 0
                ? DlnaUtils.extractXmlElement(xmlInner, "RouteHint")
                : requestedPlayerRoute;
        String requestId = DlnaUtils.extractXmlElement(xmlInner, "RequestId");
        String senderId = DlnaUtils.extractXmlElement(xmlInner, "SenderId");
        String sessionName = DlnaUtils.extractXmlElement(xmlInner, "SenderName");
        String mediaUrl = DlnaUtils.extractXmlElement(xmlInner, "MediaType");
        String title = DlnaUtils.extractXmlElement(xmlInner, "Title");
        String senderPresenceUrl = DlnaUtils.extractXmlElement(xmlInner, "Transport");
        String mediaKind = DlnaUtils.extractXmlElement(xmlInner, "SourceKind");
        String failureReason = DlnaUtils.extractXmlElement(xmlInner, "SessionId");
        String expiresAtEpochMs = DlnaUtils.extractXmlElement(xmlInner, "SessionControlUrl");
        String mediaKindHint = DlnaUtils.extractXmlElement(xmlInner, "SessionControlProtocol");
        String statusReason = DlnaUtils.extractXmlElement(xmlInner, "SessionControlToken");
        // LiveTransportStrategy takes precedence. TransportStrategy is read only when it is empty.
        String routeStrategy = DlnaUtils.extractXmlElement(xmlInner, "LiveTransportStrategy");
        if (routeStrategy.length() == 0) {
            routeStrategy = DlnaUtils.extractXmlElement(xmlInner, "TransportStrategy");
        }
        // 1 = default, 2 = TCP, 3 = UDP, 4 = UDP with TCP fallback
        int transportStrategy = 1;
        if (routeStrategy != null) {
            // Dashes are folded to underscores and case is ignored, so "Force-TCP" maps to 2.
            // Unrecognised values keep the default of 1.
            String normalized = routeStrategy.trim().replace('-', '_').toLowerCase(Locale.ROOT);
            if ("force_tcp".equals(normalized) || "tcp".equals(normalized)) {
                transportStrategy = 2;
            } else if ("force_udp".equals(normalized) || "udp".equals(normalized)) {
                transportStrategy = 3;
            } else if ("auto_udp_then_tcp".equals(normalized)
                    || "udp_then_tcp".equals(normalized)
                    || "auto".equals(normalized)) {
                transportStrategy = 4;
            }
        }
        boolean udpExperimentEnabled = parseBoolean(DlnaUtils.extractXmlElement(xmlInner, "UdpExperimentEnabled"), false);
        String transportFallbackPolicy = DlnaUtils.extractXmlElement(xmlInner, "TransportFallbackPolicy");
        // SystemAudioRouteEnabled defaults to SystemAudioEnabled when absent. The mix claim reads
        // only SystemAudioEnabled.
        boolean systemAudioRouteEnabled = parseBoolean(DlnaUtils.extractXmlElement(xmlInner, "SystemAudioRouteEnabled"),
                parseBoolean(DlnaUtils.extractXmlElement(xmlInner, "SystemAudioEnabled"), false));
        boolean systemAudioMixClaim = parseBoolean(DlnaUtils.extractXmlElement(xmlInner, "SystemAudioEnabled"), false);
        String version = DlnaUtils.extractXmlElement(xmlInner, "RuntimeSystemAudioControlVersion");
        int runtimeControlVersion = 0;
        try { runtimeControlVersion = Integer.parseInt(version); } catch (Exception ignored) { }
        String generationText = DlnaUtils.extractXmlElement(xmlInner, "SenderGeneration");
        long senderGeneration = 0L;
        try { senderGeneration = Long.parseLong(generationText); } catch (Exception ignored) { }
        String revisionText = DlnaUtils.extractXmlElement(xmlInner, "MediaRevision");
        long mediaRevision = 0L;
        try { mediaRevision = Long.parseLong(revisionText); } catch (Exception ignored) { }
        String mediaKindCode = DlnaUtils.extractXmlElement(xmlInner, "MediaKind");
        String heartbeatText = DlnaUtils.extractXmlElement(xmlInner, "SessionControlHeartbeatMs");
        long sessionHeartbeatMs = 0L;
        try { sessionHeartbeatMs = Long.parseLong(heartbeatText); } catch (Exception ignored) { }
        String timeoutText = DlnaUtils.extractXmlElement(xmlInner, "TimeoutMs");
        // A missing or unparseable TimeoutMs gives 8000 ms. The other numeric fields fall back to
        // 0. Parsed values, including negative ones, are not range-checked here.
        long sessionTimeoutMs = 8_000L;
        try { sessionTimeoutMs = Long.parseLong(timeoutText); } catch (Exception ignored) { }
        String completionText = DlnaUtils.extractXmlElement(xmlInner, "PlaybackCompletionVersion");
        int playbackCompletionVersion = 0;
        try { playbackCompletionVersion = Integer.parseInt(completionText); } catch (Exception ignored) { }
        return new ReceiverEndpoint(requestId, senderId, sessionName, mediaUrl, title, senderPresenceUrl, mediaKind,
                effectivePlayerRoute, failureReason, expiresAtEpochMs, mediaKindHint, statusReason,
                transportStrategy, udpExperimentEnabled, transportFallbackPolicy, systemAudioRouteEnabled,
                systemAudioMixClaim, runtimeControlVersion, senderGeneration, mediaRevision,
                mediaKindCode, sessionHeartbeatMs, sessionTimeoutMs, playbackCompletionVersion);
    }
}
