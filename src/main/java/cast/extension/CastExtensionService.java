package cast.extension;

import app.capability.BufferPolicy;
import app.capability.CanvasState;
import app.capability.LiveTransportPlan;
import app.capability.LiveBuffer;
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
import app.cast.SessionEndpoint;
import app.cast.SenderHandle;
import app.cast.SessionStore;
import app.cast.StatusProvider;
import app.player.ui.PlaybackControlHolder;
import app.playback.PlaybackAdapter;
import app.update.MediaItemCard;
import com.pelvilia.receiver.airplay.ImageGroup;
import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import app.cast.LookupResult;
import app.cast.RequestRecord;
import cast.route.JsonParser;
import com.pelvilia.receiver.airplay.StringBuilders;
import app.access.CastSessionOwner;
import app.capability.MediaSourceBuilder;
import app.capability.MediaType;
import app.runtime.control.ProjectionRequest;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;
import player.legacy.LegacyPlayerUtils;
import app.playback.TimedSink;
import app.update.BitMatrix;
import app.capability.PlaybackState;
import app.cast.ReadinessState;
import app.cast.ReceiverReadiness;
import app.playback.BoundIdentity;
import close.CloseCallback;
import display.FullscreenCommand;
import fit.FitCommand;
import limits.WindowLimits;
import app.settings.LoadLimiter;
import app.state.OverlaySink;
import window.WindowCommand;
import app.capability.ZoomState;
import java.util.HashSet;
import app.cast.RequestState;
import app.capability.PlaybackRequest;
import app.capability.ViewportConfig;
import app.cast.FlagState;
import app.castplayer.StandaloneClock;
import com.pelvilia.receiver.player.exolegacy.PlaybackStates;
import render.ApplyResult;
import android.os.Build;
import app.capability.CapabilityInfo;
import app.capability.DecoderInfo;
import com.pelvilia.receiver.player.exolegacy.TextUtil;
import fenribex.SyncEngine;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import app.capability.LoadRequest;
import app.capability.PlayerAdapter;
import app.capability.SessionFlags;
import app.capability.VideoFormat;
import app.capability.SeekSource;
import host.SessionTask;
import app.cast.dlna.DeferredAction;
import app.image.ImageRenderer;
import app.task2.PositionTracker;
import app.cache.net.MatchCondition;
import app.revision.RevisionMark;
import app.task.PlayerTaskRunnable;

// Cast extension service: its state fields, the constructor, and the static helpers
// that parse requests, resolve modes and build SOAP responses.
public final class CastExtensionService implements UpnpService, SessionGateway {
    private static final String TAG = "dlna-cast-extension";
    /**
     * Service type URN returned by getServiceType and put into many SOAP responses;
     * UPNP_SERVICE_TYPE and several inline literals carry the same text.
     */
    private static final String SERVICE_TYPE = "urn:schemas-pelvilia-com:service:CastExtension:2";
    /**
     * Limit in UTF-8 bytes for an inline Manifest: 1024 * 1024 = 1,048,576. The other manifest
     * checks in this class use the same number written out.
     */
    private static final int MANIFEST_MAX_BYTES = 1024 * 1024;
    /**
     * Static, so every instance shares it. setImageGroup takes incrementAndGet from it to give
     * each legacy group a distinct operation key suffix, starting at 1 for the first call in a
     * process.
     */
    public static final AtomicLong generationCounter = new AtomicLong();
    public final CastLog logger = new CastLog(false);
    /**
     * Used by ensureUiReady to wait on admissionService until a preparing request becomes ready; a
     * returned holder of size 1 means ready.
     */
    public final PollUntilReady pendingResults = new PollUntilReady();
    /**
     * Monitor held by the methods that read or change the active group, the canvas source, the
     * identity fields and confirmedRevision; they release it before calling into the renderer.
     */
    public final Object lock = new Object();
    /**
     * Holds several atomic slots used here: inviteSlot for the invite reservation, pendingRequest
     * for a staged live mode, secondary as the invite token counter, and primary for the newest
     * position snapshot.
     */
    public final PlaybackAdapter commandExecutor = new PlaybackAdapter(23);
    /**
     * Timer keyed by device id and invite token. scheduleInviteExpiry arms it, and completeInvite
     * cancels it by request id when the reservation is released.
     */
    public final DelayedTaskQueue inviteExpiryTimer = new DelayedTaskQueue("cast-extension-invite-expiry");
    /**
     * owner holds the single pending CanvasApply, or null when there is none, and state holds the
     * last apply generation issued; rollbackImageCanvas compares against both.
     */
    public final SessionDiagnostics eventListenerRef = new SessionDiagnostics(5);
    /**
     * Renderer revision last confirmed for the current canvas source, with -1 meaning none.
     * replaceCanvas resets it and confirmCanvasRevision sets it; reconcileCanvas only adopts
     * renderer state when the renderer's revision equals it.
     */
    public long confirmedRevision = -1L;
    /**
     * Registered on the renderer by the constructor.
     */
    public final ListenerAdapter listener = new ListenerAdapter(0, this);
    /**
     * Its payload map of modules is listed in the capabilities, and it is handed to
     * handleSessionRequest for StartInteractionChannelV1.
     */
    public volatile CastHandler cache = new CastHandler(15);
    public final ControlService interactionActions = new ControlService(1);
    /**
     * Looked up by GetCastSessionStatus with the sender generation and session id.
     */
    public volatile Finder canvasMode = Finder.SHARED_POOL;
    /**
     * Receives dispatch, notifyWarning and reportError calls for dispatched, superseded and
     * released invites.
     */
    public volatile EventSink2 admissionState = EventSink2.POOL;
    /**
     * Supplies the system output size for the video profile part of the capabilities; a null
     * snapshot is treated as Budget.EMPTY.
     */
    public volatile SnapshotSource displayState = SnapshotSource.DEFAULT;
    /**
     * Set to a fresh token by setImageGroup after its group is installed; resetImageGroup and
     * beginMediaOperation clear it.
     */
    public String activeImageGroupToken = "";
    /**
     * Sender handle of the group most recently passed to beginMediaOperation.
     */
    public volatile SenderHandle currentState = SenderHandle.INACTIVE;
    /**
     * When null, isSystemAudioRouteReady reports false without asking the native runtime.
     */
    public volatile PlaybackCallbacks loadControl;
    /**
     * Handles the overlay actions; its state's options feed the danmaku and card parts of the
     * capabilities.
     */
    public final OverlayCommandHandler argumentParser = new OverlayCommandHandler();
    /**
     * May be null; most methods that touch the player return early or use defaults in that case.
     */
    public final PlaybackSession renderer;
    /**
     * Endpoint built over renderer in the constructor; image queues, stop requests and state
     * publishing go through it.
     */
    public final SessionEndpoint canvasState;
    /**
     * Holds the active image group and its canvas (frame source) and the end policy. When there is
     * no renderer it also holds the live mode state, guarded by its own monitor.
     */
    public final PlaybackEndPolicy canvasHost;
    public final StatusProvider capabilityProvider;
    public final ProjectionSession admissionService;
    public final ControlService commandQueue;
    /**
     * Serves the pointer overlay actions.
     */
    public final ExtensionCommandHandler commandQueue2 = new ExtensionCommandHandler(1);
    /**
     * Serves the image interaction stream actions and keeps the close callback; its active engine
     * decides whether that stream is advertised in the capabilities.
     */
    public final ExtensionCommandHandler closeState = new ExtensionCommandHandler(0);
    public final AppBuildInfo receiverAppProvider;
    /**
     * Its tag is appended to the webPage capability entry.
     */
    public volatile ImageConfig liveStrategy = ImageConfig.EMPTY;
    /**
     * Decides web page admission: admissionReason for a URI, resourceAdmissionReason for an
     * invite, and the webPage capability reported in GetCapabilities.
     */
    public volatile ServiceModule admissionControl = ServiceModule.DEFAULTS;
    /**
     * UPnP event publisher. While it is null, notifyStateChanged, scheduleSend, flush and the stop
     * in startSession do nothing.
     */
    public volatile UpnpEventPublisher presenceState;
    /**
     * Media source for the page currently shown. commitSession, onCanvasChanged and
     * confirmCanvasRevision compare it by identity to detect that another page or group replaced
     * it.
     */
    public volatile MediaSource2 canvas;
    public volatile EventSink eventSink;
    /**
     * Session store for media operations; setImageGroup compares its own snapshot with this field
     * to notice a swap while it worked.
     */
    public volatile SessionStore activeProjection;
    /**
     * Incremented by beginMediaOperation; updateImageGroup and startSession compare a saved copy
     * against it to detect that a new operation began.
     */
    public volatile long generation;
    /**
     * Set by setImageGroup together with activeOperationId, and cleared by resetImageGroup and
     * beginMediaOperation.
     */
    public OperationKey activeIdentity;
    public long activeOperationId;
    /**
     * Null collaborators other than renderer, host and projection are replaced with defaults, so
     * later calls need no null checks. The invite slot is seeded with InviteReservation.EMPTY
     * because completeInvite reads its requestId without a null check.
     */
    public CastExtensionService(PlaybackSession renderer, PlaybackEndPolicy host, StatusProvider capabilityProvider, ProjectionSession admissionService, AppBuildInfo receiverApp, EventSink sink, SessionStore projection) {
        this.renderer = renderer;
        this.canvasState = new SessionEndpoint(renderer);
        this.canvasHost = host;
        this.capabilityProvider = capabilityProvider == null ? new ControlService(2) : capabilityProvider;
        this.admissionService = admissionService == null ? new ProjectionSession() : admissionService;
        this.commandQueue = new ControlService(3);
        this.receiverAppProvider = receiverApp == null ? AppBuildInfo.empty() : receiverApp;
        this.eventSink = sink == null ? EventSink.NOOP : sink;
        this.activeProjection = projection;
        ((AtomicReference) commandExecutor.inviteSlot).set(InviteReservation.EMPTY);
        // The listener and the legacy bridge are only attached when a renderer exists.
        if (this.renderer != null) {
            this.renderer.addListener(this.listener);
            CastReceiverSupport ex = new CastReceiverSupport((Object) this);
            // The bridge is assigned under the renderer's monitor, the monitor completeInvite also
            // holds while it changes the renderer's live buffer.
            synchronized (this.renderer) { this.renderer.legacyBridge = ex; }
        }
    }
    // Runs the fetch on the shared pool and waits for it no longer than a 10 s deadline.
    public static String fetchWithDeadline(String url) throws Exception {
        // Absolute deadline in nanoTime units: 10,000,000,000 ns is 10 s. The comparisons use
        // deadline minus now, which stays correct if nanoTime wraps.
        long deadline = System.nanoTime() + 10_000_000_000L;
        // The task is given the same deadline as the wait below.
        RemoteFetchTask task = new RemoteFetchTask(deadline, url);
        SsdpExecutor pool = HttpHelpers.sharedLock;
        // Checked before submitting, so no task is queued once the budget is already spent.
        if (deadline - System.nanoTime() <= 0L) {
            throw ConnectionException.fromException("deadline", new SocketTimeoutException("Manifest deadline exceeded"));
        }
        ThreadPoolExecutor executor = pool.executor;
        Future<?> future;
        try {
            // A saturated pool rejects the task; that is reported as an admission busy error
            // rather than waited on.
            future = executor.submit(task);
        } catch (RejectedExecutionException e) {
            throw new ConnectionException(0, "admission", "busy");
        }
        Object result;
        try {
            // The remaining time is recomputed after submission, so the total wait stays within
            // the 10 s budget.
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0L) {
                throw new TimeoutException();
            }
            result = future.get(remaining, TimeUnit.NANOSECONDS);
        } catch (TimeoutException e) {
            // On timeout the task is cancelled with interrupt and removed from the queue, so a
            // task that has not started yet does not run later.
            future.cancel(true);
            executor.remove((Runnable) future);
            throw ConnectionException.fromException("deadline", new SocketTimeoutException("Manifest deadline exceeded"));
        } catch (InterruptedException e) {
            future.cancel(true);
            executor.remove((Runnable) future);
            // The interrupt flag is restored so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
            throw new ConnectionException(0, "deadline", "cancelled");
        } catch (ExecutionException e) {
            // Unwraps the task's failure: exceptions and errors are rethrown as they were, and any
            // other throwable is wrapped in IllegalStateException.
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
        // The task's result is the manifest text.
        return (String) result;
    }
    /**
     * Returns 1 when neither ContentProfileVersion nor ContentProfile is sent. Otherwise both must
     * be present, the version must parse to exactly 2, and the profile must parse to an enabled
     * content type; for example a version of 2.0 fails to parse, stays -1 and is rejected.
     */
    public static int resolveContentProfile(String bodyXml) {
        String version = DlnaUtils.extractXmlElement(bodyXml, "ContentProfileVersion");
        String profile = DlnaUtils.extractXmlElement(bodyXml, "ContentProfile");
        boolean hasVersion = version.length() > 0;
        boolean hasProfile = profile.length() > 0;
        if (!hasVersion && !hasProfile) return 1;
        if (!hasVersion || !hasProfile) {
            throw new IllegalArgumentException("ContentProfileVersion and ContentProfile must be provided together.");
        }
        int parsedVersion = -1;
        try { parsedVersion = Integer.parseInt(version); } catch (Exception ignored) { }
        if (parsedVersion != 2) {
            throw new IllegalArgumentException("Unsupported ContentProfileVersion: " + version);
        }
        int parsed = CastHelpers.parseContentType(profile);
        // The round trip through contentTypeString rejects text that parseContentType maps to a
        // type without being that type's name; the comparison trims and ignores case.
        if (!CastHelpers.isModeEnabled(parsed)
                || !CastHelpers.contentTypeString(parsed).equalsIgnoreCase(profile.trim())) {
            throw new IllegalArgumentException("Unsupported ContentProfile: " + profile);
        }
        return parsed;
    }
    /**
     * Chooses the start index in the new group next for an update. PositionPolicy startFromFirst
     * gives 0, selectIndex takes CurrentIndex within next's bounds, and selectItem looks up
     * CurrentItemId in next; any other value, including none, keeps the shown item if it survives.
     */
    public static int resolveStartIndex(ImageGroup current, String currentItemId, ImageGroup next, String bodyXml) {
        String policy = DlnaUtils.extractXmlElement(bodyXml, "PositionPolicy");
        if ("startFromFirst".equals(policy)) return 0;
        if ("selectIndex".equals(policy)) {
            int index = -1;
            // A missing or malformed CurrentIndex stays -1 and so fails the range check.
            try { index = Integer.parseInt(DlnaUtils.extractXmlElement(bodyXml, "CurrentIndex")); }
            catch (Exception ignored) { }
            // Bounds are checked against the new group, not the current one.
            if (index < 0 || index >= ((List) next.items).size()) {
                throw new IllegalArgumentException("image group update index is out of range.");
            }
            return index;
        }
        if ("selectItem".equals(policy)) {
            int index = next.indexOfId(DlnaUtils.extractXmlElement(bodyXml, "CurrentItemId"));
            if (index < 0) throw new IllegalArgumentException("image group update target item was not found.");
            return index;
        }
        // Default policy: the item the receiver is showing keeps its place when its id is still
        // present in the new group.
        int idx = next.indexOfId(currentItemId);
        if (idx >= 0) return idx;
        // Fall back to the nearest surviving item, searching forward first, then backward.
        int origin = current.indexOfId(currentItemId);
        // When the shown item is not in the current group either, the search starts from the
        // group's own start index.
        if (origin < 0) origin = current.currentIndex;
        // Example: current items a, b, c, d showing b (origin 1), and next holds a and d. c is not
        // found, d is found at index 1 of next and returned before the backward search would reach
        // a.
        for (int i = origin + 1; i < ((List) current.items).size(); i++) {
            idx = next.indexOfId(current.itemAt(i).itemId);
            if (idx >= 0) return idx;
        }
        for (int i = origin - 1; i >= 0; i--) {
            idx = next.indexOfId(current.itemAt(i).itemId);
            if (idx >= 0) return idx;
        }
        // No item of the current group survived, so the new group starts at 0.
        return 0;
    }
    /**
     * Compares id, caption and url position by position. The same items in another order count as
     * different, and other item fields are not compared.
     */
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
    /**
     * True when group id, queue revision, window count, start index and the items all match;
     * advancePlayback uses it to tell whether the group moved on while it was committing.
     */
    public static boolean sameState(ImageGroup left, ImageGroup right) {
        return ((String) left.groupId).equals((String) right.groupId)
                && left.queueRevision == right.queueRevision
                && left.windowCount == right.windowCount
                && left.currentIndex == right.currentIndex
                && itemsEqual(left, right);
    }
    /**
     * Re-derives the group through withRevision with its index and revision unchanged; callers
     * publish this value rather than the group the host holds.
     */
    public static ImageGroup mirrorSelection(ImageGroup group) {
        return group.withRevision(group.currentIndex, group.queueRevision);
    }
    /**
     * Rejects an invite that asks for system audio in an enabled latency mode without a
     * LiveTransportDescriptor. handleAction passes whether the invite is a trusted live session as
     * audioRequested, and request.secure is the flag that handleAction logs as
     * systemAudioRouteEnabled.
     */
    public static void requireLiveTransport(ReceiverEndpoint request, int latencyMode, boolean audioRequested, LiveTransportPlan descriptor) {
        if (audioRequested && latencyMode != 0
                && CastHelpers.isModeEnabled(latencyMode) && request.secure && descriptor == null) {
            throw new IllegalArgumentException("Own Live system audio requires LiveTransportDescriptor.");
        }
    }
    /**
     * True when either content profile element is present; SetLivePlaybackMode uses it to refuse
     * profiles, which only StartProjectionInvite accepts.
     */
    public static boolean hasContentProfile(String bodyXml) {
        return DlnaUtils.extractXmlElement(bodyXml, "ContentProfileVersion").length() > 0
                || DlnaUtils.extractXmlElement(bodyXml, "ContentProfile").length() > 0;
    }
    /**
     * Checks an invite that is not itself a trusted live session. Such an invite must not carry an
     * enabled content profile, must not ask for smooth or another mode that parses to 2, and must
     * have the plain endpoint shape tested below. Example: Mode smooth maps to 2 and is rejected.
     */
    public static void requireTrustedLiveInvite(String bodyXml, int latencyMode, ReceiverEndpoint request, boolean selfInvite) {
        if (selfInvite) return;
        // Mode takes precedence over PlaybackMode, as in resolveModeValue.
        String playbackMode = resolveModeValue(bodyXml);
        int mode = isSmoothProfile(playbackMode) ? 2 : CastHelpers.parseLatencyMode(playbackMode);
        // Every condition must hold, so a single flag such as local or requiresAuth being set
        // rejects the invite.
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
    /**
     * Reports a canvas command as applied, with the window id and the canvas state JSON escaped
     * for XML.
     */
    public static String buildAppliedResponse(String action, WindowState canvas, CanvasState s) {
        String body = "<Applied>1</Applied><WindowId>" + SoapUtils.escapeXml(canvas.windowId)
                + "</WindowId><CanvasState>" + SoapUtils.escapeXml(s.toJson()) + "</CanvasState>";
        return SoapUtils.buildResponse(action, "urn:schemas-pelvilia-com:service:CastExtension:2", body);
    }
    /**
     * Heuristic live test: manufacturer or location contains live, or the pairing code is exactly
     * camera, screen, window or live. Values are lower-cased first, so Live and LIVE match.
     * handleAction logs these three fields as mediaType, transport and sourceKind.
     */
    public static boolean isLiveRequest(ReceiverEndpoint request) {
        String manufacturer = lowerOrEmpty(request.manufacturer);
        String url = lowerOrEmpty(request.location);
        String desc = lowerOrEmpty(request.pairingCode);
        return manufacturer.contains("live") || url.contains("live")
                || "camera".equals(desc) || "screen".equals(desc)
                || "window".equals(desc) || "live".equals(desc);
    }
    /**
     * Null-safe; it trims and ignores case, so " Smooth " matches.
     */
    public static boolean isSmoothProfile(String value) {
        return value != null && "smooth".equalsIgnoreCase(value.trim());
    }
    /**
     * A live session must also pass request.isValid.
     */
    public static boolean isLiveSession(ReceiverEndpoint request) {
        return request.isValid() && isLiveRequest(request);
    }
    /**
     * Media source for the item at the group's start index, clamped to the list bounds: with 3
     * items an index of 5 gives item 2 and -1 gives item 0. An empty group returns null.
     */
    public static MediaSource2 currentSource(ImageGroup group) {
        List items = (List) group.items;
        if (items.isEmpty()) return null;
        int index = Math.max(0, Math.min(items.size() - 1, group.currentIndex));
        return ((ImageItem) items.get(index)).toDisplayItem();
    }
    /**
     * Buffer policy for a live mode. Any mode other than 2 gets BufferPolicy.DISABLED without
     * reading the body. Mode 2 starts from GAME_LIVE and may take its prefill and maximum from
     * MinBufferMs and MaxBufferMs.
     */
    public static BufferPolicy resolveBufferConfig(int mode, String bodyXml) {
        BufferPolicy defaults = mode == 2
                ? BufferPolicy.GAME_LIVE
                : BufferPolicy.DISABLED;
        if (mode != 2) return defaults;
        int prefill = defaults.prefillMs;
        // Missing or malformed values keep the GAME_LIVE defaults.
        try { prefill = Integer.parseInt(DlnaUtils.extractXmlElement(bodyXml, "MinBufferMs")); } catch (Exception ignored) { }
        int max = defaults.maxBufferMs;
        try { max = Integer.parseInt(DlnaUtils.extractXmlElement(bodyXml, "MaxBufferMs")); } catch (Exception ignored) { }
        // Both overrides must be in range and in order, and one bad value drops both. Example:
        // MinBufferMs 100 with MaxBufferMs 600 passes; MinBufferMs 40 or MaxBufferMs 120 falls
        // back to GAME_LIVE, and 400 with 300 fails the ordering.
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
        // Example: Min 100 and Max 600 give profile 2, target 100, maximum 600, the GAME_LIVE low
        // watermark and target carried over, 100 again, then 800 and true.
        return new BufferPolicy(profile, 2, target, maximum,
                low, resume, target, 800, true);
    }
    /**
     * Mode wins over PlaybackMode; the result is empty when neither is sent.
     */
    public static String resolveModeValue(String bodyXml) {
        String value = DlnaUtils.extractXmlElement(bodyXml, "Mode");
        return value.length() == 0 ? DlnaUtils.extractXmlElement(bodyXml, "PlaybackMode") : value;
    }
    /**
     * Runs an action through handleAction and logs a warning when the response contains a SOAP
     * fault; the response itself is dropped.
     */
    public static void reportActionFault(CastExtensionService service, String actionName, String body) {
        String response = service.handleAction(actionName, body);
        if (response.contains("<s:Fault>")) {
            service.logger.warn("dlna-cast-extension", "local-image-canvas-command-failed", "action=" + actionName);
        }
    }
    /**
     * Locale.ROOT keeps lower-casing independent of the device locale, so comparisons against
     * fixed ASCII words behave the same on every device.
     */
    public static String lowerOrEmpty(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT); }
    /**
     * True only for a retryable record whose key, detail and message equal the attempt's identity,
     * payload fingerprint and media kind. getProjectionPayload re-checks it after each step so
     * that it stops once the record no longer describes this attempt.
     */
    public static boolean matchesCommand(OperationResult candidate, MediaItemCard attempt) {
        return candidate != null
                && candidate.retryable
                && attempt.identity.equals(candidate.key)
                && attempt.payloadFingerprint.equals(candidate.detail)
                && attempt.mediaKind.equals(candidate.message);
    }
    /**
     * Optimistic check on the canvas. Without ExpectedCanvasRevision any revision is accepted,
     * text that is not a long is an argument error, and a negative value never matches. Example: 7
     * matches only when the canvas snapshot's revision is 7; callers answer a mismatch with fault
     * 402.
     */
    public static boolean matchesRevision(String bodyXml, cast.extension.ImageGroup projection) {
        String expected = DlnaUtils.extractXmlElement(bodyXml, "ExpectedCanvasRevision");
        if (expected == null || expected.trim().length() == 0) return true;
        long expectedRevision;
        try { expectedRevision = Long.parseLong(expected.trim()); }
        catch (NumberFormatException e) { throw new IllegalArgumentException("invalid expected canvas revision: " + expected); }
        return expectedRevision >= 0L && expectedRevision == projection.toSnapshot().revision;
    }
    /**
     * Builds the Accepted/Idempotent reply for a store holder. A size of 3, which callers pair
     * with payloadConflict, gives Accepted 0, and a size of 2 gives Idempotent 1. An empty
     * detailCode falls back to the record's own reasonCode.
     */
    public static String buildAcceptedResponse(String action, PlaybackControlHolder holder, String detailCode) {
        OperationResult result = (OperationResult) holder.buffer;
        String code = detailCode.length() == 0
                ? result.reasonCode
                : detailCode;
        String accepted = holder.size != 3 ? "1" : "0";
        String idempotent = holder.size == 2 ? "1" : "0";
        return SoapUtils.buildResponse(action, "urn:schemas-pelvilia-com:service:CastExtension:2",
                "<Accepted>" + accepted + "</Accepted>"
                        + "<Idempotent>" + idempotent + "</Idempotent>"
                        + DlnaUtils.buildResponseXml(result, code));
    }
    /**
     * Reads AnchorPolicy, not a time: targetStart gives 1, readingContinuity gives 2, and anything
     * else, including an absent element, is rejected. The page-turn callers pass the result on as
     * transitionDuration.
     */
    public static int readTransitionDuration(String bodyXml) {
        String value = DlnaUtils.extractXmlElement(bodyXml, "AnchorPolicy");
        if ("targetStart".equals(value)) return 1;
        if ("readingContinuity".equals(value)) return 2;
        throw new IllegalArgumentException(CastReceiverSupport.join("unsupported image page anchor policy: ", value));
    }
    /**
     * Blank or null yields def. Otherwise only 1, true or yes count as true (the words ignoring
     * case), so other text such as no or 2 is false rather than the default.
     */
    public static boolean parseBoolean(String value, boolean def) {
        if (value == null || value.trim().length() == 0) return def;
        String v = value.trim();
        return "1".equals(v) || "true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v);
    }
    /**
     * Copies the invite's XML elements into a ReceiverEndpoint. The element name in each
     * extraction is what the request carries; text fields are passed on as extracted, and numeric
     * fields fall back to defaults when missing or malformed.
     */
    public static ReceiverEndpoint parseRequest(String xmlInner) {
        String requestedPlayerRoute = DlnaUtils.extractXmlElement(xmlInner, "RequiredPlayerRoute");
        // RequiredPlayerRoute wins; RouteHint is only used when it is absent.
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
        String routeStrategy = DlnaUtils.extractXmlElement(xmlInner, "LiveTransportStrategy");
        // LiveTransportStrategy wins over TransportStrategy.
        if (routeStrategy.length() == 0) {
            routeStrategy = DlnaUtils.extractXmlElement(xmlInner, "TransportStrategy");
        }
        // 1 = default, 2 = TCP, 3 = UDP, 4 = UDP with TCP fallback
        int transportStrategy = 1;
        if (routeStrategy != null) {
            // Normalizes before matching, so Force-TCP, force_tcp and tcp all give 2, and
            // auto-udp-then-tcp gives 4; unknown text keeps 1.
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
        // SystemAudioRouteEnabled defaults to SystemAudioEnabled when absent, so a body with only
        // SystemAudioEnabled 1 sets both flags.
        boolean systemAudioRouteEnabled = parseBoolean(DlnaUtils.extractXmlElement(xmlInner, "SystemAudioRouteEnabled"),
                parseBoolean(DlnaUtils.extractXmlElement(xmlInner, "SystemAudioEnabled"), false));
        boolean systemAudioMixClaim = parseBoolean(DlnaUtils.extractXmlElement(xmlInner, "SystemAudioEnabled"), false);
        String version = DlnaUtils.extractXmlElement(xmlInner, "RuntimeSystemAudioControlVersion");
        int runtimeControlVersion = 0;
        // The numeric elements below default to 0 when missing or malformed, except TimeoutMs,
        // which defaults to 8000.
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
    /**
     * Parses the optional LiveTransportDescriptor JSON and checks it against the invite. Versions
     * 2 and 3 read nested video, audio and reliableChannels objects, version 3 with strict
     * transport and codec rules; any other version reads the flat videoUrl/audioUrl form. Returns
     * null when the element is absent.
     */
    public static LiveTransportPlan parseLiveDescriptor(
            String rawXml,
            ReceiverEndpoint expectedIdentity,
            int negotiatedContentType
    ) {
        String raw = DlnaUtils.extractXmlElement(rawXml, "LiveTransportDescriptor");
        if (raw.length() == 0) return null;
        JsonParser parser = new JsonParser(raw);
        LinkedHashMap<String, Object> object = parser.readObject();
        // Only whitespace may follow the object; any trailing text is rejected.
        parser.skipWhitespace();
        if (parser.position != raw.length()) {
            throw new IllegalArgumentException("unexpected JSON suffix");
        }
        // targetLatencyMs is refused explicitly rather than ignored.
        if (object.containsKey("targetLatencyMs")) {
            throw new IllegalArgumentException("targetLatencyMs is not a live descriptor field");
        }
        int version = LiveTransportPlan.readInt("version", object);
        LiveTransportPlan plan;
        // Version 2 takes requestedMode, effectiveMode and the audio fields as sent; only the
        // reliable channels are validated.
        if (version == 2) {
            Map<String, Object> video = LiveTransportPlan.readObject(object, "video");
            Map<String, Object> audio = LiveTransportPlan.readOptionalObject(object, "audio");
            Map<String, Object> reliable = LiveTransportPlan.readObject(object, "reliableChannels");
            // All three reliable channels must name exactly these transports.
            if (!"rtspTcp".equals(LiveTransportPlan.readString("negotiation", reliable))
                    || !"castSessionTcp".equals(LiveTransportPlan.readString("sessionControl", reliable))
                    || !"webSocket".equals(LiveTransportPlan.readString("pointer", reliable))) {
                throw new IllegalArgumentException("invalid game reliable channels");
            }
            plan = new LiveTransportPlan(
                    version,
                    raw,
                    CastHelpers.parseLiveTopology(LiveTransportPlan.readString("topology", object)),
                    LiveTransportPlan.readString("sessionId", object),
                    LiveTransportPlan.readLong("generation", object),
                    LiveTransportPlan.readLong("mediaEpochWallMs", object),
                    LiveTransportPlan.readString("url", video),
                    audio == null ? null : LiveTransportPlan.readString("url", audio),
                    CastHelpers.parseContentType(LiveTransportPlan.readString("contentProfile", object)),
                    LiveTransportPlan.readInt("latencyBudgetMs", object),
                    LiveTransportPlan.readInt("initialBufferMs", object),
                    LiveTransportPlan.readString("requestedMode", object),
                    LiveTransportPlan.readString("effectiveMode", object),
                    LiveTransportPlan.readString("sourceKind", object),
                    LiveTransportPlan.readString("captureBackend", object),
                    LiveTransportPlan.readString("requiredPlayerRoute", object),
                    LiveTransportPlan.readBoolean("transportSticky", object),
                    LiveTransportPlan.readString("transport", video),
                    audio == null ? null : LiveTransportPlan.readString("transport", audio),
                    audio == null ? null : LiveTransportPlan.readString("codec", audio));
        } else if (version == 3) {
            Map<String, Object> video = LiveTransportPlan.readObject(object, "video");
            Map<String, Object> audio = LiveTransportPlan.readOptionalObject(object, "audio");
            Map<String, Object> reliable = LiveTransportPlan.readObject(object, "reliableChannels");
            if (!"rtspTcp".equals(LiveTransportPlan.readString("negotiation", reliable))
                    || !"castSessionTcp".equals(LiveTransportPlan.readString("sessionControl", reliable))
                    || !"webSocket".equals(LiveTransportPlan.readString("pointer", reliable))) {
                throw new IllegalArgumentException("invalid regular reliable channels");
            }
            // In version 3 the content profile must not change between request and effect.
            String requestedProfile = LiveTransportPlan.readString("requestedContentProfile", object);
            String effectiveProfile = LiveTransportPlan.readString("effectiveContentProfile", object);
            if (!requestedProfile.equals(effectiveProfile)) {
                throw new IllegalArgumentException("regular live content profile must be sticky");
            }
            String effectiveMediaTransport = LiveTransportPlan.readString("effectiveMediaTransport", object);
            String transportPolicy = LiveTransportPlan.readString("requestedTransportPolicy", object);
            String fallbackPolicy = LiveTransportPlan.readString("fallbackPolicy", object);
            Map<String, Object> fallback = LiveTransportPlan.readOptionalObject(object, "fallback");
            // Allowed combinations: udpPreferred with fallback udpToTcpOnce, or forceUdp/forceTcp
            // with fallback disabled. Any other policy fails.
            boolean transportAllowed = "udpPreferred".equals(transportPolicy)
                    ? "udpToTcpOnce".equals(fallbackPolicy)
                    : (("forceUdp".equals(transportPolicy) || "forceTcp".equals(transportPolicy))
                            && "disabled".equals(fallbackPolicy));
            // forceUdp must end on rtpUdpUnicast and forceTcp on rtpTcpInterleaved; udpPreferred
            // may end on either.
            boolean effectiveAllowed = "forceUdp".equals(transportPolicy)
                    ? "rtpUdpUnicast".equals(effectiveMediaTransport)
                    : (!"forceTcp".equals(transportPolicy)
                            || "rtpTcpInterleaved".equals(effectiveMediaTransport));
            if (!transportAllowed || !effectiveAllowed) {
                throw new IllegalArgumentException("invalid regular transport policy");
            }
            // A fallback record is only valid for udpPreferred ending on rtpTcpInterleaved, and it
            // must name the directly preceding generation: generation 5 requires fromGeneration 4,
            // and fromGeneration 0 is rejected. Its reasonCode must not be blank.
            if (fallback != null) {
                long generation = LiveTransportPlan.readLong("generation", object);
                long fallbackGeneration = LiveTransportPlan.readLong("fromGeneration", fallback);
                if (!"udpPreferred".equals(transportPolicy)
                        || !"rtpTcpInterleaved".equals(effectiveMediaTransport)
                        || fallbackGeneration <= 0L
                        || fallbackGeneration + 1L != generation
                        || LiveTransportPlan.readString("reasonCode", fallback).trim().isEmpty()) {
                    throw new IllegalArgumentException("invalid regular generation fallback");
                }
            }
            // Video must use the effective transport and the h264 codec.
            if (!effectiveMediaTransport.equals(LiveTransportPlan.readString("transport", video))
                    || !"h264".equals(LiveTransportPlan.readString("codec", video))) {
                throw new IllegalArgumentException("invalid regular video role");
            }
            LiveTransportPlan.validatePayloadType("video", video);
            if (audio != null) {
                String audioCodec = LiveTransportPlan.readString("codec", audio);
                int duration = LiveTransportPlan.readInt("packetDurationSamples", audio);
                // Accepted audio codecs: aacLc at 1024 samples per packet with PLC and FEC off, or
                // opus at 960 samples with the lowDelay application and PLC on.
                boolean aac = "aacLc".equals(audioCodec) && duration == 1024
                        && !LiveTransportPlan.readBoolean("plcEnabled", audio)
                        && !LiveTransportPlan.readBoolean("inBandFecEnabled", audio);
                boolean opus = "opus".equals(audioCodec) && duration == 960
                        && "lowDelay".equals(LiveTransportPlan.readString("opusApplication", audio))
                        && LiveTransportPlan.readBoolean("plcEnabled", audio);
                // Rules for both codecs: the same transport as video, a URL of its own, 48 kHz
                // stereo, a positive bitrate and DTX off.
                if (!effectiveMediaTransport.equals(LiveTransportPlan.readString("transport", audio))
                        || LiveTransportPlan.readString("url", video)
                        .equals(LiveTransportPlan.readString("url", audio))
                        || LiveTransportPlan.readInt("sampleRateHz", audio) != 48_000
                        || LiveTransportPlan.readInt("channels", audio) != 2
                        || LiveTransportPlan.readInt("bitrateKbps", audio) <= 0
                        || LiveTransportPlan.readBoolean("dtxEnabled", audio)
                        || (!aac && !opus)) {
                    throw new IllegalArgumentException("invalid regular audio role");
                }
                LiveTransportPlan.validatePayloadType("audio", audio);
                // Payload types are compared after each one has been validated on its own.
                if (LiveTransportPlan.readInt("payloadType", video)
                        == LiveTransportPlan.readInt("payloadType", audio)) {
                    throw new IllegalArgumentException("regular A/V payload types must be distinct");
                }
            }
            // Regular sessions must send frameGateMode disabled.
            if (!"disabled".equals(LiveTransportPlan.readString("frameGateMode", object))) {
                throw new IllegalArgumentException("regular live frame gate must be disabled");
            }
            // For version 3 both mode strings are fixed to regular instead of being read.
            plan = new LiveTransportPlan(
                    version,
                    raw,
                    CastHelpers.parseLiveTopology(LiveTransportPlan.readString("topology", object)),
                    LiveTransportPlan.readString("sessionId", object),
                    LiveTransportPlan.readLong("generation", object),
                    LiveTransportPlan.readLong("mediaEpochWallMs", object),
                    LiveTransportPlan.readString("url", video),
                    audio == null ? null : LiveTransportPlan.readString("url", audio),
                    CastHelpers.parseContentType(effectiveProfile),
                    LiveTransportPlan.readInt("latencyBudgetMs", object),
                    LiveTransportPlan.readInt("initialBufferMs", object),
                    "regular",
                    "regular",
                    LiveTransportPlan.readString("sourceKind", object),
                    LiveTransportPlan.readString("captureBackend", object),
                    LiveTransportPlan.readString("requiredPlayerRoute", object),
                    LiveTransportPlan.readBoolean("transportSticky", object),
                    LiveTransportPlan.readString("transport", video),
                    audio == null ? null : LiveTransportPlan.readString("transport", audio),
                    audio == null ? null : LiveTransportPlan.readString("codec", audio));
        } else {
            // Other versions use the flat layout with videoUrl and an optional audioUrl.
            int topology = CastHelpers.parseLiveTopology(LiveTransportPlan.readString("topology", object));
            String sessionId = LiveTransportPlan.readString("sessionId", object);
            long generation = LiveTransportPlan.readLong("generation", object);
            long mediaEpochWallMs = LiveTransportPlan.readLong("mediaEpochWallMs", object);
            String videoUrl = LiveTransportPlan.readString("videoUrl", object);
            Object audioValue = object.get("audioUrl");
            String audioUrl;
            // A missing audioUrl means video only; a present value that is not a string is
            // rejected.
            if (audioValue == null) {
                audioUrl = null;
            } else {
                if (!(audioValue instanceof String)) {
                    throw new IllegalArgumentException("audioUrl must be a string");
                }
                audioUrl = (String) audioValue;
            }
            plan = new LiveTransportPlan(
                    version,
                    topology,
                    sessionId,
                    generation,
                    mediaEpochWallMs,
                    videoUrl,
                    audioUrl,
                    CastHelpers.parseContentType(LiveTransportPlan.readString("contentProfile", object)),
                    LiveTransportPlan.readInt("latencyBudgetMs", object),
                    LiveTransportPlan.readInt("initialBufferMs", object));
        }
        // The plan must belong to this invite: its sessionId must equal expectedIdentity.appId and
        // its generation expectedIdentity.connectTimeoutMillis.
        if (!plan.sessionId.equals(expectedIdentity.appId)
                || plan.generation != expectedIdentity.connectTimeoutMillis) {
            throw new IllegalArgumentException(
                    "LiveTransportDescriptor identity does not match projection invite."
            );
        }
        // The plan's content profile must equal the negotiated one, and a negotiated value of 0 or
        // one that is not enabled rejects every descriptor.
        if (negotiatedContentType == 0
                || !CastHelpers.isModeEnabled(negotiatedContentType)
                || plan.contentProfile != negotiatedContentType) {
            throw new IllegalArgumentException(
                    "LiveTransportDescriptor profile does not match projection invite."
            );
        }
        return plan;
    }

    /**
     * Builds the GetCastSessionStatus reply from a lookup result; a null lookup reports
     * LookupResult.NOT_FOUND. Each appendEscaped call is given a field value together with the
     * markup that follows it.
     */
    public static String buildStatusXml(String action, LookupResult info) {
        if (info == null) info = LookupResult.NOT_FOUND;
        StringBuilder status = new StringBuilder();
        status.append("<Status>");
        // Field to element: name is Status, adjustVolume StartupConfirmed, hash TerminalReason,
        // mime ErrorCode, totalBytes ReceiverGeneration, title ReceiverEpochId, receivedBytes
        // MediaRevision, retries LastEventSeq and intervalMs LastStateChangedElapsedMs.
        CastHelpers.appendEscaped(info.name, "</Status><StartupConfirmed>", status);
        status.append(info.adjustVolume);
        status.append("</StartupConfirmed><TerminalReason>");
        CastHelpers.appendEscaped(info.hash, "</TerminalReason><ErrorCode>", status);
        CastHelpers.appendEscaped(info.mime, "</ErrorCode><ReceiverGeneration>", status);
        status.append(info.totalBytes);
        status.append("</ReceiverGeneration><ReceiverEpochId>");
        CastHelpers.appendEscaped(info.title, "</ReceiverEpochId><MediaRevision>", status);
        status.append(info.receivedBytes);
        status.append("</MediaRevision><LastEventSeq>");
        status.append(info.retries);
        status.append("</LastEventSeq><LastStateChangedElapsedMs>");
        return SoapUtils.buildResponse(action, SERVICE_TYPE,
                StringBuilders.finish(status, info.intervalMs, "</LastStateChangedElapsedMs>"));
    }

    /**
     * Blank or null text means no value, and anything Float.parseFloat rejects is an argument
     * error. NaN and Infinity do parse, so callers check for them.
     */
    public static Float parseFloatOrNull(String s) {
        if (s == null || s.trim().length() == 0) return null;
        try {
            return Float.parseFloat(s.trim());
        } catch (Exception ex) {
            throw new IllegalArgumentException("invalid float value: " + s);
        }
    }

    /**
     * Null is parsed as empty and fails; zero and negatives fail the same way, so 0, -3 and abc
     * all give the same field message.
     */
    public static long parsePositiveLong(String value, String fieldName) {
        try {
            long parsed = Long.parseLong(value == null ? "" : value.trim());
            if (parsed <= 0L) throw new NumberFormatException("not positive");
            return parsed;
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(fieldName.concat(" must be a positive integer."));
        }
    }

    /** The page turn's target fit mode: NextImagePage/PreviousImagePage require TargetFitMode. */
    public static int readTransitionKind(String xml) {
        return parseTargetFitMode(xml);
    }

    /**
     * The fit mode must be present, must print back identically through scaleModeName (a
     * case-sensitive comparison), and must not be mode 5. Text that parseScaleMode accepts but
     * that does not round-trip exactly is rejected.
     */
    public static int parseTargetFitMode(String xml) {
        String raw = DlnaUtils.extractXmlElement(xml, "TargetFitMode");
        int mode = CastHelpers.parseScaleMode(raw);
        if (raw.length() == 0
                || !CastHelpers.scaleModeName(mode).equals(raw)
                || mode == 5) {
            throw new IllegalArgumentException(
                    "unsupported target image fit mode: " + raw);
        }
        return mode;
    }

    /**
     * Optional value in 0..1 inclusive: absent gives null, 0 and 1 pass, and 1.5, -0.1, NaN and
     * Infinity fail.
     */
    public static Float parseUnitFloat(String xml, String tag) {
        Float value = parseFloatOrNull(DlnaUtils.extractXmlElement(xml, tag));
        if (value != null
                && (Float.isNaN(value) || Float.isInfinite(value)
                        || value.floatValue() < 0f || value.floatValue() > 1f)) {
            throw new IllegalArgumentException(tag.concat(" must be in 0..1."));
        }
        return value;
    }

    /**
     * Builds the invite and preemption reply from a request record: requestId is RequestId, the
     * state name Status, sender Reason, sessionId Message, consentGiven CanPreempt, reason
     * ConflictId, hint ActiveMediaKind, extra ActiveSenderName and expiresAtMillis ExpiresAtMs.
     */
    public static String buildConflictXml(String action, RequestRecord req) {
        StringBuilder conflict = new StringBuilder();
        conflict.append("<RequestId>");
        CastHelpers.appendEscaped(req.requestId, "</RequestId><Status>", conflict);
        conflict.append(req.state.name());
        conflict.append("</Status><Reason>");
        CastHelpers.appendEscaped(req.sender, "</Reason><Message>", conflict);
        CastHelpers.appendEscaped(req.sessionId, "</Message><CanPreempt>", conflict);
        conflict.append(req.consentGiven ? "1" : "0");
        conflict.append("</CanPreempt><ConflictId>");
        CastHelpers.appendEscaped(req.reason, "</ConflictId><ConflictRevision>", conflict);
        conflict.append(req.conflictRevision);
        conflict.append("</ConflictRevision><ActiveMediaKind>");
        CastHelpers.appendEscaped(req.hint, "</ActiveMediaKind><ActiveSenderName>", conflict);
        CastHelpers.appendEscaped(req.extra, "</ActiveSenderName><ExpiresAtMs>", conflict);
        return SoapUtils.buildResponse(action, SERVICE_TYPE,
                StringBuilders.finish(conflict, req.expiresAtMillis, "</ExpiresAtMs>"));
    }

    /**
     * Id of the item the receiver shows. It is the image of the canvas's focused window when there
     * is a canvas and that window has an image id, otherwise the group's item at its start index.
     */
    public static String currentItemId(
            ImageGroup state,
            cast.extension.ImageGroup session
    ) {
        if (session != null) {
            CanvasState snapshot = session.toSnapshot();
            WindowState w = snapshot.findWindow(snapshot.focusedWindowId);
            if (w != null && w.imageId.length() > 0) return w.imageId;
        }
        return state.itemAt(state.currentIndex).itemId;
    }

    /**
     * Pushes a published group and canvas to the renderer, provided they are still current. The
     * canvas flag, which callers set when the page or layout changed, chooses between a
     * canvas-only update and a reload of the items; complete also reports completion to the event
     * sink.
     */
    public final void commitSession(
            ImageGroup state,
            CanvasState snapshot,
            MediaSource2 canvasSnapshot,
            boolean canvas,
            boolean complete
    ) {
        ImageSessionCheck scheduled;
        synchronized (lock) {
            // Drop the commit if the active group or session changed in the meantime.
            ImageGroup current = canvasHost.activeImageGroup();
            // Compares by identity: the sender handle in options and the canvas source must be the
            // ones the caller captured, so a group that was replaced or moved on since is not
            // pushed.
            if (current == null || current.options != state.options || this.canvas != canvasSnapshot) {
                return;
            }
            // The check is built while the lock is still held, so it describes the state just
            // verified.
            scheduled = createSession(snapshot);
        }

        // Same page and items: only the canvas state is published.
        if (!canvas) {
            onCanvasChanged(snapshot, canvasSnapshot);
        } else {
            if (complete && canvasSnapshot != null) {
                // Completion is reported only when a source is known.
                eventSink.onComplete(canvasSnapshot, (SenderHandle) state.options);
            }
            // A single-window group is loaded as a queue of all its items at the start index;
            // multi-window groups go through prepareImageGroup.
            if (state.windowCount == 1 && renderer != null) {
                ArrayList displays = new ArrayList<>();
                for (ImageItem item : (List<ImageItem>) state.items) displays.add(item.toDisplayItem());
                canvasState.loadImageQueue(displays, state.currentIndex,
                        snapshot, (SenderHandle) state.options);
                // The canvas event is sent immediately (force true) after the load.
                scheduleSend(scheduled, true);
            } else {
                onCanvasChanged(snapshot, canvasSnapshot);
                prepareImageGroup(state, snapshot);
                // The canvas update is published both before and after the group is prepared;
                // prepareImageGroup resets player state in between.
                onCanvasChanged(snapshot, canvasSnapshot);
                scheduleSend(scheduled, true);
            }
        }
    }

    /**
     * Same URN as SERVICE_TYPE, used by the media operation replies.
     */
    private static final String UPNP_SERVICE_TYPE =
            "urn:schemas-pelvilia-com:service:CastExtension:2";

    /**
     * Handles ApplyMediaOperationV2. It validates the request and hashes its canonical form, so a
     * repeat of the same payload is idempotent and a different payload under the same key
     * conflicts. It then creates a store record and either defers to getProjectionPayload for
     * single media or starts an image group itself. Store holders are read by size: 3 answers
     * payloadConflict, 4 an immediate transition error, and hasSingleEntry marks the call that
     * must do the work.
     */
    public final String successfulSubmitSoapAction(String requestId, String requestXml) {
        // The store is read once at entry for the record operations below.
        SessionStore store = 
                activeProjection;
        int contractMajor;
        {
            String contractMajorText =
                    DlnaUtils.extractXmlElement(requestXml, "ContractMajor");
            // A missing or non-numeric ContractMajor becomes 0 and is rejected; only contract
            // major 2 is served.
            try { contractMajor = Integer.parseInt((contractMajorText == null ? "" : contractMajorText).trim()); } catch (NumberFormatException e) { contractMajor = 0; }
        }
        if (contractMajor != 2) {
            throw new IllegalArgumentException("ContractMajor must be 2.");
        }
        OperationKey key = DlnaUtils.parseSessionKey(requestXml);
        String mediaKind = DlnaUtils.parseMediaKind(
                DlnaUtils.extractXmlElement(requestXml, "MediaKind"));
        // URI and ManifestURL are capped at 4096 and Metadata at 65,536 by requireMaxLength.
        String uri = DlnaUtils.requireMaxLength(4096,
                DlnaUtils.extractXmlElement(requestXml, "URI"), "URI");
        String metadata = DlnaUtils.requireMaxLength(65_536,
                DlnaUtils.extractXmlElement(requestXml, "Metadata"), "Metadata");
        String manifest = DlnaUtils.extractXmlElement(requestXml, "Manifest");
        manifest = manifest == null ? "" : manifest;
        // The limit counts UTF-8 bytes, not characters: 600,000 three-byte characters make
        // 1,800,000 bytes and are rejected.
        if (manifest.getBytes(Charset.forName("UTF-8")).length > 1_048_576) {
            throw new IllegalArgumentException("Manifest exceeds the size limit.");
        }
        String manifestUrl = DlnaUtils.requireMaxLength(4096,
                DlnaUtils.extractXmlElement(requestXml, "ManifestURL"), "ManifestURL");
        int windowCount;
        {
            String windowCountText =
                    DlnaUtils.extractXmlElement(requestXml, "WindowCount");
            // A missing or malformed WindowCount becomes 0; for image groups the manifest parser
            // and the thread computation decide the final count.
            try { windowCount = Integer.parseInt((windowCountText == null ? "" : windowCountText).trim()); } catch (NumberFormatException e) { windowCount = 0; }
        }
        String autoplayText = DlnaUtils.extractXmlElement(requestXml, "Autoplay");
        // Autoplay is true unless the text is exactly 0 or false (false ignoring case); blank text
        // and unknown values such as no give true.
        boolean autoplay = autoplayText == null || autoplayText.trim().length() == 0
                || "1".equals(autoplayText.trim()) || "true".equalsIgnoreCase(autoplayText.trim())
                || !("0".equals(autoplayText.trim()) || "false".equalsIgnoreCase(autoplayText.trim()));

        // Canonical form of the request; its hash tells repeated submissions from conflicting ones.
        String canonical =
                "2\n" + DlnaUtils.lengthPrefixed(mediaKind) + '\n'
                        + DlnaUtils.lengthPrefixed(uri) + '\n'
                        + DlnaUtils.lengthPrefixed(metadata) + '\n'
                        + DlnaUtils.lengthPrefixed(manifest) + '\n'
                        + DlnaUtils.lengthPrefixed(manifestUrl) + '\n'
                        + windowCount + '\n' + (autoplay ? '1' : '0');
        // The digest covers the length-prefixed fields above, so moving text between neighbouring
        // fields changes it.
        String digest;
        {
            try {
                byte[] from =
                        MessageDigest.getInstance("SHA-256")
                                .digest(canonical.getBytes(Charset.forName("UTF-8")));
                // Lower-case hex, two digits per byte: 32 bytes give 64 characters, and a byte of
                // -1 masks to 0xff and prints as ff.
                StringBuilder hex = new StringBuilder(from.length * 2);
                for (byte b : from) {
                    hex.append(String.format("%02x", b & 0xff));
                }
                digest = hex.toString();
            } catch (Exception e) {
                // A runtime without SHA-256 ends in a 501 fault through handleAction, since
                // IllegalStateException is not an argument error.
                throw new IllegalStateException("SHA-256 is unavailable.", e);
            }
        }
            // Only image groups take a store sequence for this key and digest; a negative value
            // means the store refuses, answered with an immediate transition error. Other kinds
            // use 0.
            long scheduledAt = "imageGroup".equals(mediaKind)
                    ? store.nextSequence(key, digest) : 0L;
            if (scheduledAt < 0L) {
                return DlnaUtils.immediateTransitionError();
            }

            MediaSource2 source;
            com.pelvilia.receiver.airplay.ImageGroup group = null;
            if ("imageGroup".equals(mediaKind)) {
                try {
                    // An inline manifest is parsed as it is; the URL is only fetched, with the 10
                    // s deadline, when no inline manifest was sent.
                    group = com.pelvilia.receiver.airplay.ImageGroup.parseManifest(windowCount,
                            manifest.length() == 0 && manifestUrl.length() > 0
                                    ? fetchWithDeadline(manifestUrl) : manifest);
                    // The window count is reduced to what computeThreadCount allows for the
                    // available heap.
                    int playerThreads = LegacyPlayerUtils
                            .computeThreadCount(group.windowCount, LegacyPlayerUtils
                                    .availableHeapBytes());
                    if (playerThreads != group.windowCount) {
                        group = group.withWindowCount(playerThreads);
                    }
                    // The record's source is the item at the group's start index.
                    source = currentSource(group);
                } catch (Exception e) {
                    // Any parse or fetch failure is classified for the log, and the operation is
                    // still recorded with a placeholder image source, then marked failed; the
                    // reply reports that record.
                    ConnectionException connectionError = ConnectionException.fromException(
                            "parse", e);
                    logger.warn(TAG, "manifest-failed",
                            "operationId=" + key.operationId
                            + " stage=" + connectionError.category
                            + " reason=" + connectionError.reason
                            + " httpStatus=" + connectionError.code);
                    MediaSourceBuilder builder = new MediaSourceBuilder();
                    // Without a manifest URL the placeholder URI carries the operation id.
                    builder.uri = manifestUrl.length() > 0
                            ? manifestUrl : "cast-extension://image-group/" + key.operationId;
                    builder.type = MediaType.IMAGE;
                    source = builder.build();
                    // assetPullFailed when a URL was given, decodeFailed for an inline manifest.
                    String tag = manifestUrl.length() > 0 ? "assetPullFailed" : "decodeFailed";
                    PlaybackControlHolder handled =
                            activeProjection.createRecordTimed(key, digest, mediaKind, source, scheduledAt);
                    // Only the holder that created the record passes code 8 and the failure tag to
                    // the store and records the step; a repeat of the same payload just reports
                    // the stored record.
                    if (handled.hasSingleEntry()) {
                        SenderHandle owner = activeProjection.findSession(key,
                                ((OperationResult) handled.buffer).timestamp);
                        activeProjection.isAllowed(key, ((OperationResult) handled.buffer).timestamp, 8, tag);
                        PlaybackControlHolder failed = new PlaybackControlHolder(1,
                                activeProjection.findByKey(key, ((OperationResult) handled.buffer).timestamp));
                        eventSink.recordStep(owner, requestId, tag, source);
                        handled = failed;
                    }
                    if (handled.size == 4) {
                        return DlnaUtils.immediateTransitionError();
                    }
                    return buildAcceptedResponse(requestId, handled,
                            handled.size == 3 ? "payloadConflict" : "");
                }
            } else {
                // Every kind other than imageGroup needs a URI.
                if (uri.length() == 0) {
                    throw new IllegalArgumentException("URI is required.");
                }
                // The source is resolved from the DIDL metadata for this URI.
                source = CastSessionOwner.fromDidl(metadata).resolveMedia(uri);
                // Media type expected for the kind: webPage, image or imageGroup, hls, rtsp and
                // audio map to their own types, and any other kind maps to VIDEO.
                MediaType expected = "webPage".equals(mediaKind)
                        ? MediaType.WEB_PAGE
                        : ("image".equals(mediaKind) || "imageGroup".equals(mediaKind))
                                ? MediaType.IMAGE
                                : "hls".equals(mediaKind)
                                ? MediaType.HLS
                                : "rtsp".equals(mediaKind)
                                ? MediaType.RTSP
                                : "audio".equals(mediaKind) ? MediaType.AUDIO : MediaType.VIDEO;
                // When the metadata implies another type, the source is rebuilt with the expected
                // type and every other field copied.
                if (source.type != expected) {
                    MediaSourceBuilder builder = new MediaSourceBuilder();
                    builder.uri = source.uri;
                    builder.type = expected;
                    builder.mimeType = source.mimeType;
                    builder.title = source.title;
                    builder.width = source.width;
                    builder.height = source.height;
                    builder.durationMs = source.durationMs;
                    builder.endMs = source.endMs;
                    builder.timeoutMs = source.timeoutMs;
                    builder.userAgent = source.userAgent;
                    builder.referer = source.referer;
                    builder.cacheEnabled = source.cacheEnabled;
                    builder.tag = source.tag;
                    builder.options = source.options;
                    source = builder.build();
                }
            }

            if ("webPage".equals(mediaKind)) {
                // A non-empty reason means the page is not admitted; the rejection is recorded
                // under the key and digest and answered from that record.
                String webRejectTag = admissionControl.admissionReason(uri);
                if (!webRejectTag.isEmpty()) {
                    PlaybackControlHolder deny =
                            store.createRecordWithTag(key, digest, mediaKind, webRejectTag);
                    if (deny.size == 4) {
                        return DlnaUtils.immediateTransitionError();
                    }
                    // onRejected runs only for the call that created the record, not for repeats.
                    if (deny.hasSingleEntry()) {
                        admissionControl.onRejected(webRejectTag);
                    }
                    return buildAcceptedResponse(requestId, deny,
                            deny.size == 3 ? "payloadConflict" : "");
                }
            }

            // Single media: the record is created through getCurrentMediaUrl, and only the
            // creating call drives getProjectionPayload; repeats just report the stored state.
            if (group == null) {
                MediaItemCard item = new MediaItemCard("CAST_EXTENSION",
                        requestId, key, digest, mediaKind, source, autoplay);
                PlaybackControlHolder handled = getCurrentMediaUrl(item);
                if (handled.size == 3) {
                    return buildAcceptedResponse(requestId, handled, "payloadConflict");
                }
                if (handled.size == 4) {
                    return DlnaUtils.immediateTransitionError();
                }
                OperationResult record = (OperationResult) handled.buffer;
                if (handled.hasSingleEntry()) {
                    getProjectionPayload(item, record.timestamp);
                }
                // The reply reflects the record as read after the attempt, or NOT_FOUND.
                OperationResult result = pollSessionState((OperationKey) item.identity, record.timestamp);
                if (result == null) {
                    result = OperationResult.NOT_FOUND;
                }
                return SoapUtils.buildResponse(requestId, UPNP_SERVICE_TYPE,
                        "<Accepted>" + (handled.size != 3 ? '1' : '0') + "</Accepted>"
                        + "<Idempotent>" + (handled.size == 2 ? '1' : '0') + "</Idempotent>"
                        + DlnaUtils.buildResponseXml(result, result.reasonCode));
            }

            // Image group: the record is created with the sequence taken above.
            PlaybackControlHolder handled =
                    store.createRecordTimed(key, digest, mediaKind, source, scheduledAt);
            if (handled.size == 3) {
                return buildAcceptedResponse(requestId, handled, "payloadConflict");
            }
            if (handled.size == 4) {
                return DlnaUtils.immediateTransitionError();
            }
            // A repeat of an operation already created is answered from its record without
            // starting the group again.
            if (!handled.hasSingleEntry()) {
                return buildAcceptedResponse(requestId, handled, "");
            }
            long timestamp = ((OperationResult) handled.buffer).timestamp;
            SenderHandle sender = store.findSession(key, timestamp);
            // The group is bound to the sender handle stored for this record, which later checks
            // compare by identity.
            group = group.withOptions(sender);

            // The record is given code 2 first; each gate below either passes or passes code 8
            // with its reason to the store and answers with the record, and code 3 follows once
            // all gates pass.
            store.isAllowed(key, timestamp, 2, "");
            // A receiver that needs legal consent holds the operation with reason
            // legalConsentRequired.
            if ("LEGAL_CONSENT_REQUIRED".equals(
                    capabilityProvider.getSenderStatus().actionType)) {
                store.isAllowed(key, timestamp, 8, "legalConsentRequired");
                OperationResult blocked = store.findByKey(key, timestamp);
                if (blocked == null) {
                    blocked = OperationResult.NOT_FOUND;
                }
                return SoapUtils.buildResponse(requestId, UPNP_SERVICE_TYPE,
                        "<Accepted>1</Accepted><Idempotent>0</Idempotent>"
                        + DlnaUtils.buildResponseXml(blocked, blocked.reasonCode));
            }

            // The receiver UI must be ready for this key; ensureUiReady may wait for it.
            if (!ensureUiReady(requestId, mediaKind, key, null)) {
                store.isAllowed(key, timestamp, 8, "receiverNotReady");
                OperationResult blocked = store.findByKey(key, timestamp);
                if (blocked == null) {
                    blocked = OperationResult.NOT_FOUND;
                }
                return SoapUtils.buildResponse(requestId, UPNP_SERVICE_TYPE,
                        "<Accepted>1</Accepted><Idempotent>0</Idempotent>"
                        + DlnaUtils.buildResponseXml(blocked, blocked.reasonCode));
            }
            // isProjectionBusy returns true when the sender's projection binding allows playback,
            // so false is reported as projectionBindingNotReady.
            if (!isProjectionBusy(key, mediaKind, sender)) {
                store.isAllowed(key, timestamp, 8, "projectionBindingNotReady");
                OperationResult blocked = store.findByKey(key, timestamp);
                if (blocked == null) {
                    blocked = OperationResult.NOT_FOUND;
                }
                return SoapUtils.buildResponse(requestId, UPNP_SERVICE_TYPE,
                        "<Accepted>1</Accepted><Idempotent>0</Idempotent>"
                        + DlnaUtils.buildResponseXml(blocked, blocked.reasonCode));
            }
            store.isAllowed(key, timestamp, 3, "");

            // A sender handle that is no longer alive after the entry is recorded gets the record
            // as it stands, without the group being started.
            eventSink.recordEntry(sender, "CAST_EXTENSION", requestId, source);
            if (!sender.isAlive()) {
                OperationResult dead = store.findByKey(key, timestamp);
                if (dead == null) {
                    dead = OperationResult.NOT_FOUND;
                }
                return SoapUtils.buildResponse(requestId, UPNP_SERVICE_TYPE,
                        "<Accepted>1</Accepted><Idempotent>0</Idempotent>"
                        + DlnaUtils.buildResponseXml(dead, dead.reasonCode));
            }

            OperationResult result = store.findByKey(key, timestamp);
            // The group is only started while the record is retryable and not in a terminal state.
            if (result.retryable && !com.pelvilia.receiver.player.exolegacy.ReceiverConstants.isTerminal(result.code)) {
                try {
                    com.pelvilia.receiver.airplay.ImageGroup nextGroup;
                    CanvasState snapshot;
                    MediaSource2 media;
                    synchronized (lock) {
                        boolean commit;
                        // Installing the group, mirroring it and taking the canvas snapshot happen
                        // in one lock hold, so the three describe the same state.
                        commit = beginMediaOperation(group, source);
                        nextGroup = commit ? mirrorSelection(group) : null;
                        cast.extension.ImageGroup connection = canvasHost.activeFrameSource();
                        // Without a committed begin or a canvas, advancePlayback receives nulls
                        // and its loop does not run.
                        snapshot = commit && connection != null
                                ? connection.toSnapshot() : null;
                        media = canvas;
                    }
                    // advancePlayback runs outside the lock because it calls into the renderer.
                    advancePlayback(nextGroup, snapshot, media, true, false);
                } catch (RuntimeException e) {
                    // A runtime failure passes code 8 with playbackFailed to the store and is
                    // rethrown, so handleAction answers with a fault.
                    store.isAllowed(key, timestamp, 8, "playbackFailed");
                    throw e;
                }
                result = store.findByKey(key, timestamp);
                // As in getProjectionPayload, a retryable record at code 9 or 10 after the start
                // leads to a stop request for the sender.
                if (result.retryable
                        && (result.code == 9
                                || result.code == 10)) {
                    canvasState.requestStop(sender, true);
                    result = store.findByKey(key, timestamp);
                }
                if (result == null) {
                    result = OperationResult.NOT_FOUND;
                }
                return SoapUtils.buildResponse(requestId, UPNP_SERVICE_TYPE,
                        "<Accepted>1</Accepted><Idempotent>0</Idempotent>"
                        + DlnaUtils.buildResponseXml(result, result.reasonCode));
            }
            return SoapUtils.buildResponse(requestId, UPNP_SERVICE_TYPE,
                    "<Accepted>1</Accepted><Idempotent>0</Idempotent>"
                    + DlnaUtils.buildResponseXml(result, result.reasonCode));
    }

    // Keeps committing while the group's sender is alive and the registered canvas
    // moved on to another state in the meantime.
    public final void advancePlayback(
            com.pelvilia.receiver.airplay.ImageGroup group,
            CanvasState snapshot, MediaSource2 media,
            boolean forward, boolean follow) {
        // Starting with the caller's group and snapshot, each pass commits, confirms the renderer
        // revision and sends any reconciled canvas, then looks at the host again. It stops when
        // the host no longer holds a group and canvas for the same sender, or when group and
        // canvas are unchanged; otherwise the next pass commits the newer state, with forward true
        // only when the group itself changed. Example: a NextImagePage that ran during the commit
        // changes the start index, so the loop commits again with forward true.
        com.pelvilia.receiver.airplay.ImageGroup current = group;
        // The sender check uses the group passed in; later passes keep that sender, since they
        // only continue when the active group has it.
        while (current != null && snapshot != null
                && ((SenderHandle) group.options).isAlive()) {
            commitSession(current, snapshot, media, forward, follow);
            confirmCanvasRevision(media);
            scheduleSend(reconcileCanvas(), true);
            synchronized (lock) {
                com.pelvilia.receiver.airplay.ImageGroup active = canvasHost.activeImageGroup();
                cast.extension.ImageGroup connection = canvasHost.activeFrameSource();
                if (active == null || connection == null
                        || (SenderHandle) active.options != (SenderHandle) group.options) {
                    return;
                }
                CanvasState nextSnapshot = connection.toSnapshot();
                // Stops when group, canvas revision and canvas JSON all match what was just
                // committed.
                if (sameState(active, current)
                        && nextSnapshot.revision == snapshot.revision
                        && nextSnapshot.toJson().equals(snapshot.toJson())) {
                    return;
                }
                forward = !sameState(active, current);
                current = mirrorSelection(active);
                // The next pass publishes the source that is now current.
                media = canvas;
                snapshot = nextSnapshot;
            }
        }
    }

    /**
     * Handles FocusImageWindow: a WindowCommand with code 3 for the given window, applied through
     * applyImageCanvas with announce true.
     */
    public final String handleWindowRequest(String requestId, String requestXml) {
        String windowId = DlnaUtils.extractXmlElement(requestXml, "WindowId");
        return applyImageCanvas(requestId, requestXml,
                true, new WindowCommand(
                        3, windowId, false));
    }

    /**
     * Reads the canvas under lock; the reply says HasImageCanvas 0 when there is none.
     */
    public final String getImageCanvasState(String requestId) {
        synchronized (lock) {
            cast.extension.ImageGroup connection = canvasHost.activeFrameSource();
            if (connection != null) {
                return SoapUtils.buildResponse(requestId, UPNP_SERVICE_TYPE,
                        "<HasImageCanvas>1</HasImageCanvas><CanvasState>"
                        + SoapUtils.escapeXml(connection.toSnapshot().toJson())
                        + "</CanvasState>");
            }
            return SoapUtils.buildResponse(requestId, UPNP_SERVICE_TYPE, "<HasImageCanvas>0</HasImageCanvas>");
        }
    }

    /** Runs the action on a thread of its own, as a sender's request would (the player screen's image keys). */
    public static void sendAsync(final CastExtensionService service, final String action, final String body) {
        // The thread is named after the action; the response from handleAction is dropped.
        new Thread(() -> service.handleAction(action, body), "ControlClient-" + action).start();
    }

    public final com.pelvilia.receiver.airplay.ImageGroup currentGroup() {
        return canvasHost.activeImageGroup();
    }

    /**
     * Callers turn the exception into a canvas error through handleAction.
     */
    public final com.pelvilia.receiver.airplay.ImageGroup requireImageGroup() {
        com.pelvilia.receiver.airplay.ImageGroup group = canvasHost.activeImageGroup();
        if (group == null) {
            throw new IllegalArgumentException("image group is not set.");
        }
        return group;
    }

    /**
     * Without a group the reply only carries HasImageGroup 0.
     */
    public final String getImageGroupState(String requestId) {
        synchronized (lock) {
            com.pelvilia.receiver.airplay.ImageGroup group = canvasHost.activeImageGroup();
            return group == null
                    ? SoapUtils.buildResponse(requestId, UPNP_SERVICE_TYPE, "<HasImageGroup>0</HasImageGroup>")
                    : buildImageGroupResponse(requestId, group);
        }
    }

    /**
     * Handles GetMediaRenderStatusV2: the request names a key and a record timestamp, and unknown
     * or non-positive ones report NOT_FOUND.
     */
    public final String handleOperationStatus(String requestId, String requestXml) {
        TimedSink operation = DlnaUtils.parseContractRequest(requestXml);
        OperationResult result = pollSessionState((OperationKey) operation.target, operation.timeOffset);
        if (result == null) {
            result = OperationResult.NOT_FOUND;
        }
        return SoapUtils.buildResponse(requestId, UPNP_SERVICE_TYPE,
                DlnaUtils.buildResponseXml(result, result.reasonCode));
    }

    /**
     * Puts the renderer back on the canvas slot.primary after an apply was not committed. It only
     * acts while no apply is pending, no newer apply generation has been issued (the counter still
     * equals slot.timestamp), and the host still uses slot.primary as its canvas.
     */
    public final void rollbackImageCanvas(PendingResult slot) {
        CanvasState snapshot = null;
        synchronized (lock) {
            if ((PendingResult) ((AtomicReference) eventListenerRef.owner).get() == null
                    && ((AtomicLong) eventListenerRef.state).get() == slot.timestamp
                    && canvasHost.activeFrameSource() == slot.primary) {
                snapshot = slot.primary.toSnapshot();
            }
        }
        // Renderer work happens after the lock is released.
        PlaybackSession transport = renderer;
        if (snapshot == null || transport == null) {
            return;
        }
        try {
            delegate.Delegate holder =
                    transport.mediaSessionHolder;
            app.capability.LoaderParams session = ((SessionEndpoint) holder.host).snapshot();
            // Only a primed renderer session that is still current is given the old canvas, at its
            // present position.
            if (session.primed && ((SessionEndpoint) holder.host).isCurrent(session)) {
                holder.claim(session);
                holder.publish(session, snapshot, session.positionUs, null);
            }
        } catch (RuntimeException e) {
            // A rollback failure is logged and does not change the caller's reply.
            logger.warn(TAG, "image-canvas-rollback-failed",
                    "generation=" + slot.timestamp
                    + " error=" + e.getClass().getSimpleName());
        }
    }

    /**
     * Handles NextImagePage by moving the start index one page forward, wrapping for a looping
     * group. Validation, the move, the canvas rebuild and the reply happen under lock; the commit
     * to the renderer follows after it is released.
     */
    public final String nextPage(String action, String arguments) {
        ImageGroup published;
        CanvasState canvasState;
        MediaSource2 source;
        String response;
        synchronized (lock) {
            ImageGroup group = requireImageGroup();
            String groupId = DlnaUtils.extractXmlElement(arguments, "GroupId");
            // GroupId is optional here; when given, it must match the active group.
            if (groupId.length() > 0 && !((String) group.groupId).equals(groupId)) {
                throw new IllegalArgumentException("image group navigation does not match the active group.");
            }
            cast.extension.ImageGroup imageCanvas = canvasHost.activeFrameSource();
            if (imageCanvas == null) {
                throw new IllegalArgumentException("image canvas is not set.");
            }
            // A stale ExpectedCanvasRevision is answered with fault 402 before anything changes.
            if (!matchesRevision(arguments, imageCanvas)) {
                return SoapUtils.buildFault("402", "IMAGE_CANVAS_REVISION_CONFLICT");
            }
            // Fit mode and anchor policy are parsed before the pending apply is failed, so a bad
            // argument leaves everything as it was.
            int transitionKind = readTransitionKind(arguments);
            int transitionDuration = readTransitionDuration(arguments);
            // Any pending canvas apply is failed, even if the page then turns out not to move.
            notifyImageEvent("image_page_changed");
            // Example: with 10 items in 4 windows, index 4 moves to 8, showing items 8 and 9. From
            // 8 the next start 12 is past the end, so a looping group goes to 0 and a non-looping
            // one stays.
            int nextIndex = group.currentIndex + group.windowCount;
            boolean moved;
            if (nextIndex < ((List) group.items).size()) {
                // The active group is changed in place.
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
                // The canvas slots are rebuilt for the new page with a forward layout.
                imageCanvas.rebuildSlots(group, imageCanvas.buildLayout(transitionKind, transitionDuration, true), true, transitionDuration);
                // replaceCanvas also clears confirmedRevision, so renderer state is not adopted
                // until the new source is confirmed.
                replaceCanvas(currentSource(group));
                published = mirrorSelection(group);
                canvasState = imageCanvas.toSnapshot();
                source = canvas;
            } else {
                published = null;
                canvasState = null;
                source = null;
            }
            // The reply describes the group even when it did not move.
            response = buildImageGroupResponse(action, group);
        }
        if (published != null) {
            // Only a move is committed, as a page change that completes.
            commitSession(published, canvasState, source, true, true);
        }
        return response;
    }

    /**
     * Handles PreviousImagePage like nextPage, except that group.advance decides and performs the
     * move and the layout is built for the backward direction.
     */
    public final String previousPage(String action, String arguments) {
        ImageGroup published;
        CanvasState canvasState;
        MediaSource2 source;
        String response;
        synchronized (lock) {
            ImageGroup group = requireImageGroup();
            String groupId = DlnaUtils.extractXmlElement(arguments, "GroupId");
            if (groupId.length() > 0 && !((String) group.groupId).equals(groupId)) {
                throw new IllegalArgumentException("image group navigation does not match the active group.");
            }
            cast.extension.ImageGroup imageCanvas = canvasHost.activeFrameSource();
            if (imageCanvas == null) {
                throw new IllegalArgumentException("image canvas is not set.");
            }
            if (!matchesRevision(arguments, imageCanvas)) {
                return SoapUtils.buildFault("402", "IMAGE_CANVAS_REVISION_CONFLICT");
            }
            int transitionKind = readTransitionKind(arguments);
            int transitionDuration = readTransitionDuration(arguments);
            notifyImageEvent("image_page_changed");
            // advance returns whether the start index changed.
            if (group.advance()) {
                imageCanvas.rebuildSlots(group, imageCanvas.buildLayout(transitionKind, transitionDuration, false), false, transitionDuration);
                replaceCanvas(currentSource(group));
                published = mirrorSelection(group);
                canvasState = imageCanvas.toSnapshot();
                source = canvas;
            } else {
                published = null;
                canvasState = null;
                source = null;
            }
            response = buildImageGroupResponse(action, group);
        }
        if (published != null) {
            commitSession(published, canvasState, source, true, true);
        }
        return response;
    }

    /**
     * Handles ResetImageWindowViewport: a WindowCommand with code 4 for the given window,
     * announced.
     */
    public final String focusWindow(String action, String arguments) {
        String windowId = DlnaUtils.extractXmlElement(arguments, "WindowId");
        return applyImageCanvas(action, arguments, true, new WindowCommand(4, windowId, false));
    }

    /**
     * Arms the expiry timer for an invite. It is skipped when there is no renderer and the host is
     * not active, or when the renderer's live mode code is 1 without forced TCP.
     */
    public final void scheduleInviteExpiry(ReceiverEndpoint endpoint, long generation) {
        PlaybackSession session = renderer;
        if (session == null ? !canvasHost.isActive() : session.liveConfig.modeCode() == 1 && !session.liveConfig.forceTcp()) {
            return;
        }
        String deviceId = endpoint.deviceId;
        DlnaTask task = new DlnaTask(this, deviceId, 1);
        // The delay is the heartbeat plus 1 and at least 1: a heartbeat of 0 gives 1, 3000 gives
        // 3001.
        long delay = Math.max(1L, endpoint.heartbeatMillis + 1L);
        // Scheduled under the device id with the invite token, so completeInvite can cancel it by
        // request id.
        inviteExpiryTimer.schedule(deviceId, generation, task, delay);
    }

    /**
     * Handles the three screen admission actions. Prepare requires a visible, ready receiver and
     * creates a proof; Confirm admits the proof under the admission service's monitor after
     * expiring stale entries; any other action, Cancel here, consumes the admission.
     */
    public final String admitScreen(String method, String arguments) {
        String recordId = DlnaUtils.extractXmlElement(arguments, "AdmissionId");
        String value = DlnaUtils.extractXmlElement(arguments, "AdmissionToken");
        String port = DlnaUtils.extractXmlElement(arguments, "AdmissionBinding");
        try {
            Map<String, Object> result;
            if ("PrepareScreenAdmission".equals(method)) {
                ReceiverReadiness status = capabilityProvider.getSenderStatus();
                // The code in the exception message is returned to the sender in AdmissionError.
                if (!status.selfVisible || status.state == ReadinessState.NOT_READY)
                    throw new IllegalArgumentException("SCREEN_ADMISSION_RECEIVER_NOT_READY");
                result = admissionService.createProofMap(recordId, port);
            } else if ("ConfirmScreenAdmission".equals(method)) {
                // Expiry and admit run in one monitor hold, so the revision and clock values read
                // belong to the same state.
                synchronized (admissionService) {
                    admissionService.expireStale();
                    result = admissionService.toStatusMap(admissionService.admissionGate.admit(admissionService.admissionRevision(), admissionService.mediaClock.nowMillis(), recordId, value, port));
                }
            } else {
                result = admissionService.consumeAdmission(recordId, value, port);
            }
            // The reply copies admissionId, token and binding from the proof map, and status,
            // ownerRevision, remainingMs and the active media fields from the result; missing keys
            // print as null through String.valueOf.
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
            return SoapUtils.buildResponse(method, SERVICE_TYPE, body.toString());
        } catch (IllegalArgumentException e) {
            // Argument errors become an AdmissionError element in a normal reply, not a SOAP
            // fault.
            return SoapUtils.buildResponse(method, SERVICE_TYPE, "<AdmissionError>" + SoapUtils.escapeXml(e.getMessage()) + "</AdmissionError>");
        }
    }

    /**
     * Callers in this class call it while holding lock.
     */
    public final void replaceCanvas(MediaSource2 source) {
        confirmedRevision = -1L;
        canvas = source;
    }

    /**
     * Handles SeekMediaOperationV2. The identity must be bound, PositionMs must be a non-negative
     * number, and the stored grant must match the key and receiver generation and be active; any
     * failed condition, including a renderer that does not take the seek, answers with an
     * immediate transition error.
     */
    public final String seekCanvas(String action, String arguments) {
        BoundIdentity identity = DlnaUtils.parseIdentity(arguments);
        if (!((OperationKey) identity.key).isBound()) {
            throw new IllegalArgumentException("Seek requires a projection-bound identity.");
        }
        String positionText = DlnaUtils.extractXmlElement(arguments, "PositionMs");
        if (positionText == null || positionText.trim().isEmpty()) {
            throw new IllegalArgumentException("PositionMs is required.");
        }
        long position = DlnaUtils.parseNonNegativeLong(positionText, "PositionMs");
        SenderHandle grant = activeProjection.lookupState((OperationKey) identity.key, identity.receiverGeneration);
        // A null grant and SenderHandle.NONE fail the same way.
        if (grant != null && grant != SenderHandle.NONE && grant.matches((OperationKey) identity.key, identity.receiverGeneration) && grant.isActive()) {
            PlaybackSession session = renderer;
            SessionFlags target = grant.resolve();
            boolean accepted = false;
            if (target != SessionFlags.EMPTY && position >= 0L) {
                int state = session.getPlaybackState();
                // seeking is only forwarded while playing (stage 5) or ready (stage 3)
                if (state == 5 || state == 3) {
                    accepted = session.dispatchSeekAsync(session.createDlnaSeek(position, target));
                }
            }
            if (accepted) {
                OperationKey key = (OperationKey) identity.key;
                // The accepted reply echoes the key: operationId, sessionId, senderGeneration,
                // ttlMillis as MediaRevision, the receiver generation and the position.
                StringBuilder builder = new StringBuilder("<ContractMajor>2</ContractMajor><Accepted>1</Accepted><OperationId>");
                CastHelpers.appendEscaped(key.operationId, "</OperationId><SessionId>", builder);
                CastHelpers.appendEscaped(key.sessionId, "</SessionId><SenderGeneration>", builder);
                return SoapUtils.buildResponse(action, SERVICE_TYPE,
                        builder.append(key.senderGeneration).append("</SenderGeneration><MediaRevision>").append(key.ttlMillis)
                        .append("</MediaRevision><ReceiverGeneration>").append(identity.receiverGeneration)
                        .append("</ReceiverGeneration><PositionMs>").append(position).append("</PositionMs>").toString());
            }
        }
        return DlnaUtils.immediateTransitionError();
    }

    /**
     * Installs the close callback and, if a close was stored for a different callback, hands that
     * stored close to it after handler.lock is released. A null callback is stored as
     * CloseCallback.NONE.
     */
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
                // Clearing the pending fields under the lock means the stored close is delivered
                // once.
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

    /**
     * Handles SetImageGroup, which sends a whole group without a media operation key. It captures
     * the store and renderer counters, parses the manifest, creates a local key and sender handle,
     * makes sure the UI is ready, reserves a record when the store keeps records, and then
     * installs the group under lock before committing it.
     */
    public final String setImageGroup(String action, String arguments) throws Exception {
        // While legal consent is pending nothing is parsed or recorded.
        if ("LEGAL_CONSENT_REQUIRED".equals(capabilityProvider.getSenderStatus().actionType)) {
            logger.debug("dlna-cast-extension", "image-group-held-for-consent", "action=".concat(action));
            return DlnaUtils.immediateTransitionError();
        }
        SessionStore store = activeProjection;
        // Store epoch, renderer error count and media generation are captured up front and passed
        // to the sender handles created below.
        long revision = store.getEpoch();
        PlaybackSession session = renderer;
        long queueVersion;
        if (session == null) {
            queueVersion = 0L;
        } else {
            queueVersion = session.errorCount;
        }
        PlaybackSession session2 = renderer;
        long mediaGeneration;
        if (session2 == null) {
            mediaGeneration = 0L;
        } else {
            mediaGeneration = session2.mediaGeneration;
        }
        // generation is read once, so every handle created here gets the same value.
        long exposedGeneration = generation;
        // Wraps the admission service's current request; ensureUiReady may replace its delegate
        // with the invite it starts, and the later checks read that delegate.
        CastReceiverSupport support = new CastReceiverSupport(admissionService.getCurrentRequest());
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
        // Same 1,048,576-byte UTF-8 limit as the other manifest checks.
        if (manifest.getBytes(Charset.forName("UTF-8")).length > 1048576) {
            throw new IllegalArgumentException("Manifest exceeds the size limit.");
        }
        String manifestUrl = DlnaUtils.extractXmlElement(arguments, "ManifestURL");
        // The inline manifest comes first; the URL is fetched only when no inline manifest was
        // sent.
        ImageGroup parsed = ImageGroup.parse(windowCount,
                manifest.length() == 0 && manifestUrl.length() > 0 ? fetchWithDeadline(manifestUrl) : manifest);
        int requestedWindows = parsed.windowCount;
        // The requested window count is clamped by WindowLimits, and the group is re-made only
        // when that changes it.
        int allowedWindows = WindowLimits.clamp(requestedWindows, WindowLimits.maxWindows());
        ImageGroup group = allowedWindows != requestedWindows ? parsed.withWindowCount(allowedWindows) : parsed;
        MediaSource2 source = currentSource(group);
        // The key's suffix comes from the static counter, so repeated calls do not reuse a key
        // within a process.
        OperationKey key = new OperationKey(1L, "legacy-image-group-" + generationCounter.incrementAndGet());
        // This first handle serves event recording before the UI check; the handle that owns the
        // group is created or looked up later.
        SenderHandle grant = createSession(key, source, null, store, exposedGeneration, mediaGeneration, queueVersion);
        eventSink.recordEntryAt(source, grant);
        eventSink.onNotice("cast_extension.set_image_group.received",
                "groupId=" + (String) group.groupId + " windowCount=" + group.windowCount + " itemCount=" + ((List) group.items).size(), source);
        // Without a key, ensureUiReady may start its own image-group invite and wait for the UI.
        if (!ensureUiReady(action, "imageGroup", null, support)) {
            eventSink.recordStep(grant, "SetImageGroup", "PROTOCOL_REJECTED_RECEIVER_NOT_READY", source);
            return DlnaUtils.immediateTransitionError();
        }
        // The store may have been swapped during the UI wait; the group is then dropped.
        if (store != activeProjection) {
            return DlnaUtils.immediateTransitionError();
        }
        FlagState sender = admissionService.activeMediaControlFor((ReceiverEndpoint) support.delegate);
        // A placeholder request with no media control for its sender cannot carry the group.
        if (ProjectionSession.isPlaceholderRequest((ReceiverEndpoint) support.delegate) && sender == null) {
            return DlnaUtils.immediateTransitionError();
        }
        SenderHandle activeGrant;
        long operationId;
        // NOOP2 keeps no records, so the handle is created directly and operationId stays 0.
        if (store == SessionStore.NOOP2) {
            activeGrant = createSession(key, source, sender, store, exposedGeneration, mediaGeneration, queueVersion);
            operationId = 0L;
        } else {
            // Otherwise a record is reserved under the key at the captured epoch; a repeat or a
            // refusal ends here.
            PlaybackControlHolder reservation = store.createRecordAt(key, key.operationId, source, revision, (ReceiverEndpoint) support.delegate);
            if (!reservation.hasSingleEntry()) {
                return DlnaUtils.immediateTransitionError();
            }
            operationId = ((OperationResult) reservation.buffer).timestamp;
            activeGrant = store.lookupState(key, operationId);
            // The store may have no handle for the new record, in which case one is created here.
            if (activeGrant == SenderHandle.NONE) {
                activeGrant = createSession(key, source, sender, store, exposedGeneration, mediaGeneration, queueVersion);
            }
        }
        if (!activeGrant.isActive()) {
            return DlnaUtils.immediateTransitionError();
        }
        ImageGroup boundGroup = group.withOptions(activeGrant);
        eventSink.recordEntry(activeGrant, "CAST_EXTENSION", "SetImageGroup", source);
        ImageGroup published;
        CanvasState canvasState;
        MediaSource2 currentSource;
        String response;
        synchronized (lock) {
            // the projection may have changed while the lock was not held
            if (store != activeProjection || !activeGrant.isActive()) {
                return DlnaUtils.immediateTransitionError();
            }
            // Pending applies are failed and the old group, token and canvas dropped before the
            // new group is installed.
            notifyImageEvent("image_group_replaced");
            resetImageGroup();
            if (!beginMediaOperation(boundGroup, source)) {
                return DlnaUtils.immediateTransitionError();
            }
            // Token and identity are set after beginMediaOperation, which clears them.
            activeImageGroupToken = SoapUtils.newToken();
            activeIdentity = key;
            activeOperationId = operationId;
            published = mirrorSelection(boundGroup);
            // beginMediaOperation installed the group, so the host now has a frame source to
            // snapshot.
            canvasState = canvasHost.activeFrameSource().toSnapshot();
            currentSource = canvas;
            response = buildImageGroupResponse(action, boundGroup);
        }
        // Committed outside the lock as a change, without reporting completion.
        commitSession(published, canvasState, currentSource, true, false);
        // As advancePlayback does for a group cast: the shown canvas's revision is confirmed, so
        // the renderer's later changes (a sender's committed zoom) are adopted by reconcileCanvas.
        confirmCanvasRevision(currentSource);
        // May mark the admission request active when it is the placeholder request this group
        // belongs to.
        logProjectionActive(boundGroup, source, (ReceiverEndpoint) support.delegate);
        return response;
    }

    /**
     * Binds the overlay handler's host and sink under the handler's lock; a null argument leaves
     * the previous value in place.
     */
    public final void setOverlay(LoadLimiter host, OverlaySink sink) {
        OverlayCommandHandler handler = this.argumentParser;
        synchronized (handler.lock) {
            // Without a bound view the handler keeps the state it has, so the overlay options
            // (and GetCapabilities, which reports them) never see a missing state.
            if (host != null) {
                handler.state = host;
            }
            if (sink != null) {
                handler.sink = sink;
            }
        }
    }

    /** Both groups show the same window of items: same start and window size. */
    public static boolean isSamePage(ImageGroup a, ImageGroup b) {
        return a.currentIndex == b.currentIndex && a.windowCount == b.windowCount;
    }

    /** The same page of the same items, so the canvas slots need not be rebuilt. */
    public static boolean isSameLayout(ImageGroup a, ImageGroup b) {
        // Items are compared with List.equals, which calls each item's equals in order.
        return isSamePage(a, b) && ((String) a.groupId).equals((String) b.groupId) && ((List) a.items).equals((List) b.items);
    }

    /**
     * Handles SetImageGroupCurrentItem. The chosen item becomes the group's start index: when the
     * page changes, the host switches page with a transition, otherwise it replaces the group and
     * re-applies the layout. The window showing the item is then focused, and the result is
     * committed after the lock is released.
     */
    public final String selectImage(String action, String arguments) {
        boolean pageChanged;
        ImageGroup published;
        CanvasState canvasState;
        MediaSource2 source;
        String response;
        synchronized (lock) {
            ImageGroup group = requireImageGroup();
            String groupId = DlnaUtils.extractXmlElement(arguments, "GroupId");
            // Unlike the page turns, GroupId is required and must equal the active group's id.
            if (!((String) group.groupId).equals(groupId)) {
                throw new IllegalArgumentException("image group selection does not match the active group.");
            }
            cast.extension.ImageGroup imageCanvas = canvasHost.activeFrameSource();
            if (imageCanvas == null) {
                throw new IllegalArgumentException("image canvas is not set.");
            }
            if (!matchesRevision(arguments, imageCanvas)) {
                return SoapUtils.buildFault("402", "IMAGE_CANVAS_REVISION_CONFLICT");
            }
            // ImageId is looked up by id, and an unknown id is an argument error.
            int index = group.indexOfId(DlnaUtils.extractXmlElement(arguments, "ImageId"));
            if (index < 0 || index >= ((List) group.items).size()) {
                throw new IllegalArgumentException("image group target item was not found.");
            }
            int transitionKind = readTransitionKind(arguments);
            int transitionDuration = readTransitionDuration(arguments);
            // Same queue revision, new start index.
            ImageGroup selected = group.withRevision(index, group.queueRevision);
            boolean samePage = isSamePage(group, selected);
            pageChanged = !samePage;
            notifyImageEvent("image_item_selected");
            if (!samePage) {
                // The direction passed is forward when the new index is after the old one.
                canvasHost.selectImageGroup(selected, transitionKind, selected.currentIndex > group.currentIndex, transitionDuration);
            } else {
                canvasHost.replaceImageGroup(selected);
            }
            cast.extension.ImageGroup currentCanvas = canvasHost.activeFrameSource();
            if (samePage) {
                // On the same page only the layout is re-applied, treated as forward when the
                // index did not decrease.
                currentCanvas.applyLayout(transitionKind, transitionDuration, selected.currentIndex >= group.currentIndex);
            }
            String imageId = group.itemAt(index).itemId;
            // The item must be shown in one of the canvas slots, otherwise the request fails.
            int canvasIndex = currentCanvas.indexOfSlotKey(imageId);
            if (canvasIndex < 0) {
                throw new IllegalArgumentException("image is not visible in the current page: ".concat(imageId));
            }
            // Focuses the window of the slot that shows the selected image.
            currentCanvas.focusWindow(currentCanvas.slots.get(canvasIndex).windowId);
            replaceCanvas(currentSource(selected));
            published = mirrorSelection(selected);
            canvasState = currentCanvas.toSnapshot();
            source = canvas;
            response = buildImageGroupResponse(action, selected);
        }
        // The commit reloads the items only when the page changed.
        commitSession(published, canvasState, source, pageChanged, true);
        return response;
    }

    /**
     * Handles SetImageWindowFullscreen; Fullscreen defaults to true when blank.
     */
    public final String setFullscreen(String action, String arguments) {
        String windowId = DlnaUtils.extractXmlElement(arguments, "WindowId");
        boolean fullscreen = parseBoolean(DlnaUtils.extractXmlElement(arguments, "Fullscreen"), true);
        return applyImageCanvas(action, arguments, true, new FullscreenCommand(windowId, fullscreen));
    }

    /**
     * Stages a buffer policy for the next projection invite from the same peer, stamped with the
     * current nanoTime. A newer staging replaces an older one, and takePendingPrepare hands it
     * out.
     */
    public final void setLivePlaybackMode(BufferPolicy mode, String peer) {
        long nanoTime = System.nanoTime();
        PlaybackAdapter adapter = commandExecutor;
        // The peer is trimmed here and takePendingPrepare trims its key too, so both sides compare
        // trimmed text.
        String trimmedPeer = peer.trim();
        if (trimmedPeer.length() == 0) {
            throw new IllegalArgumentException("SetLivePlaybackMode requires a bound remote peer.");
        }
        ((AtomicReference) adapter.pendingRequest).set(new StagedMediaEntry(mode, trimmedPeer, nanoTime));
    }

    /**
     * Handles SetImageWindowViewport. BaseFitMode is optional (0 when absent) but, when present,
     * must be the exact name of a supported mode; ZoomFactor must be positive and finite, and
     * CenterX and CenterY must lie in 0..1. The command is applied without announcing.
     */
    public final String setImageFit(String action, String arguments) {
        String windowId = DlnaUtils.extractXmlElement(arguments, "WindowId");
        String fitText = DlnaUtils.extractXmlElement(arguments, "BaseFitMode");
        int fitMode;
        if (fitText != null && fitText.length() != 0) {
            fitMode = CastHelpers.parseScaleMode(fitText);
            // only the exact name of a supported mode is accepted; mode 5 is not allowed here
            if (!CastHelpers.scaleModeName(fitMode).equals(fitText) || fitMode == 5) {
                throw new IllegalArgumentException("Unsupported BaseFitMode.");
            }
        } else {
            fitMode = 0;
        }
        // Example: a ZoomFactor of 0 or -2 is rejected, 1.5 passes, and a blank value leaves zoom
        // unset.
        Float zoom = parseFloatOrNull(DlnaUtils.extractXmlElement(arguments, "ZoomFactor"));
        if (zoom != null) {
            float zoomValue = zoom;
            if (Float.isNaN(zoomValue) || Float.isInfinite(zoomValue) || zoom <= 0.0F) {
                throw new IllegalArgumentException("ZoomFactor must be positive and finite.");
            }
        }
        Float centerX = parseUnitFloat(arguments, "CenterX");
        Float centerY = parseUnitFloat(arguments, "CenterY");
        return applyImageCanvas(action, arguments, false, new FitCommand(windowId, fitMode, zoom, centerX, centerY));
    }

    /**
     * Marks the pending apply as failed with the event name. The apply stays in the slot until
     * applyImageCanvas sees the failure and removes it.
     */
    public final void notifyImageEvent(String event) {
        CanvasApply listener = (CanvasApply) ((AtomicReference) eventListenerRef.owner).get();
        if (listener != null) {
            listener.fail(event);
        }
    }

    /**
     * Handles StopMediaOperationV2 through startSession with reason userStopped and detail
     * SENDER_STOP; a null result reports NOT_FOUND.
     */
    public final String stopSender(String action, String arguments) {
        BoundIdentity identity = DlnaUtils.parseIdentity(arguments);
        OperationResult result = startSession((OperationKey) identity.key, identity.receiverGeneration, "CAST_EXTENSION", action, "userStopped", "SENDER_STOP");
        if (result == null) {
            result = OperationResult.NOT_FOUND;
        }
        return SoapUtils.buildResponse(action, SERVICE_TYPE, DlnaUtils.buildResponseXml(result, result.reasonCode));
    }

    /**
     * Handles UpdateImageGroup in two lock holds. The first copies the active group and the
     * generation; the manifest is then parsed outside the lock, since it may be fetched for up to
     * 10 s; the second hold re-checks that generation, owner, group id and queue revision are
     * unchanged before installing the update at the next queue revision.
     */
    public final String updateImageGroup(String actionName, String requestBody) throws Exception {
        ImageGroup group;
        long generation;
        synchronized (lock) {
            group = mirrorSelection(requireImageGroup());
            generation = this.generation;
            if (!((SenderHandle) group.options).isActive()) {
                throw new IllegalArgumentException("image group owner is no longer active.");
            }
        }
        String groupId = DlnaUtils.extractXmlElement(requestBody, "GroupId");
        // GroupId must equal the active group's id exactly.
        if (!((String) group.groupId).equals(groupId)) {
            throw new IllegalArgumentException("image group update does not match the active group.");
        }
        String revisionText = DlnaUtils.extractXmlElement(requestBody, "ExpectedQueueRevision");
        // A missing or malformed ExpectedQueueRevision stays -1 and fails unless the active
        // revision is -1. Example: active revision 7 accepts only 7, and the installed update gets
        // revision 8.
        long expectedRevision = -1L;
        try {
            expectedRevision = Long.parseLong(revisionText);
        } catch (Exception ignored) {
        }
        if (expectedRevision != group.queueRevision) {
            throw new IllegalArgumentException("image group queue revision conflict: expected " + expectedRevision
                    + " but active is " + group.queueRevision);
        }
        String windowCountText = DlnaUtils.extractXmlElement(requestBody, "WindowCount");
        int windowCount = 0;
        try {
            windowCount = Integer.parseInt(windowCountText);
        } catch (Exception ignored) {
        }
        String manifest = DlnaUtils.extractXmlElement(requestBody, "Manifest");
        if (manifest == null) {
            manifest = "";
        }
        // Same 1 MiB UTF-8 byte limit as setImageGroup.
        if (manifest.getBytes(Charset.forName("UTF-8")).length > MANIFEST_MAX_BYTES) {
            throw new IllegalArgumentException("Manifest exceeds the size limit.");
        }
        String manifestUrl = DlnaUtils.extractXmlElement(requestBody, "ManifestURL");
        // An inline manifest wins; the URL is only fetched when no inline manifest was sent.
        ImageGroup update = ImageGroup.parse(windowCount,
                manifest.length() == 0 && manifestUrl.length() > 0 ? fetchWithDeadline(manifestUrl) : manifest)
                .withOptions((SenderHandle) group.options);
        HashSet<String> ids = new HashSet<>();
        // Every item needs a non-blank id, and ids must be unique, because the start index of the
        // update is found by id.
        for (ImageItem item : (List<ImageItem>) update.items) {
            if (item.itemId.trim().length() == 0) {
                throw new IllegalArgumentException("image group update requires stable item ids.");
            }
            String id = item.itemId;
            if (!ids.add(id)) {
                throw new IllegalArgumentException("image group update contains duplicate item id: ".concat(id));
            }
        }
        // The manifest's own groupId must match as well.
        if (!((String) group.groupId).equals((String) update.groupId)) {
            throw new IllegalArgumentException("image group manifest groupId does not match the active group.");
        }
        int requestedWindows = update.windowCount;
        int allowedWindows = WindowLimits.clamp(requestedWindows, WindowLimits.maxWindows());
        if (allowedWindows != requestedWindows) {
            update = update.withWindowCount(allowedWindows);
        }
        int fitMode;
        // TargetFitMode is optional; when present it is validated as for page turns.
        if (DlnaUtils.extractXmlElement(requestBody, "TargetFitMode").length() == 0) {
            fitMode = 0;
        } else {
            fitMode = parseTargetFitMode(requestBody);
        }
        boolean layoutChanged;
        ImageGroup published;
        CanvasState state;
        MediaSource2 plan;
        String response;
        synchronized (lock) {
            ImageGroup current = canvasHost.activeImageGroup();
            // The group must still be the one the update was prepared against.
            if (this.generation != generation) {
                throw new IllegalArgumentException("image group changed while update was being prepared.");
            }
            SenderHandle currentOwner = (SenderHandle) current.options;
            SenderHandle expectedOwner = (SenderHandle) group.options;
            if (currentOwner != expectedOwner || !expectedOwner.isActive()
                    || !((String) current.groupId).equals((String) group.groupId)
                    || current.queueRevision != expectedRevision) {
                throw new IllegalArgumentException("image group changed while update was being prepared.");
            }
            cast.extension.ImageGroup layout = canvasHost.activeFrameSource();
            if (layout == null) {
                throw new IllegalArgumentException("image renderer is not set.");
            }
            // The start index is resolved by resolveStartIndex against the item the receiver is
            // showing.
            ImageGroup next = update.withRevision(
                    resolveStartIndex(current, currentItemId(current, layout), update, requestBody),
                    current.queueRevision + 1L);
            // Decides whether the commit reloads the items.
            layoutChanged = !isSameLayout(current, next);
            // The focused window's zoom is passed on to the host.
            ZoomState zoom = layout.toSnapshot().getFocusedWindow() == null ? null : layout.toSnapshot().getFocusedWindow().zoom;
            notifyImageEvent("image_group_updated");
            canvasHost.updateImageGroup(next, zoom, next.currentIndex >= current.currentIndex);
            if (fitMode != 0) {
                // A requested fit mode is applied to the new canvas with anchor value 1.
                canvasHost.activeFrameSource().applyLayout(fitMode, 1, next.currentIndex >= current.currentIndex);
            }
            replaceCanvas(currentSource(next));
            published = mirrorSelection(next);
            state = canvasHost.activeFrameSource().toSnapshot();
            plan = canvas;
            response = buildImageGroupResponse(actionName, next);
        }
        commitSession(published, state, plan, layoutChanged, true);
        return response;
    }

    /**
     * Checks the system audio part of an invite. The version read from options.maxRetries must be
     * 0 or 1, and options.local (enabled) requires options.secure (armed). With version 1 and an
     * armed route, the invite must also have a control endpoint and a native session meeting every
     * condition below, or it is rejected.
     */
    public final void validateSystemAudioControl(ReceiverEndpoint options, LiveTransportPlan plan,
            boolean nativeSession) {
        int version = options.maxRetries;
        if (version != 0 && version != 1) {
            throw new IllegalArgumentException("Unsupported RuntimeSystemAudioControlVersion.");
        }
        boolean enabled = options.local;
        boolean armed = options.secure;
        if (enabled && !armed) {
            throw new IllegalArgumentException("SystemAudioEnabled requires an armed system-audio route.");
        }
        if (version == 1 && armed) {
            if (!options.hasValidEndpoint()) {
                throw new IllegalArgumentException(
                        "Runtime system audio control requires a tcp://host:port session-control URL.");
            }
            if (isSystemAudioRouteReady()) {
                PlaybackSession session = renderer;
                // Conditions: a renderer not in playback state 11, a native session, a valid
                // request with positive timeouts, a plan with a video URL, and a supported
                // transport.
                if (session != null && session.getPlaybackState() != 11 && nativeSession && options.isValid()
                        && options.connectTimeoutMillis > 0L && options.readTimeoutMillis > 0L && plan != null
                        && plan.videoUrl != null && options.isSupportedTransport()) {
                    String transport = options.transport;
                    // Only the native_rtsp or nativeRtsp transport, ignoring case, qualifies.
                    if ("native_rtsp".equalsIgnoreCase(transport) || "nativeRtsp".equalsIgnoreCase(transport)) {
                        boolean allowed = false;
                        int mode = plan.topology;
                        // Topology 2 or 4 with a screen or window source; a game plan must carry
                        // the game content mode and any other plan the regular mode.
                        if (mode == 2 || mode == 4) {
                            String source = receiver.support.ReceiverSupport.normalize(plan.captureSource);
                            if ("screen".equals(source) || "window".equals(source)) {
                                boolean lowLatency = plan.isGame();
                                String profile = plan.contentMode;
                                if (lowLatency) {
                                    allowed = "game".equalsIgnoreCase(profile);
                                } else if ("regular".equalsIgnoreCase(profile)) {
                                    int baseMode = plan.topology;
                                    allowed = baseMode == 2 || baseMode == 4;
                                }
                            }
                        }
                        if (allowed) {
                            return;
                        }
                    }
                }
            }
            throw new IllegalArgumentException(
                    "Runtime system audio control is unavailable for this receiver session.");
        }
    }

    /**
     * Snapshot of the canvas under lock, or CanvasState.EMPTY when there is none.
     */
    public final CanvasState canvasState() {
        CanvasState state;
        synchronized (lock) {
            cast.extension.ImageGroup layout = canvasHost.activeFrameSource();
            state = layout == null ? CanvasState.EMPTY : layout.toSnapshot();
        }
        return state;
    }

    /**
     * Builds the group reply: ids, revision, window and item counts, page numbers and the current
     * item, plus the canvas JSON when there is a canvas. Callers in this class hold lock while
     * calling it.
     */
    public final String buildImageGroupResponse(String actionName, ImageGroup group) {
        cast.extension.ImageGroup layout = canvasHost.activeFrameSource();
        String currentItemId = currentItemId(group, layout);
        StringBuilder builder = new StringBuilder("<HasImageGroup>1</HasImageGroup><GroupId>");
        builder.append(SoapUtils.escapeXml((String) group.groupId));
        builder.append("</GroupId><QueueRevision>");
        builder.append(group.queueRevision);
        builder.append("</QueueRevision><WindowCount>");
        int windowCount = group.windowCount;
        builder.append(windowCount);
        builder.append("</WindowCount><EffectiveWindowCount>");
        // EffectiveWindowCount repeats the group's own count.
        builder.append(windowCount);
        builder.append("</EffectiveWindowCount><ItemCount>");
        List items = (List) group.items;
        // PageCount is the ceiling of items over windows, at least 1: 10 items in 4 windows give
        // (10 + 3) / 4 = 3, and no items give 1. CurrentPage is start index over windows, so start
        // 8 gives page 2.
        return SoapUtils.buildResponse(actionName, SERVICE_TYPE,
                builder.append(items.size()).append("</ItemCount><PageCount>")
                        .append(Math.max(1, (items.size() + windowCount - 1) / windowCount))
                        .append("</PageCount><CurrentPage>").append(group.currentIndex / windowCount)
                        .append("</CurrentPage><CurrentStartIndex>").append(group.currentIndex)
                        .append("</CurrentStartIndex><CurrentItemId>")
                        .append(SoapUtils.escapeXml(currentItemId)).append("</CurrentItemId>")
                        .append(layout == null ? ""
                                : "<CanvasState>" + SoapUtils.escapeXml(layout.toSnapshot().toJson()) + "</CanvasState>")
                        .toString());
    }

    /** Drops the active image group, its token and its canvas before another group replaces it. */
    public final void resetImageGroup() {
        activeImageGroupToken = "";
        activeIdentity = null;
        activeOperationId = 0L;
        canvasHost.setImageGroup(null);
        replaceCanvas(null);
    }

    /**
     * Installs a group as the current media operation if its sender handle is active, and
     * otherwise returns false having changed nothing. The generation bump makes updates prepared
     * against the old group fail, and the identity fields are cleared for the caller to set.
     */
    public final boolean beginMediaOperation(ImageGroup group, MediaSource2 plan) {
        if (!((SenderHandle) group.options).isActive()) {
            return false;
        }
        this.generation += 1L;
        activeImageGroupToken = "";
        activeIdentity = null;
        activeOperationId = 0L;
        currentState = (SenderHandle) group.options;
        canvasHost.setImageGroup(group);
        replaceCanvas(plan);
        // Fails any pending canvas apply, which targets the old canvas.
        notifyImageEvent("media_operation_started");
        // Subscribers are told right away.
        notifyStateChanged();
        return true;
    }

    /** Sends the CastExtension state to each of its event subscribers. */
    public final void notifyStateChanged() {
        UpnpEventPublisher publisher = presenceState;
        if (publisher == null) {
            return;
        }
        ArrayList targets;
        // Expired subscriptions are dropped and the list taken under the publisher's monitor;
        // sending happens after it is released.
        synchronized (publisher) {
            publisher.removeExpired();
            targets = publisher.getCastExtensionSubscriptions();
        }
        publisher.enqueueAll(targets);
    }

    public final boolean isSystemAudioRouteReady() {
        PlaybackCallbacks host = loadControl;
        boolean ready = false;
        if (host == null) {
            return false;
        }
        // Errors from the native check, including a LinkageError when native code cannot be
        // linked, count as not ready.
        try {
            // System audio comes through the native RTSP runtime; the route is ready while that
            // runtime reports itself healthy.
            if (isNativeRtspAvailable()) {
                ready = true;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        return ready;
    }

    /**
     * Names the actions this service answers; handleAction routes the overlay names through
     * OverlayCommandHandler.isOverlayAction rather than matching them here.
     */
    @Override
    public final boolean supportsAction(String actionName) {
        return "GetProtocolInfo".equals(actionName)
                || "GetCapabilities".equals(actionName)
                || "PrepareScreenAdmission".equals(actionName)
                || "ConfirmScreenAdmission".equals(actionName)
                || "CancelScreenAdmission".equals(actionName)
                || "StartProjectionInvite".equals(actionName)
                || "GetProjectionStatus".equals(actionName)
                || "ConfirmProjectionPreemption".equals(actionName)
                || "GetCastSessionStatus".equals(actionName)
                || "CancelProjectionInvite".equals(actionName)
                || "SetPlaybackOptions".equals(actionName)
                || "SetLivePlaybackMode".equals(actionName)
                || "SetImageGroup".equals(actionName)
                || "UpdateImageGroup".equals(actionName)
                || "SetImageGroupCurrentItem".equals(actionName)
                || "GetImageGroupState".equals(actionName)
                || "NextImagePage".equals(actionName)
                || "PreviousImagePage".equals(actionName)
                || "SetImageWindowViewport".equals(actionName)
                || "FocusImageWindow".equals(actionName)
                || "SetImageWindowFullscreen".equals(actionName)
                || "ResetImageWindowViewport".equals(actionName)
                || "GetImageCanvasState".equals(actionName)
                || "StartInteractionChannelV1".equals(actionName)
                || "PreflightWebPageV1".equals(actionName)
                || "ApplyMediaOperationV2".equals(actionName)
                || "StopMediaOperationV2".equals(actionName)
                || "SeekMediaOperationV2".equals(actionName)
                || "GetMediaRenderStatusV2".equals(actionName)
                || "PushOverlayMessage".equals(actionName)
                || "SetOverlayOptions".equals(actionName)
                || "GetOverlayState".equals(actionName)
                || "CancelOverlayMessage".equals(actionName)
                || "ListOverlayCards".equals(actionName)
                // pointer overlay actions
                || "StartPointerOverlay".equals(actionName)
                || "GetPointerOverlayStatus".equals(actionName)
                || "StopPointerOverlay".equals(actionName)
                // image interaction stream actions
                || "StartImageInteractionStream".equals(actionName)
                || "GetImageInteractionStreamStatus".equals(actionName)
                || "StopImageInteractionStream".equals(actionName);
    }

    /**
     * A null identity or a non-positive generation reports NOT_FOUND without asking the store.
     */
    @Override
    public final OperationResult pollSessionState(OperationKey identity, long generation) {
        if (identity == null || generation <= 0L) {
            return OperationResult.NOT_FOUND;
        }
        return activeProjection.findByKey(identity, generation);
    }

    @Override
    public final String getServiceType() {
        return SERVICE_TYPE;
    }

    /**
     * Dispatches one SOAP action by name. Argument errors from any handler, including the invite
     * validators, become a canvas error carrying the exception message; RevisionExhaustedException
     * has its own error; anything else is logged with the action name and answered with fault 501.
     * Unknown names get the invalid action error.
     */
    @Override
    public final String handleAction(String actionName, String requestBody) {
        try {
            if ("StartInteractionChannelV1".equals(actionName)) {
                return ControlService.handleSessionRequest(actionName, requestBody,
                        cache, activeProjection, admissionService);
            } else if ("PreflightWebPageV1".equals(actionName)) {
                // Preflight only checks the URI's admission; a rejection is counted through
                // onRejected and answered as status rejected with the reason.
                String xmlElement = admissionControl.admissionReason(DlnaUtils.extractXmlElement(requestBody, "URI"));
                if (!xmlElement.isEmpty()) {
                    admissionControl.onRejected(xmlElement);
                }
                // Retryable is 1 only for lowMemory, capabilityPending and engineUnavailable.
                return SoapUtils.buildResponse(actionName, "urn:schemas-pelvilia-com:service:CastExtension:2",
                        "<Status>"
                                + (xmlElement.isEmpty() ? "ready" : "rejected")
                                + "</Status><ReasonCode>"
                                + xmlElement
                                + "</ReasonCode><Retryable>"
                                + ("lowMemory".equals(xmlElement)
                                || "capabilityPending".equals(xmlElement)
                                || "engineUnavailable".equals(xmlElement)
                                ? "1"
                                : "0")
                                + "</Retryable>"
                );
            } else if ("SetImageGroup".equals(actionName)) {
                return setImageGroup(actionName, requestBody);
            } else if ("UpdateImageGroup".equals(actionName)) {
                return updateImageGroup(actionName, requestBody);
            } else if ("ApplyMediaOperationV2".equals(actionName)) {
                return successfulSubmitSoapAction(actionName, requestBody);
            } else if ("StopMediaOperationV2".equals(actionName)) {
                return stopSender(actionName, requestBody);
            } else if ("SeekMediaOperationV2".equals(actionName)) {
                return seekCanvas(actionName, requestBody);
            } else if ("GetMediaRenderStatusV2".equals(actionName)) {
                return handleOperationStatus(actionName, requestBody);
            } else if (OverlayCommandHandler.isOverlayAction(actionName)) {
                return argumentParser.handleCommand(actionName, requestBody);
            } else if ("StartPointerOverlay".equals(actionName)
                    || "GetPointerOverlayStatus".equals(actionName)
                    || "StopPointerOverlay".equals(actionName)) {
                return commandQueue2.handleCommand(actionName, requestBody);
            } else if ("StartImageInteractionStream".equals(actionName)
                    || "GetImageInteractionStreamStatus".equals(actionName)
                    || "StopImageInteractionStream".equals(actionName)) {
                return closeState.handleCommand(actionName, requestBody);
            } else if ("GetProtocolInfo".equals(actionName)) {
                // Fixed protocol description, sent as JSON escaped into XML.
                String legacyReceiverProtocolInfo = "{\"protocol\":\"cast-sdk-extension\",\"major\":2,\"minor\":0,\"receiverSdkVersion\":\"1.8.2\",\"minSenderProtocol\":2,\"compatible\":true}";
                return SoapUtils.buildResponse(actionName, "urn:schemas-pelvilia-com:service:CastExtension:2",
                        "<ProtocolInfo>"
                                + SoapUtils.escapeXml(legacyReceiverProtocolInfo)
                                + "</ProtocolInfo>");
            } else if ("GetCapabilities".equals(actionName)) {
                return SoapUtils.buildResponse(actionName, "urn:schemas-pelvilia-com:service:CastExtension:2",
                        "<Capabilities>"
                                + SoapUtils.escapeXml(buildCapabilitiesJson())
                                + "</Capabilities>");
            } else if ("PrepareScreenAdmission".equals(actionName)
                    || "ConfirmScreenAdmission".equals(actionName)
                    || "CancelScreenAdmission".equals(actionName)) {
                return admitScreen(actionName, requestBody);
            } else if ("StartProjectionInvite".equals(actionName)) {
                // The content profile is resolved first, so an invalid profile pair fails before
                // anything else is read.
                int contentProfile = resolveContentProfile(requestBody);
                ReceiverEndpoint request = parseRequest(requestBody);
                // Web page invites must pass resource admission before any live checks; Retryable
                // marks the reasons lowMemory, engineUnavailable and capabilityPending.
                if ("webPage".equalsIgnoreCase(request.manufacturer) || "webPage".equalsIgnoreCase(request.getNonce())) {
                    String resourceAdmissionReason = admissionControl.resourceAdmissionReason();
                    if (!resourceAdmissionReason.isEmpty()) {
                        admissionControl.onRejected(resourceAdmissionReason);
                        return SoapUtils.buildResponse(actionName, "urn:schemas-pelvilia-com:service:CastExtension:2",
                                "<RequestId>" + SoapUtils.escapeXml(request.getDeviceId()) + "</RequestId>"
                                        + "<Status>REJECTED_NOT_READY</Status>"
                                        + "<ReasonCode>" + resourceAdmissionReason + "</ReasonCode>"
                                        + "<Retryable>" + ("lowMemory".equals(resourceAdmissionReason)
                                        || "engineUnavailable".equals(resourceAdmissionReason)
                                        || "capabilityPending".equals(resourceAdmissionReason)
                                        ? "1" : "0")
                                        + "</Retryable><Terminal>1</Terminal>"
                                        + "<RequiredAction>RETRY</RequiredAction>");
                    }
                }
                // The descriptor, if any, must match this invite's identity and negotiated
                // profile.
                LiveTransportPlan transportPlan = parseLiveDescriptor(requestBody, request, contentProfile);
                // The same value SetLivePlaybackMode used as the peer when staging its policy.
                String invocationId = SoapUtils.currentExtra();
                boolean trustedLiveRequest = isLiveSession(request);
                // Validation order: untrusted invite shape, then live transport presence, then
                // system audio control.
                requireTrustedLiveInvite(requestBody, contentProfile, request, trustedLiveRequest);
                requireLiveTransport(request, contentProfile, trustedLiveRequest, transportPlan);
                validateSystemAudioControl(request, transportPlan, trustedLiveRequest);
                // Takes the staged policy out of its slot even when it is not used, so a
                // non-trusted invite discards it.
                BufferPolicy policy = takePendingPrepare(invocationId, trustedLiveRequest);
                ReceiverReadiness state = getState();
                logger.debug("dlna-cast-extension", "projection-invite-start",
                        "requestId=" + request.getDeviceId()
                                + " mediaType=" + request.manufacturer
                                + " transport=" + request.getLocation()
                                + " sourceKind=" + request.getPairingCode()
                                + " requiredPlayerRoute=" + request.getTransport()
                                + " systemAudioRouteEnabled=" + request.secure
                                + " systemAudioEnabled=" + request.local
                                + " state=" + state.getState()
                                + " actionType=" + state.getActionType());
                long started = System.nanoTime();
                String canvasError = DlnaUtils.extractXmlElement(requestBody, "AdmissionId");
                boolean usesAdmission = canvasError != null && canvasError.length() > 0;
                // The admission service's current request and state are captured before
                // startProjection may replace them.
                ReceiverEndpoint admittedRequest = usesAdmission ? admissionService.getCurrentRequest() : null;
                RequestRecord admittedState = usesAdmission
                        ? admissionService.getCurrentState()
                        : null;
                RequestRecord state2;
                try {
                    state2 = admissionService.startProjection(request, state,
                            usesAdmission ? canvasError : null,
                            DlnaUtils.extractXmlElement(requestBody, "AdmissionToken"),
                            DlnaUtils.extractXmlElement(requestBody, "AdmissionBinding"));
                } catch (IllegalArgumentException ex) {
                    // With an admission id the failure is reported to the sender instead of as a canvas error.
                    if (usesAdmission && canvasError.length() != 0) {
                        return SoapUtils.buildResponse(actionName, "urn:schemas-pelvilia-com:service:CastExtension:2",
                                "<AdmissionError>"
                                        + SoapUtils.escapeXml(ex.getMessage())
                                        + "</AdmissionError>");
                    }
                    throw ex;
                }
                // If the admission was accepted but the request is no longer current, another
                // owner took over during the call.
                if (usesAdmission && !state2.isTerminal() && !admissionService.isCurrent(request)) {
                    return SoapUtils.buildResponse(actionName, "urn:schemas-pelvilia-com:service:CastExtension:2",
                            "<AdmissionError>SCREEN_ADMISSION_OWNER_CHANGED</AdmissionError>");
                }
                // When an earlier admitted request for another device or with a different
                // connectTimeoutMillis was still live and this request is now current, the earlier
                // one is passed to the store's isDuplicate with its own values, its sender is
                // warned if this request is invalid, and state is published.
                if (usesAdmission
                        && admittedRequest != null
                        && admittedState != null
                        && !admittedState.isTerminal()
                        && (!admittedRequest.getDeviceId().equals(request.getDeviceId())
                        || admittedRequest.connectTimeoutMillis != request.connectTimeoutMillis)
                        && admissionService.isCurrent(request)) {
                    activeProjection.isDuplicate(admittedRequest.connectTimeoutMillis, admittedRequest.readTimeoutMillis, admittedRequest.appId);
                    if (!request.isValid() && admittedRequest.isValid()) {
                        admissionState.notifyWarning(admittedRequest.getDeviceId());
                    }
                    canvasState.session.publishState();
                }
                if (state2 != null && !state2.isTerminal()) {
                    // Each non-terminal invite gets a new token from the sequence counter.
                    long token = nextSequence();
                    if (request.isValid() && admissionService.isCurrent(request)) {
                        admissionState.dispatch(request);
                    }
                    if (renderer != null) {
                        renderer.setTrustedLowLatency(trustedLiveRequest);
                        // This second call leaves the flag at trustedLiveRequest &&
                        // isLiveRequest(request), which equals trustedLiveRequest because
                        // isLiveSession already requires isLiveRequest.
                        renderer.setTrustedLowLatency(trustedLiveRequest && isLiveRequest(request));
                        // The descriptor plan, possibly null, is given to the renderer for every
                        // non-terminal invite.
                        renderer.setLiveTransport(transportPlan);
                    }
                    // Only trusted live sessions apply the mode, buffer, audio route and transport
                    // settings.
                    if (trustedLiveRequest) {
                        handleStateRequest(requestBody, contentProfile, policy);
                        if (renderer != null) {
                            renderer.setLiveSystemAudioRoute(request.secure);
                            renderer.setLiveSystemAudio(request.local);
                        }
                        applyTransport(request, contentProfile, transportPlan);
                    }
                    // The live configuration is staged under the token and the expiry timer armed;
                    // completeInvite undoes both.
                    offerEvent(token, request.getDeviceId());
                    scheduleInviteExpiry(request, token);
                } else {
                    // A terminal result releases any reservation at once, with restart true.
                    completeInvite(request.getDeviceId(), state2, true);
                }
                logger.debug("dlna-cast-extension", "projection-invite-finish",
                        "requestId=" + request.getDeviceId()
                                + " elapsedMs=" + ((System.nanoTime() - started) / 1000000L)
                                + " status=" + state2.getState()
                                + " reason=" + state2.sender);
                return buildConflictXml(actionName, state2);
            } else if ("GetCastSessionStatus".equals(actionName)) {
                String sessionId = DlnaUtils.extractXmlElement(requestBody, "SessionId");
                // SenderGeneration must be a positive integer.
                long senderGeneration = parsePositiveLong(DlnaUtils.extractXmlElement(requestBody, "SenderGeneration"), "SenderGeneration");
                return buildStatusXml(actionName, canvasMode.find(senderGeneration, sessionId));
            } else if ("GetProjectionStatus".equals(actionName)) {
                String xmlElement = DlnaUtils.extractXmlElement(requestBody, "RequestId");
                RequestRecord state2 = admissionService.stateFor(xmlElement);
                // Polling the status also releases the reservation once the request is terminal.
                completeInvite(xmlElement, state2, false);
                return buildConflictXml(actionName, state2);
            } else if ("SetPlaybackOptions".equals(actionName)) {
                String effectiveEndBehavior = DlnaUtils.extractXmlElement(requestBody, "EndBehavior");
                String extractXmlElement2 = DlnaUtils.extractXmlElement(requestBody, "Scope");
                // The host resolves the effective end behavior, which the reply reports.
                canvasHost.setEndPolicy(effectiveEndBehavior, extractXmlElement2);
                return SoapUtils.buildResponse(actionName, "urn:schemas-pelvilia-com:service:CastExtension:2",
                        "<EffectiveEndBehavior>" + canvasHost.effectiveMode() + "</EffectiveEndBehavior>");
            } else if ("SetLivePlaybackMode".equals(actionName)) {
                if (hasContentProfile(requestBody)) {
                    throw new IllegalArgumentException("ContentProfile is only valid in StartProjectionInvite.");
                }
                // Example: Mode smooth gives latency mode 2 with BufferPolicy.REGULAR_LIVE; other
                // values go through parseLatencyMode and resolveBufferConfig.
                String applyNextInvite = resolveModeValue(requestBody);
                boolean contentProfile = isSmoothProfile(applyNextInvite);
                int latencyMode = contentProfile ? 2 : CastHelpers.parseLatencyMode(applyNextInvite);
                BufferPolicy resolveBufferConfig = contentProfile
                        ? BufferPolicy.REGULAR_LIVE
                        : resolveBufferConfig(latencyMode, requestBody);
                // Staged for the next invite from the same peer, not applied to the running
                // session.
                setLivePlaybackMode(resolveBufferConfig, SoapUtils.currentExtra());
                // The reply reports the staged policy's values, and EffectiveTiming states that
                // they apply before the next invite is prepared.
                return SoapUtils.buildResponse(actionName, "urn:schemas-pelvilia-com:service:CastExtension:2",
                        "<Applied>1</Applied><EffectiveMode>"
                                + CastHelpers.latencyModeName(latencyMode)
                                + "</EffectiveMode><EffectiveContentProfile>"
                                + CastHelpers.contentTypeString(resolveBufferConfig.getStreamCount())
                                + "</EffectiveContentProfile><EffectiveTiming>before_next_projection_invite_prepare</EffectiveTiming>"
                                + "<MinBufferMs>" + resolveBufferConfig.getPrefillMs() + "</MinBufferMs>"
                                + "<MinBufferFloorMs>" + resolveBufferConfig.getReserveMs() + "</MinBufferFloorMs>"
                                + "<MaxBufferMs>" + resolveBufferConfig.getMaxBufferMs() + "</MaxBufferMs>"
                                + "<BufferForPlaybackMs>" + resolveBufferConfig.getLowWatermarkMs() + "</BufferForPlaybackMs>"
                                + "<BufferForPlaybackAfterRebufferMs>" + resolveBufferConfig.getTargetMs() + "</BufferForPlaybackAfterRebufferMs>");
            } else if ("GetImageGroupState".equals(actionName)) {
                return getImageGroupState(actionName);
            } else if ("GetImageCanvasState".equals(actionName)) {
                return getImageCanvasState(actionName);
            } else if ("FocusImageWindow".equals(actionName)) {
                // FocusImageWindow goes to handleWindowRequest, while ResetImageWindowViewport
                // goes to focusWindow below.
                return handleWindowRequest(actionName, requestBody);
            } else if ("SetImageWindowFullscreen".equals(actionName)) {
                return setFullscreen(actionName, requestBody);
            } else if ("SetImageWindowViewport".equals(actionName)) {
                return setImageFit(actionName, requestBody);
            } else if ("ResetImageWindowViewport".equals(actionName)) {
                return focusWindow(actionName, requestBody);
            } else if ("SetImageGroupCurrentItem".equals(actionName)) {
                return selectImage(actionName, requestBody);
            } else if ("NextImagePage".equals(actionName)) {
                return nextPage(actionName, requestBody);
            } else if ("PreviousImagePage".equals(actionName)) {
                return previousPage(actionName, requestBody);
            } else if ("ConfirmProjectionPreemption".equals(actionName)) {
                String recordState = DlnaUtils.extractXmlElement(requestBody, "RequestId");
                String recordElement = DlnaUtils.extractXmlElement(requestBody, "ConflictId");
                // ConflictRevision must be a positive integer.
                long parseXmlLong = parsePositiveLong(DlnaUtils.extractXmlElement(requestBody, "ConflictRevision"), "ConflictRevision");
                long elapsedMillis = System.nanoTime();
                logger.debug("dlna-cast-extension", "projection-preemption-confirm-start",
                        "requestId=" + recordState
                                + " conflictRevision=" + parseXmlLong);
                // The current request before confirmation, compared below with the one after it.
                ReceiverEndpoint xmlElement2 = admissionService.getCurrentRequest();
                // The stopper is built over this service and handed in with the confirmation.
                RequestRecord stateForElement = admissionService.confirmPendingWithResource(recordState, recordElement, parseXmlLong, new AvTransportStopper(this));
                if (stateForElement.getState() == RequestState.REJECTED_NOT_READY) {
                    // A not-ready rejection is counted with its reason.
                    admissionControl.onRejected(stateForElement.sender);
                }
                // On success the new current request is dispatched when it is the confirmed one.
                // If the old request was preempted and belonged to another device, it is first
                // passed to isDuplicate, and when the new request is not dispatched the old one's
                // sender is warned instead.
                if (stateForElement.getState() == RequestState.READY_TO_RECEIVE || stateForElement.getState() == RequestState.ACCEPTED_PREPARING_UI) {
                    ReceiverEndpoint xmlElement3 = admissionService.getCurrentRequest();
                    RequestRecord state3 = xmlElement2 == null ? null : admissionService.stateFor(xmlElement2.getDeviceId());
                    boolean preempted = state3 != null && state3.getState() == RequestState.PREEMPTED;
                    if (preempted && xmlElement3 != null && !xmlElement2.getDeviceId().equals(xmlElement3.getDeviceId())) {
                        activeProjection.isDuplicate(xmlElement2.connectTimeoutMillis, xmlElement2.readTimeoutMillis, xmlElement2.appId);
                    }
                    if (xmlElement3 != null && recordState.equals(xmlElement3.getDeviceId()) && xmlElement3.isValid()) {
                        admissionState.dispatch(xmlElement3);
                    } else if (preempted && xmlElement2.isValid()) {
                        admissionState.notifyWarning(xmlElement2.getDeviceId());
                    }
                    canvasState.session.publishState();
                }
                logger.debug("dlna-cast-extension", "projection-preemption-confirm-finish",
                        "requestId=" + recordState
                                + " conflictRevision=" + parseXmlLong
                                + " elapsedMs=" + ((System.nanoTime() - elapsedMillis) / 1000000L)
                                + " status=" + stateForElement.getState()
                                + " reason=" + stateForElement.sender);
                return buildConflictXml(actionName, stateForElement);
            } else if ("CancelProjectionInvite".equals(actionName)) {
                String xmlElement = DlnaUtils.extractXmlElement(requestBody, "RequestId");
                // Cancelling also drops any staged live playback mode.
                clearPending();
                RequestRecord cancelled = admissionService.cancelRequest(xmlElement);
                completeInvite(xmlElement, cancelled, false);
                return buildConflictXml(actionName, cancelled);
            }
            // Names without a branch here get the invalid action error.
            return DlnaUtils.invalidActionError();
        } catch (RevisionExhaustedException ex) {
            return DlnaUtils.imageRevisionExhaustedError();
        } catch (IllegalArgumentException ex) {
            return DlnaUtils.canvasError(ex.getMessage());
        } catch (Exception ex) {
            logger.error("dlna-cast-extension", "action-failed",
                    "action=" + actionName + " error=" + ex.getClass().getSimpleName()
                            + " message=" + ex.getMessage(), ex);
            return SoapUtils.buildFault("501", ex.getMessage());
        }
    }

    /**
     * Creates a sender handle whose SessionValidity refers back to the handle itself; the holder
     * is filled after construction because the validity object must exist before the handle.
     */
    public final SenderHandle createSession(OperationKey identity, MediaSource2 mediaItem, FlagState mediaControl,
                                            SessionStore activeProjection, long operationId, long generation, long requestId) {
        AtomicReference<SenderHandle> holder = new AtomicReference<>();
        SessionValidity validity = new SessionValidity(this, holder, activeProjection, operationId, generation, requestId);
        SenderHandle imageGroup = new SenderHandle(identity, 0L, mediaControl, mediaItem, validity);
        // From here on the validity object can reach its handle.
        holder.set(imageGroup);
        return imageGroup;
    }

    /**
     * Applies an enabled content profile code: it stores the code as the host's secondary state
     * with primary state 2, bumps the host epoch, and forces the renderer's transport profile. 0
     * and codes that are not enabled do nothing.
     */
    public final void applyStateCode(int stateCode) {
        if (stateCode == 0 || !CastHelpers.isModeEnabled(stateCode)) {
            return;
        }
        synchronized (canvasHost) {
            if (CastHelpers.isModeEnabled(stateCode)) {
                canvasHost.secondaryState = stateCode;
                canvasHost.primaryState = 2;
                // The epoch wraps from Long.MAX_VALUE to 1, so it never becomes 0 or negative.
                canvasHost.lastEpoch = canvasHost.lastEpoch == Long.MAX_VALUE ? 1L : canvasHost.lastEpoch + 1L;
            }
        }
        PlaybackSession session = renderer;
        if (session != null) {
            session.forceTransportProfile(stateCode);
        }
    }

    /**
     * Marks the admission request active, with a fixed status message, only when it is the
     * placeholder request that is current and not terminal; stale entries are expired first in the
     * same monitor hold.
     */
    public final void logProjectionActive(ImageGroup imageGroup, MediaSource2 mediaItem, ReceiverEndpoint request) {
        RequestRecord record;
        synchronized (admissionService) {
            admissionService.expireStale();
            record = request != null && request == admissionService.currentRequest
                    && admissionService.currentState != null
                    && !admissionService.currentState.isTerminal()
                    && ProjectionSession.isPlaceholderRequest(request)
                    ? admissionService.markActive("图片组投屏正在播放")
                    : null;
        }
        // Logs only when marking produced an ACTIVE record.
        if (record != null && record.state == RequestState.ACTIVE) {
            logger.debug("dlna-cast-extension", "projection-active",
                    "requestId=" + record.requestId
                            + " groupId=" + (String) imageGroup.groupId
                            + " type=" + (mediaItem == null ? "" : mediaItem.type));
        }
    }

    /**
     * Creates or finds the store record for an attempt; callers read the holder's size and
     * hasSingleEntry as in successfulSubmitSoapAction.
     */
    @Override
    public final PlaybackControlHolder getCurrentMediaUrl(MediaItemCard payload) {
        return activeProjection.createRecord((OperationKey) payload.identity, (String) payload.payloadFingerprint,
                (String) payload.mediaKind, (MediaSource2) payload.mediaItem);
    }

    /**
     * Drives one single-media operation for the record at now. It returns the record as soon as
     * the sender handle is inactive, the record no longer matches the attempt, or it is terminal;
     * otherwise it passes the same gates as image groups, gives the record code 4 for images or 5
     * for other kinds, prepares the media and plays it.
     */
    @Override
    public final OperationResult getProjectionPayload(MediaItemCard payload, long now) {
        // Non-positive timestamps report NOT_FOUND without touching the store.
        if (now <= 0L) {
            return OperationResult.NOT_FOUND;
        }
        SessionStore store = activeProjection;
        OperationKey key = (OperationKey) payload.identity;
        SenderHandle group = store.findSession(key, now);
        OperationResult current = store.findByKey(key, now);
        if (!group.isActive() || !matchesCommand(current, payload)) {
            return current;
        }
        if (PlaybackStates.isTerminal(current.code)) {
            return current;
        }

        store.isAllowed(key, now, 2, "");
        if ("LEGAL_CONSENT_REQUIRED".equals(capabilityProvider.getSenderStatus().actionType)) {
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
        // The handle's activity is checked again after the entry is recorded.
        if (!group.isActive()) {
            return store.findByKey(key, now);
        }

        store.isAllowed(key, now, "image".equals((String) payload.mediaKind) ? 4 : 5, "");
        current = store.findByKey(key, now);
        // Re-read after the code change, so a record that no longer matches or has finished is not
        // prepared.
        if (!matchesCommand(current, payload) || PlaybackStates.isTerminal(current.code)) {
            return current;
        }
        try {
            SessionEndpoint coordinator = canvasState;
            MediaSource2 mediaItem = (MediaSource2) payload.mediaItem;
            SessionFlags target = group.resolve();
            PlaybackSession session = coordinator.session;
            // Prepared at speed 1.0 with the sender's flags.
            session.prepare(PlaybackRequest.fromSource(mediaItem), 1.0F, false, target, SessionFlags.EMPTY);
            OperationResult loaded = store.findByKey(key, now);
            // Play follows only while the record still matches and is not terminal, and only when
            // payload.loading is set or the kind is image.
            if (matchesCommand(loaded, payload) && !PlaybackStates.isTerminal(loaded.code)
                    && (payload.loading || "image".equals((String) payload.mediaKind))) {
                canvasState.session.play(group.resolve(), false);
            }
        } catch (RuntimeException e) {
            // A runtime failure passes code 8 with playbackFailed to the store and is rethrown.
            store.isAllowed(key, now, 8, "playbackFailed");
            throw e;
        }

        OperationResult terminal = store.findByKey(key, now);
        if (terminal.retryable) {
            int stage = terminal.code;
            // Playback already finished while it was being started.
            if (stage == 9 || stage == 10) {
                canvasState.requestStop(group, true);
                terminal = store.findByKey(key, now);
            }
        }
        return terminal;
    }

    /**
     * Picks the renderer's live transport strategy for a trusted live invite. A topology 3 plan
     * decides from its rtpDelivery; otherwise an enabled forced profile gives 2 unless
     * pausedAuthStream holds; otherwise request.maxSenders decides, with 3 or 4 turned into 2 when
     * the request does not require auth, and 1 used only for requests that look live or RTSP.
     */
    public final void applyTransport(ReceiverEndpoint request, int stage, LiveTransportPlan liveTransportPlan) {
        PlaybackSession session = renderer;
        if (session == null) {
            return;
        }
        boolean pausedAuthStream = request.requiresAuth && request.maxSenders == 3 && stage != 3
                && liveTransportPlan != null
                && liveTransportPlan.topology == 1;
        if (liveTransportPlan != null && liveTransportPlan.topology == 3) {
            String strategy = liveTransportPlan.rtpDelivery;
            // rtpUdpUnicast gives 3, rtpTcpInterleaved 2 and anything else 1, the same codes
            // parseRequest uses.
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
        if (mode == 3 || mode == 4) {
            // Example: maxSenders 4 with requiresAuth false gives 2; with requiresAuth true it
            // stays 4.
            mode = request.requiresAuth ? mode : 2;
        }
        if (mode == 1) {
            String manufacturer = lowerOrEmpty(request.manufacturer);
            String protocol = lowerOrEmpty(request.location);
            String payload = lowerOrEmpty(request.pairingCode);
            boolean rtspPull = manufacturer.contains("live") || manufacturer.contains("rtsp")
                    || protocol.contains("live") || protocol.contains("rtsp")
                    || "camera".equals(payload) || "screen".equals(payload) || "window".equals(payload);
            // Mode 1 is not set for requests that do not look like live or RTSP pulls.
            if (!rtspPull) {
                return;
            }
        }
        session.setLiveTransportStrategy(mode);
    }

    /**
     * Decides whether the sender's projection binding allows playback. An inactive handle fails
     * and an unbound key passes; a handle with media control passes only when that control is the
     * admission service's current, sendable one for this key in a non-terminal state, and the
     * request is then marked active; other handles ask ensurePlaying for an ACTIVE record.
     */
    public final boolean isProjectionBusy(OperationKey identity, String mediaKind, SenderHandle session) {
        if (!session.isActive()) {
            return false;
        }
        if (identity == null || !identity.isBound()) {
            return true;
        }
        FlagState imageGroup = session.flags;
        if (imageGroup != null) {
            boolean active = false;
            synchronized (admissionService) {
                // Stale entries are expired before matching, within one monitor hold.
                admissionService.expireStale();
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

    /**
     * Publishes a canvas state for the shown media to the renderer. It does nothing without a
     * renderer, when the canvas source changed since the caller captured it, or when no group is
     * active; the renderer call and the event sink sample happen after the lock is released.
     */
    public final void onCanvasChanged(CanvasState request, MediaSource2 mediaItem) {
        PlaybackSession session = renderer;
        if (session == null) {
            return;
        }
        ImageSessionCheck reconcile;
        SenderHandle imageGroup;
        synchronized (lock) {
            ImageGroup snapshot = canvasHost.activeImageGroup();
            if (canvas != mediaItem || snapshot == null) {
                return;
            }
            imageGroup = (SenderHandle) snapshot.options;
            reconcile = createSession(request);
        }
        session.publishImageUpdate(request, imageGroup.resolve());
        createCanvas(reconcile);
    }

    /**
     * Applies a trusted invite's live mode from the request body, which arrives as action. An
     * enabled content profile is applied as a state code. Otherwise the Mode/PlaybackMode value
     * decides: none applies the staged buffer policy if there is one, smooth applies state code 3,
     * and any other value is stored as the host's latency mode with a buffer policy read from the
     * body.
     */
    public final void handleStateRequest(
            String action,
            int mode,
            BufferPolicy bufferConfig) {

        if (CastHelpers.isModeEnabled(mode)) {
            applyStateCode(mode);
            return;
        }

        String resolvedMode =
                resolveModeValue(action);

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
            // Secondary state 1 goes with an explicit latency mode; the epoch wraps from
            // Long.MAX_VALUE to 1 as in applyStateCode.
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

    /**
     * Adopts canvas changes made on the renderer's side. The renderer's media, revision and canvas
     * are read before taking the lock; under it the canvas is updated only when every condition
     * below holds, and a check for sending is returned when the content changed.
     */
    public final ImageSessionCheck reconcileCanvas() {
        PlaybackSession session = renderer;
        if (session == null) {
            return null;
        }
        MediaSource2 current = session.getCurrentMedia();
        long revision = renderer.errorCount;
        String mediaId;
        if (current == null) {
            mediaId = "";
        } else {
            // The media's userAgent value is compared with the canvas source's to tell that both
            // describe the same media.
            mediaId = current.userAgent;
        }
        CanvasState rendered = renderer.mediaSessionHolder.currentCanvas();
        // Negative revisions count as 0.
        long confirmed = Math.max(0L, revision);
        if (mediaId == null) {
            mediaId = "";
        }
        if (rendered == null) {
            rendered = CanvasState.EMPTY;
        }
        synchronized (lock) {
            cast.extension.ImageGroup imageCanvas = canvasHost.activeFrameSource();
            ImageGroup imageGroup = canvasHost.activeImageGroup();
            MediaSource2 active = canvas;
            // Only adopt the renderer's canvas when nothing is pending and it reflects the confirmed revision.
            if (imageCanvas == null || imageGroup == null || ((AtomicReference) eventListenerRef.owner).get() != null
                    || confirmed != confirmedRevision || active == null
                    || !active.userAgent.equals(mediaId)
                    || !renderer.isRevisionCurrent(confirmed, ((SenderHandle) imageGroup.options).resolve())) {
                return null;
            }
            // Content key and revision are taken before applying, so a change can be detected.
            String before = imageCanvas.toSnapshot().contentKey();
            long beforeRevision = imageCanvas.revision;
            imageCanvas.applySnapshot(rendered);
            CanvasState after = imageCanvas.toSnapshot();
            if (!before.equals(after.contentKey())) {
                // The canvas revision advances only when applying the rendered state changes its
                // signature; a newer rendered revision (a committed zoom) is taken as it is.
                if (imageCanvas.revision == beforeRevision) {
                    imageCanvas.revision += 1L;
                }
                return createSession(after);
            }
        }
        return null;
    }

    /**
     * Runs a canvas command in three phases. Under lock it checks the revision in the request body
     * (the expectedRevision parameter), applies the selector to a copy and, if the content
     * changes, registers the copy as the single pending apply with a new generation. Without the
     * lock it publishes the copy to the renderer and waits up to 1500 ms. Under lock again it
     * commits only if the renderer reported exactly this canvas and the apply is still pending and
     * not failed; otherwise the renderer is rolled back and a 501 fault returned.
     */
    public final String applyImageCanvas(String action, String expectedRevision, boolean announce, WindowSelector selector) {
        WindowState window;
        CanvasApply apply;
        synchronized (lock) {
            cast.extension.ImageGroup imageCanvas = canvasHost.activeFrameSource();
            if (imageCanvas == null) {
                throw new IllegalArgumentException("image canvas is not set.");
            }
            if (!matchesRevision(expectedRevision, imageCanvas)) {
                return SoapUtils.buildFault("402", "IMAGE_CANVAS_REVISION_CONFLICT");
            }
            // The selector works on a copy, so the live canvas is untouched until the commit.
            cast.extension.ImageGroup target = imageCanvas.copy();
            window = selector.select(target);
            CanvasState current = imageCanvas.toSnapshot();
            CanvasState requested = target.toSnapshot();
            // No change in content: any pending apply is failed as a no-op and the current state
            // is reported as applied without touching the renderer.
            if (current.contentKey().equals(requested.contentKey())) {
                CanvasApply pending = (CanvasApply) ((AtomicReference) eventListenerRef.owner).get();
                if (pending != null) {
                    pending.fail("image_canvas_noop");
                }
                return buildAppliedResponse(action, window, current);
            }
            SessionDiagnostics diagnostics = eventListenerRef;
            AtomicLong sequence;
            long previous;
            long next;
            // Next apply generation; wraps back to 1 after Long.MAX_VALUE.
            do {
                // Example: a counter at 41 gives generation 42, and one at Long.MAX_VALUE gives 1,
                // so generation 0 is never issued.
                sequence = (AtomicLong) diagnostics.state;
                previous = sequence.get();
                next = 1L;
                if (previous != Long.MAX_VALUE) {
                    next = 1L + previous;
                }
            } while (!sequence.compareAndSet(previous, next));
            apply = new CanvasApply(next, imageCanvas, target);
            // Only one apply is pending at a time; the one it replaces is failed.
            CanvasApply superseded = (CanvasApply) ((AtomicReference) diagnostics.owner).getAndSet(apply);
            if (superseded != null) {
                superseded.fail("focus_superseded");
            }
        }
        // The target snapshot is taken once and used both for publishing and for the reply.
        CanvasState targetCanvas = apply.target.toSnapshot();
        try {
            PlaybackSession session = renderer;
            long applyGeneration = apply.generation;
            SessionDiagnostics callback = new SessionDiagnostics(this, apply);
            delegate.Delegate canvasRenderer = session.mediaSessionHolder;
            app.capability.LoaderParams rendererState = ((SessionEndpoint) canvasRenderer.host).snapshot();
            // A renderer that is not primed is given nothing; the callback is completed with a
            // skipped result for this generation.
            if (!rendererState.primed) {
                callback.complete(ApplyResult.skipped(applyGeneration, targetCanvas));
            } else {
                canvasRenderer.claim(rendererState);
                // The renderer gets the target canvas at its current position, with reportApplied
                // to report back.
                canvasRenderer.publish(rendererState, targetCanvas, rendererState.positionUs,
                        reportApplied(rendererState.source, applyGeneration, callback));
            }
        } catch (RuntimeException e) {
            // A renderer exception fails the apply, so it is rolled back below.
            apply.fail("renderer_apply_failed");
        }
        boolean await;
        try {
            // Waits at most 1500 ms for the renderer's report.
            await = apply.completion.await(Math.max(0L, 1500L), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the apply failed.
            Thread.currentThread().interrupt();
            apply.fail("renderer_apply_interrupted");
            await = false;
        }
        ApplyResult result = apply.result;
        boolean confirmed;
        if (await && apply.failure.length() == 0 && result != null && result.applied) {
            CanvasState expected = apply.target.toSnapshot();
            long applyGeneration = apply.generation;
            // Confirmed only when the renderer reports this generation and a canvas id, layout and
            // revision equal to the target's.
            confirmed = result.generation == applyGeneration
                    && ((String) result.canvasId).equals(expected.canvasId)
                    && ((String) result.layoutKey).equals(expected.layout)
                    && result.revision == expected.revision;
        } else {
            confirmed = false;
        }
        String response;
        ImageSessionCheck check;
        synchronized (lock) {
            // Committed only while this apply is still the pending one and the host accepts
            // swapping its canvas from the one the apply started on to the target.
            if (confirmed && apply.failure.length() == 0
                    && ((AtomicReference) eventListenerRef.owner).get() == apply
                    && canvasHost.swapFrameSource(apply.source, apply.target)) {
                ((AtomicReference) eventListenerRef.owner).compareAndSet(apply, null);
                response = buildAppliedResponse(action, window, targetCanvas);
                check = createSession(targetCanvas);
            } else {
                response = null;
                check = null;
            }
            // An uncommitted apply that is still pending is removed; while it stays pending,
            // reconcileCanvas adopts nothing.
            if (response == null && ((AtomicReference) eventListenerRef.owner).get() == apply) {
                ((AtomicReference) eventListenerRef.owner).compareAndSet(apply, null);
            }
        }
        if (response != null) {
            // The renderer may already hold newer state; a reconciled check for the same epoch and
            // revision replaces the one built above.
            ImageSessionCheck latest = reconcileCanvas();
            if (latest != null && check != null && latest.expectedEpoch == check.expectedEpoch
                    && latest.source.revision == check.source.revision) {
                check = latest;
            }
            scheduleSend(check, announce);
            if (check != null) {
                targetCanvas = check.source;
            }
            // The reply describes the window as it is in the final canvas, or as the selector
            // returned it when it is not found there.
            WindowState refreshed = targetCanvas.findWindow(window.windowId);
            return buildAppliedResponse(action, refreshed != null ? refreshed : window, targetCanvas);
        }
        abandonApply(apply);
        // Failure reason in order: the apply's own failure, then a result that did not match, then
        // no result within the wait.
        String reason = apply.failure.length() > 0 ? apply.failure
                : await ? "renderer_completion_mismatch" : "renderer_completion_timeout";
        logger.warn("dlna-cast-extension", "image-canvas-not-applied",
                "generation=" + apply.generation + " windowId=" + window.windowId + " reason=" + reason);
        // The fault text names focus only for FocusImageWindow.
        return SoapUtils.buildFault("501",
                "FocusImageWindow".equals(action) ? "image focus was not applied." : "image canvas was not applied.");
    }

    /**
     * Runs on the renderer's main thread after it took the published canvas: reports the canvas it
     * now shows to the waiting apply.
     */
    public static Runnable reportApplied(final app.image.ImageRenderer renderer, final long generation,
            final SessionDiagnostics callback) {
        return new Runnable() {
            @Override
            public void run() {
                // Reads the canvas the renderer shows when the runnable runs, not the one that was
                // published.
                CanvasState shown = renderer.canvasState();
                callback.complete(new ApplyResult(true, generation, shown.canvasId, shown.layout, shown.revision));
            }
        };
    }

    /** An apply that was not committed: the renderer goes back to the canvas it started from. */
    public final void abandonApply(CanvasApply apply) {
        rollbackImageCanvas(new PendingResult(apply.generation, apply.source, apply.target));
    }

    /** Fails the pending canvas apply, if any, so that it can never commit. */
    public final void cancelPendingApply(String reason) {
        CanvasApply pending = (CanvasApply) ((AtomicReference) eventListenerRef.owner).getAndSet(null);
        if (pending != null) {
            pending.fail(reason);
        }
    }

    /**
     * Turns the page forward or back with the viewport reset for the new page; trigger is passed
     * on to rebuildSlots. Returns false when the group cannot move; otherwise it rebuilds the
     * canvas under lock and commits after releasing it.
     */
    public final boolean turnImagePage(int trigger, boolean forward) {
        PlaybackSession session = renderer;
        ViewportConfig zoom;
        if (session == null) {
            zoom = ViewportConfig.DEFAULT;
        } else {
            // The renderer's viewport preference supplies the fit mode for the new page.
            zoom = session.getViewportConfig();
        }
        boolean turned;
        ImageGroup published;
        CanvasState publishedCanvas;
        MediaSource2 publishedMedia;
        synchronized (lock) {
            ImageGroup imageGroup = requireImageGroup();
            cast.extension.ImageGroup imageCanvas = canvasHost.activeFrameSource();
            if (imageCanvas == null) {
                throw new IllegalArgumentException("image canvas is not set.");
            }
            WindowState activeWindow = imageCanvas.toSnapshot().getFocusedWindow();
            turned = true;
            ZoomState viewport;
            if (activeWindow == null) {
                viewport = null;
            } else {
                ZoomState current = imageCanvas.toSnapshot().getFocusedWindow().zoom;
                int fitMode = current.baseFitMode;
                // Keep modes 2 and 3; otherwise fall back to the zoom preference, defaulting to 1.
                if (fitMode != 2 && fitMode != 3) {
                    // Example: a window in mode 4 with a preference of 2 turns to 2; with a
                    // preference of 4 or a null preference it turns to 1; mode 1 stays 1.
                    if (fitMode != 1 && zoom != null) {
                        fitMode = zoom.fitMode;
                        if (fitMode != 2 && fitMode != 3) {
                            fitMode = 1;
                        }
                    } else {
                        fitMode = 1;
                    }
                }
                // A page turn resets the scale to 1.0 and centres the view, keeping the scale
                // limits.
                viewport = new ZoomState(fitMode, 1.0F, 0.5F, 0.5F, current.minScale, current.maxScale);
            }
            boolean moved;
            if (forward) {
                // Same forward rule as nextPage: one page ahead, wrapping only when the group
                // loops.
                int next = imageGroup.currentIndex + imageGroup.windowCount;
                if (next < ((List) imageGroup.items).size()) {
                    imageGroup.currentIndex = next;
                    moved = true;
                } else if (!imageGroup.loop) {
                    moved = false;
                } else {
                    imageGroup.currentIndex = 0;
                    moved = true;
                }
            } else {
                moved = imageGroup.advance();
            }
            if (!moved) {
                return false;
            }
            // Unlike notifyImageEvent, this also clears the pending slot.
            cancelPendingApply("image_page_changed");
            canvasHost.activeFrameSource().rebuildSlots(imageGroup, viewport, forward, trigger);
            replaceCanvas(currentSource(imageGroup));
            published = mirrorSelection(imageGroup);
            publishedCanvas = canvasHost.activeFrameSource().toSnapshot();
            publishedMedia = canvas;
        }
        commitSession(published, publishedCanvas, publishedMedia, true, true);
        return turned;
    }

    /**
     * Moves a record to its child state with the given reason. When that is the first transition
     * into code 9, or replaces an ended_normally code 9 with another reason, the end is reported:
     * the event publisher may be stopped, the event sink warned and a stop requested for the
     * sender. Records that are not retryable report NOT_FOUND.
     */
    @Override
    public final OperationResult startSession(OperationKey identity, long operationId, String source,
                                                   String endpoint, String reason, String detail) {
        SessionStore store = activeProjection;
        OperationResult previous = store.findByKey(identity, operationId);
        if (!previous.retryable) {
            return OperationResult.NOT_FOUND;
        }
        SenderHandle handle = store.findSession(identity, operationId);
        MediaSource2 boundMedia = handle.mediaItem;
        // A handle without media falls back to the renderer's current media.
        MediaSource2 mediaItem = boundMedia == null ? renderer.currentMedia : boundMedia;
        // generation is saved so that, under the publisher's monitor, a new operation begun
        // meanwhile can be seen.
        long observedGeneration = generation;
        boolean tracking = eventSink.hasPending(mediaItem);
        OperationResult result = store.findChild(operationId, identity, reason == null ? "" : reason);
        if (handle != SenderHandle.INACTIVE && result.retryable && result.code == 9
                && (previous.code != 9
                || "ended_normally".equals(previous.reasonCode) && !"ended_normally".equals(result.reasonCode))) {
            SenderHandle unbound = SenderHandle.UNBOUND;
            // The handle's ended flag turns true once, so the end is reported once per tracked
            // handle; the unbound handle skips that check.
            if (handle == unbound || handle.isTracked() && handle.ended.compareAndSet(false, true)) {
                UpnpEventPublisher publisher = presenceState;
                if (publisher != null) {
                    synchronized (publisher) {
                        // The publisher is stopped only if no new operation began and the canvas
                        // is absent or still the ended media.
                        if (generation == observedGeneration
                                && (handle == unbound || canvas == null || canvas == mediaItem)) {
                            publisher.stop();
                        }
                    }
                }
                eventSink.onWarning(source == null ? "" : source, endpoint, mediaItem,
                        detail == null ? "" : detail, handle);
                if (handle.isTracked()) {
                    canvasState.requestStop(handle, tracking);
                }
            }
        }
        return result;
    }

    /**
     * Invite tokens; each call returns a value one higher than the last.
     */
    public final long nextSequence() {
        return ((AtomicLong) commandExecutor.secondary).incrementAndGet();
    }

    /**
     * Confirms the renderer's revision for a canvas source so that reconcileCanvas may adopt later
     * renderer changes. Renderer state is read before the lock; the revision is stored only when
     * the source is still current, a group is active, the renderer says the revision is current
     * for the group's sender, and both sides name the same media.
     */
    public final void confirmCanvasRevision(MediaSource2 mediaItem) {
        PlaybackSession session = renderer;
        if (session != null && mediaItem != null) {
            MediaSource2 current = session.getCurrentMedia();
            long revision = renderer.errorCount;
            synchronized (lock) {
                ImageGroup imageGroup = canvasHost.activeImageGroup();
                if (canvas == mediaItem && imageGroup != null
                        && renderer.isRevisionCurrent(revision, ((SenderHandle) imageGroup.options).resolve())
                        && current != null && mediaItem.userAgent.equals(current.userAgent)) {
                    confirmedRevision = revision;
                }
            }
        }
    }

    /** The session's position and duration; zero without a session. */
    public final report.PositionReport currentClock() {
        PlaybackSession session = renderer;
        return session == null ? new report.PositionReport(0L, 0L, 0L, -1L, -1L, null) : session.getPositionReport();
    }

    /**
     * Keeps the newest position snapshot. Nothing is recorded while both position and duration are
     * zero or negative. The stored reference must never hold null, since its fields are read
     * without a check; PlaybackProgress.EMPTY is the empty value.
     */
    public final void recordPosition(long sequence, String source) {
        report.PositionReport clock = currentClock();
        PlaybackAdapter adapter = commandExecutor;
        long duration = clock.durationMs;
        long position = clock.positionMs;
        if (position > 0L || duration > 0L) {
            PlaybackProgress snapshot = new PlaybackProgress(sequence, clock.positionMs, clock.durationMs, source);
            // Replace the stored snapshot only with a newer one, retrying when another thread swapped it first.
            while (true) {
                AtomicReference reference = (AtomicReference) adapter.primary;
                PlaybackProgress stored = (PlaybackProgress) reference.get();
                long storedSequence = stored.sequence;
                long newSequence = snapshot.sequence;
                // Example: stored sequence 5 at 1000 of 5000 ms. A sequence 4 snapshot is dropped,
                // a sequence 5 snapshot at 1200 of 5000 replaces it, one at 900 of 5000 is
                // dropped, and any sequence 6 snapshot replaces it.
                if (newSequence < storedSequence) {
                    return;
                }
                long storedDuration = stored.duration;
                long storedPosition = stored.position;
                // With the same position and duration, a snapshot from another named source does
                // not replace the stored one; the same source, or an unnamed stored source, is
                // replaced.
                if (storedPosition == position && storedDuration == duration) {
                    String storedSource = stored.source;
                    if (storedSource.length() > 0 && !storedSource.equals(snapshot.source)) {
                        return;
                    }
                } else if (stored != PlaybackProgress.EMPTY) {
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
                // compareAndSet fails only when another thread swapped the reference; the outer
                // loop then re-reads and checks against the new value.
                do {
                    if (reference.compareAndSet(stored, snapshot)) {
                        return;
                    }
                } while (reference.get() == stored);
            }
        }
    }

    /** Native RTSP is advertised only while the native runtime reports itself healthy. */
    public static boolean isNativeRtspAvailable() {
        return app.cast.CastReceiver.isNativeRtspHealthy();
    }
    /**
     * Builds the GetCapabilities JSON from device facts (API level, heap, decoders, viewport,
     * output size), receiver readiness, admission state and live mode. The live-video features
     * that need native RTSP share one condition: native RTSP healthy while the renderer reports
     * playing.
     */
    public final String buildCapabilitiesJson() {
        int api = 23;
        try {
            // API 23 is assumed when Build.VERSION cannot be read.
            api = Build.VERSION.SDK_INT;
        } catch (Throwable ignored) {}

        // Multiple image windows, up to 6, are advertised from API 23; older devices get 1.
        int maxWindows = api >= 23 ? 6 : 1;

        ReceiverReadiness ct = capabilityProvider.getSenderStatus();

        long mem = LegacyPlayerUtils.availableHeapBytes();
        
        BitMatrix capabilities = BitMatrix.detect();

        ViewportConfig viewport = renderer == null ? ViewportConfig.DEFAULT : renderer.getViewportConfig();
        // Unknown viewport sizes are reported as 1920 x 1080.
        int displayWidth = viewport.viewportWidth > 0 ? viewport.viewportWidth : 1920;
        int displayHeight = viewport.viewportHeight > 0 ? viewport.viewportHeight : 1080;

        boolean nativeRtspAvailable = isNativeRtspAvailable();
        Budget outputSize = displayState.currentSnapshot();
        ServiceModule admission = admissionControl;
        CastHandler moduleRegistry = cache;
        String receiverApp = receiverAppProvider.toJson();

        boolean overlayConfirm = "OVERLAY_CONFIRM".equals(ct.actionType);
        boolean backgroundAutoLaunch = ct.canDirectPlay || "AUTO_LAUNCH".equals(ct.actionType);

        // Heap tiers: 0 or less is unknown and reported as NORMAL, below 96 MiB is CRITICAL, below
        // 192 MiB CONSTRAINED. Example: 100 MiB is CONSTRAINED.
        String memoryTier = mem <= 0 ? "NORMAL"
                : mem < 96L * 1024 * 1024 ? "CRITICAL"
                : mem < 192L * 1024 * 1024 ? "CONSTRAINED" : "NORMAL";

        // Prefetch strategy by heap: below 64 MiB SINGLE_BUFFER, below 128 MiB CURRENT_ONLY, below
        // 256 MiB CURRENT_NEXT, otherwise and when unknown CURRENT_PREVIOUS_NEXT; 100 MiB gives
        // CURRENT_ONLY.
        String imageStrategy = mem <= 0 ? "CURRENT_PREVIOUS_NEXT"
                : mem < 64L * 1024 * 1024 ? "SINGLE_BUFFER"
                : mem < 128L * 1024 * 1024 ? "CURRENT_ONLY"
                : mem < 256L * 1024 * 1024 ? "CURRENT_NEXT"
                : "CURRENT_PREVIOUS_NEXT";
        int effectiveLatencyMode;
        // Without a renderer the live mode comes from the host state, read under the host's
        // monitor.
        if (renderer == null) {
            synchronized (canvasHost) {
                effectiveLatencyMode = canvasHost.primaryState;
            }
        } else {
            effectiveLatencyMode = renderer.liveConfig.modeCode();
        }
        int forceTcpContentProfile = getQueuedCount();
        boolean experimentalTransport = renderer != null && renderer.isPlaying();

        String danmakuJson = "{\"available\":true,\"version\":1,\"modes\":[\"scroll\",\"top\",\"bottom\"],\"maxLength\":50,\"maxRatePerSender\":1,\"aggregateRate\":10,\"nicknameMaxLength\":16,\"supportsNicknameDisplay\":true,\"fontScales\":[75,100,125,150],\"speedFactors\":[50,75,100,150,200],\"localSwitchPriority\":true,\"enabled\":"
                + argumentParser.state.getOptions().enabled + "}";
        String cardJson = "{\"available\":true,\"version\":1,\"maxCards\":8,\"maxPerAnchor\":3,\"titleMaxLength\":20,\"contentMaxLength\":100,\"anchors\":[\"topLeft\",\"topRight\",\"bottomLeft\",\"bottomRight\",\"topCenter\",\"bottomCenter\"],\"backgrounds\":[\"opaque\",\"translucent\",\"transparent\"],\"sizes\":[\"normal\",\"large\"],\"enabled\":"
                + argumentParser.state.getOptions().cardEnabled + "}";
        String interactionStreamJson = "{\"available\":" + (closeState.active != SyncEngine.NONE)
                + ",\"protocolVersion\":1,\"transports\":[\"websocket\"],\"supportedContentKinds\":[\"image\",\"document\"],\"supportedInputs\":[\"wheel\",\"trackpad\",\"drag\",\"scrollbar\",\"keyboard\",\"zoom\",\"receiverTouch\"],\"supportsBoundaryPage\":true,\"supportsReconnect\":true,\"maxEventRateHz\":60,\"maxClientFrameBytes\":4096,\"maxCommitResultBytes\":32768,\"maxReliableQueueDepth\":32}";
        String webPageTag = liveStrategy.tag;
        if (outputSize == null) {
            outputSize = Budget.EMPTY;
        }
        if (receiverApp == null) {
            receiverApp = "{}";
        }
        // A zero mode or profile is reported as 1.
        if (effectiveLatencyMode == 0) {
            effectiveLatencyMode = 1;
        }
        if (forceTcpContentProfile == 0) {
            forceTcpContentProfile = 1;
        }
        if (danmakuJson == null) {
            danmakuJson = "{}";
        }
        if (cardJson == null) {
            cardJson = "{}";
        }
        if (interactionStreamJson == null) {
            interactionStreamJson = "{}";
        }
        if (webPageTag == null) {
            webPageTag = "";
        }

        CapabilityInfo mediaOperationV2Capability = admission.capability();
        boolean multiWindow = maxWindows > 1;
        String caker = ct.toJson();
        String nsureProjectionOverlayPermission = ct.actionType;
        boolean needsUserAction = ct.needsUserAction;

        // Game and regular live modes both need native RTSP plus UDP transport support.
        boolean gameMode = nativeRtspAvailable && experimentalTransport;
        boolean regularMode = nativeRtspAvailable && experimentalTransport;
        boolean systemAudioControl = nativeRtspAvailable && experimentalTransport;
        boolean regularSystemAudio = systemAudioControl && regularMode;
        boolean gameSystemAudio = systemAudioControl && gameMode;
        int runtimeSystemAudioControlVersion = regularSystemAudio || gameSystemAudio ? 1 : 0;

        DecoderInfo h264 = (DecoderInfo) capabilities.avcDecoder;
        // The output size counts only with positive limit and window, and decoder limits only with
        // positive width, height and fps.
        boolean hasOutputSize = outputSize != null && outputSize.limit > 0 && outputSize.window > 0;
        boolean hasDecoderLimits = h264 != null && h264.maxWidth > 0 && h264.maxHeight > 0 && h264.maxFps > 0;
        String videoProfileJson;
        if (!hasOutputSize && !hasDecoderLimits) {
            videoProfileJson = "";
        } else {
            StringBuilder profile = new StringBuilder();
            profile.append("\"videoProfileCapabilityVersion\":1,");
            if (hasOutputSize) {
                int width = outputSize.limit;
                int height = outputSize.window;
                // Full HD needs at least 1920 on the long side and 1080 on the short side in
                // either orientation: 2560 x 1440 recommends 1920 x 1080, and 1280 x 720
                // recommends 1280 x 720.
                boolean fullHd = Math.max(width, height) >= 1920 && Math.min(width, height) >= 1080;
                profile.append("\"systemOutputWidth\":");
                profile.append(width);
                profile.append(",\"systemOutputHeight\":");
                profile.append(height);
                profile.append(",\"systemOutputSource\":\"systemOutput\",\"recommendedMaxWidth\":");
                profile.append(fullHd ? 1920 : 1280);
                profile.append(",\"recommendedMaxHeight\":");
                profile.append(fullHd ? 1080 : 720);
                profile.append(",\"recommendedMaxFps\":30,");
            }
            profile.append("\"videoProfileScopes\":[");
            boolean hasScope = false;
            // Scopes are comma-joined by tracking whether one was already written.
            if (regularMode) {
                DlnaUtils.appendSessionJson(profile, "regular", "[\"standard\"]", "[\"camera\"]",
                        "nativeRtsp", h264, hasDecoderLimits);
                profile.append(',');
                DlnaUtils.appendSessionJson(profile, "regular", "[\"standard\",\"document\"]",
                        "[\"screen\",\"window\"]", "nativeRtsp", h264, hasDecoderLimits);
                hasScope = true;
            }
            if (h264 != null && h264.supported) {
                if (hasScope) {
                    profile.append(',');
                }
                DlnaUtils.appendSessionJson(profile, "regular", "[\"video\"]",
                        "[\"screen\",\"window\"]", "legacyExo", h264, hasDecoderLimits);
                hasScope = true;
            }
            if (gameMode) {
                if (hasScope) {
                    profile.append(',');
                }
                DlnaUtils.appendSessionJson(profile, "game", "[\"standard\"]",
                        "[\"screen\",\"window\"]", "nativeRtsp", h264, hasDecoderLimits);
            }
            // The fragment ends with a comma because it is spliced in before gameModeSources.
            videoProfileJson = profile.append("],").toString();
        }
        // Lists whichever of the regular and game system-audio modes are available.
        String runtimeSystemAudioModes = TextUtil.concat(gameSystemAudio
                ? "{\"experienceMode\":\"game\",\"contentProfiles\":[\"standard\"],\"sources\":[\"screen\",\"window\"]}"
                : "", "]",
                new StringBuilder("[")
                .append(regularSystemAudio
                ? "{\"experienceMode\":\"regular\",\"contentProfiles\":[\"standard\",\"document\"],\"sources\":[\"screen\",\"window\"]}"
                : "").append(regularSystemAudio && gameSystemAudio ? "," : ""));

        StringBuilder json = new StringBuilder(4096);
        // requiredAction is escaped for JSON by hand, backslash first, so the escapes added after
        // it are not doubled.
        json.append("{\"device\":{\"androidApi\":").append(api)
            .append("},\"receiverApp\":").append(receiverApp)
            .append(",\"receiverAvailability\":").append(caker)
            .append(",\"screenAdmissionVersion\":1")
            .append(",\"screenAdmissionSourceKinds\":[\"screen\",\"window\"]")
            .append(",\"projection\":{")
                .append("\"supportsInvite\":true")
                .append(",\"supportsUiReadyAck\":true")
                .append(",\"supportsOverlayConfirm\":").append(overlayConfirm)
                .append(",\"supportsBackgroundAutoLaunch\":").append(backgroundAutoLaunch)
                .append(",\"supportsPlaybackSessionStatus\":true")
                .append(",\"supportsPreemptionNotice\":true")
                .append(",\"requiresUserAction\":").append(needsUserAction)
                .append(",\"requiredAction\":\"").append(nsureProjectionOverlayPermission.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n")).append("\"")
                .append(",\"uiReadyTimeoutMs\":8000")
                .append(",\"statusPollIntervalMs\":300,\"terminalStatusTtlMs\":60000")
            .append("},\"sessionControl\":{\"protocols\":[\"cast-session/1\"],\"required\":true,\"playbackCompletionVersion\":1,\"getCastSessionStatusVersion\":1},\"mediaOperationV2\":{\"available\":true,\"contractMajor\":2,\"supportsApply\":true,\"supportsStop\":true,\"supportsSeek\":true,\"supportsStatus\":true,\"projectionBoundMediaOperationV1\":true,\"supportedMediaKinds\":[\"image\",\"imageGroup\",\"video\",\"hls\",\"rtsp\",\"audio\"").append(mediaOperationV2Capability.available ? ",\"webPage\"" : "").append("],\"terminalStatuses\":[\"receiverRendered\",\"firstFrameConfirmed\",\"renderFailed\",\"stopped\",\"disconnected\"]},\"image\":{");
        // Image limits are fixed except display size, memory tier, prefetch tier and the
        // multi-window flags.
        json.append("\"displayWidth\":").append(displayWidth)
            .append(",\"displayHeight\":").append(displayHeight)
            .append(",\"memoryTier\":\"").append(memoryTier).append("\"")
            .append(",\"recommendedImageMaxWidth\":1920")
            .append(",\"recommendedImageMaxHeight\":1080")
            .append(",\"recommendedMaxDecodedPixels\":2073600")
            .append(",\"recommendedPhotoMaxPixels\":2073600")
            .append(",\"recommendedDocumentShortEdgeMax\":1920")
            .append(",\"recommendedDocumentMaxPixels\":4147200")
            .append(",\"supportedFormats\":[\"image/jpeg\",\"image/png\"]")
            .append(",\"preferredFormat\":\"image/jpeg\"")
            .append(",\"supportsOriginalFidelity\":false")
            .append(",\"supportsSequence\":true")
            .append(",\"supportsSequencePreload\":true")
            .append(",\"supportsDeferredImageAssets\":true")
            .append(",\"deferredImageAssetVersion\":1")
            .append(",\"supportsImageGroupUpdate\":true")
            .append(",\"imageGroupUpdateVersion\":1")
            .append(",\"supportsImageQueuePrefetch\":true")
            .append(",\"memoryPrefetchTier\":\"").append(imageStrategy).append("\"")
            .append(",\"diskCacheSupported\":true")
            .append(",\"diskCacheBudgetBytes\":33554432")
            .append(",\"imageQueueWindow\":3")
            .append(",\"supportsLoop\":true")
            .append(",\"supportsMultiWindow\":").append(multiWindow)
            .append(",\"maxImageWindows\":").append(maxWindows)
            .append(",\"supportsWindowFocusByRemote\":").append(multiWindow)
            .append(",\"supportsWindowZoomPan\":true")
            .append(",\"supportsWindowFullscreen\":").append(multiWindow)
            .append(",\"supportsRemoteViewportControl\":true")
            .append(",\"supportsCanvasStateQuery\":true")
            .append(",\"imageCanvasStateSync\":{\"version\":1,\"eventHintVersion\":1,\"supportsCanvasRevisionHint\":true,\"minMergeIntervalMs\":100,\"conflictProtection\":true}")
            .append(",\"imageViewportContractVersion\":2")
            .append(",\"supportsAppliedViewportState\":true")
            .append(",\"supportedFitModes\":[\"fitInside\",\"fitWidth\",\"fitHeight\",\"actualSize\"]")
            .append(",\"supportsLocalManualViewport\":true")
            .append(",\"supportsTouchZoomPan\":true")
            .append("},\"video\":{")
            .append("\"supportedFormats\":");

        // Collect video MIME types from the http-get protocol-info entries.
        Set<String> videoFormats = new LinkedHashSet<>();
        // Each protocol-info entry has colon-separated fields with the MIME type third; only
        // http-get entries with video/ or application/ types are kept, deduplicated in first-seen
        // order. Example: http-get:*:video/mp4:* adds video/mp4.
        for (String protocolInfo : DlnaUtils.buildProtocolInfo(capabilities).split(",")) {
            String[] parts = protocolInfo.split(":", 4);
            String mimeType = parts[2];
            if ("http-get".equals(parts[0]) && (mimeType.startsWith("video/") || mimeType.startsWith("application/"))) {
                videoFormats.add(mimeType);
            }
        }
        // A comma is written before every entry after the first.
        StringBuilder formatsJson = new StringBuilder("[");
        for (String mimeType : videoFormats) {
            if (formatsJson.length() > 1) {
                formatsJson.append(',');
            }
            formatsJson.append('"');
            formatsJson.append(mimeType);
            formatsJson.append('"');
        }
        json.append(formatsJson.append(']').toString())
            .append(",\"decoders\":");
        String h264Json = DecoderInfo.toJson((DecoderInfo) capabilities.avcDecoder, "h264");
        DecoderInfo h265 = (DecoderInfo) capabilities.hevcDecoder;
        // supportedCodecs appears both inside decoders and at the video level.
        json.append("{\"h264\":" + h264Json + ",\"h265\":" + DecoderInfo.toJson(h265, "h265")
                + ",\"supportedCodecs\":" + capabilities.supportedCodecList() + "}")
            .append(",\"supportedCodecs\":").append(capabilities.supportedCodecList())
            .append(",\"supportsH264\":");
        DecoderInfo h264Status = (DecoderInfo) capabilities.avcDecoder;
        json.append(h264Status.supported)
            .append(",\"supportsH264Hardware\":").append(h264Status.hardwareLikely)
            .append(",\"supportsH265\":").append(h265.supported)
            .append(",\"supportsH265Hardware\":").append(h265.hardwareLikely)
            .append(",\"supportsStayOnLastFrame\":true")
            .append(",\"defaultEndBehavior\":\"auto\"")
            .append(",\"supportedEndBehaviors\":[\"auto\",\"exitOnEnd\",\"stayOnLastFrame\"]")
            .append("},\"liveVideo\":{")
            .append("\"supportsPlaybackMode\":true")
            .append(",\"supportedPlaybackModes\":[\"default\",\"low_latency\"]")
            .append(",\"defaultPlaybackMode\":\"default\"")
            .append(",\"currentPlaybackMode\":\"").append(CastHelpers.latencyModeName(effectiveLatencyMode)).append("\"")
            .append(",\"forceTcpContentProfileVersion\":2")
            .append(",\"forceTcpContentProfiles\":[\"standard\",\"video\",\"document\"]")
            .append(",\"liveTransportVersion\":1")
            .append(",\"liveTransportTopologies\":").append(nativeRtspAvailable ? "[\"videoOnly\",\"splitAvTcp\",\"coupledAvTcp\"]" : "[\"videoOnly\",\"coupledAvTcp\"]")
            .append(",\"gameModeVersion\":").append(gameMode ? 1 : 0)
            .append(",\"gameModeVideoProfileRecommendationVersion\":").append(gameMode ? 1 : 0)
            .append(",\"gameModeRecommendedMaxWidth\":").append(gameMode ? 1920 : 0)
            .append(",\"gameModeRecommendedMaxHeight\":").append(gameMode ? 1080 : 0)
            .append(",\"gameModeRecommendedMaxFps\":").append(gameMode ? 30 : 0)
            .append(",").append(videoProfileJson)
            .append("\"gameModeSources\":").append(gameMode ? "[\"screen\",\"window\"]" : "[]")
            .append(",\"gameModeCaptureBackends\":").append(gameMode ? "[\"desktopDuplicationD3d11\",\"screenCaptureKitVideoToolbox\",\"harmonyAvScreenCapture\"]" : "[]")
            .append(",\"gameModePlayerRoutes\":").append(gameMode ? "[\"nativeRtsp\"]" : "[]")
            .append(",\"gameModeMediaTransports\":").append(gameMode ? "[\"videoRtpUdp\",\"audioRtpUdp\",\"rtcpUdp\"]" : "[]")
            .append(",\"gameModeAudioCodecs\":").append(!gameMode ? "[]" : nativeRtspAvailable ? "[\"aacLc\",\"opusLowDelay\"]" : "[\"aacLc\"]")
            .append(",\"gameModeCongestionFeedback\":").append(gameMode ? "[\"ccfb\"]" : "[]")
            .append(",\"gameModeVideoRecovery\":").append(gameMode ? "[\"nack\",\"rtx\",\"pli\",\"castSessionKeyframe\",\"frameIdentityV1\"]" : "[]")
            .append(",\"regularModeVersion\":").append(regularMode ? 3 : 0)
            .append(",\"regularModeProfiles\":").append(regularMode ? "[\"standard\",\"document\"]" : "[]")
            .append(",\"regularModeSources\":").append(regularMode ? "[\"camera\",\"screen\",\"window\"]" : "[]")
            .append(",\"regularModePlayerRoutes\":").append(regularMode ? "[\"nativeRtsp\"]" : "[]")
            .append(",\"regularModeMediaTransports\":").append(regularMode ? "[\"rtpUdpUnicast\"]" : "[]")
            .append(",\"regularModeAudioCodecs\":").append(regularMode ? (nativeRtspAvailable ? "[\"aacLc\",\"opusLowDelay\"]" : "[\"aacLc\"]") : "[]")
            .append(",\"regularModeSplitAv\":").append(regularMode)
            .append(",\"regularModeGenerationFallback\":").append(regularMode)
            .append(",\"runtimeSystemAudioControlVersion\":").append(runtimeSystemAudioControlVersion)
            .append(",\"runtimeSystemAudioModes\":").append(runtimeSystemAudioModes)
            .append(",\"nativeRtspAvailable\":").append(nativeRtspAvailable)
            .append(",\"tcpRecoveryEpochVersion\":1")
            .append(",\"currentForceTcpContentProfile\":\"").append(CastHelpers.contentTypeString(forceTcpContentProfile)).append("\"")
            .append(",\"supportsRuntimeModeSwitch\":");
        // Runtime mode switching is advertised as off, and the mode must be set before play.
        json.append(false);
        json.append(",\"requiresModeBeforePlay\":");
        json.append(true);
        json.append(",\"supportsTransportStrategy\":");
        json.append(true);
        json.append(",\"supportedTransportStrategies\":");
        // UDP strategies are advertised only under the experimental transport condition;
        // udpExperimentEnabled itself is reported false.
        json.append(experimentalTransport
                ? "[\"exoplayer_default\",\"force_tcp\",\"force_udp\",\"auto_udp_then_tcp\"]"
                : "[\"exoplayer_default\",\"force_tcp\"]");
        json.append(",\"experimentalTransportStrategies\":");
        json.append(experimentalTransport
                ? "[\"force_udp\",\"auto_udp_then_tcp\"]"
                : "[]");
        json.append(",\"defaultTransportStrategy\":\"");
        json.append("exoplayer_default");
        json.append("\",\"supportsUdpLowLatency\":");
        json.append(experimentalTransport);
        json.append(",\"udpExperimentEnabled\":");
        json.append(false);
        json.append(",\"transportFallbackPolicy\":\"");
        json.append("force_tcp");
        json.append("\",\"screenSystemAudio\":");
        json.append(true);
        json.append(",\"rtspAudioCodecs\":[\"AAC_LC\"]");
        json.append(",\"liveAudioCapabilityVersion\":");
        json.append(1);
        json.append(",\"rtspAudioCodecsByPlayer\":{\"nativeRtsp\":");
        json.append(nativeRtspAvailable ? "[\"AAC_LC\",\"OPUS\"]" : "[]");
        json.append(",\"legacyExo\":[\"AAC_LC\"]}");
        json.append(",\"nativeRtspOpusDecoderBackend\":\"");
        json.append(nativeRtspAvailable ? "bundled_libopus" : "none");
        json.append("\"");
        json.append(",\"rtspMultiTrack\":true},\"danmaku\":");
        json.append(danmakuJson);
        json.append(",\"card\":");
        json.append(cardJson);
        json.append(",\"pointerOverlay\":{\"available\":true,\"protocolVersion\":1,\"transports\":[\"websocket\"],\"supportedContentKinds\":[\"image\",\"document\",\"screen\",\"window\"],\"supportsRealtime\":true,\"supportsMediaSync\":true,\"supportsClickEffects\":true,\"supportsCursorShapes\":true,\"cursorAppearanceVersion\":2,\"supportsCursorBitmap\":true,\"cursorBitmapFormats\":[\"png\"],\"maxCursorAssetDimension\":128,\"maxCursorAssetBytes\":65536,\"supportsReconnect\":true,\"maxEventRateHz\":60,\"maxReliableQueueDepth\":64},\"imageInteractionStream\":");
        json.append(interactionStreamJson);
        json.append(",\"interactionChannel\":");

        StringBuilder channel = new StringBuilder("{\"protocolVersion\":1,\"transport\":\"websocket\",\"subprotocol\":\"cast-interaction.v1\",\"modules\":[");
        boolean first = true;
        // Only modules whose control is available are listed, in the map's iteration order, which
        // ConcurrentHashMap does not fix.
        for (ServiceModule module : (Collection<ServiceModule>) ((ConcurrentHashMap) moduleRegistry.payload).values()) {
            if (!module.controlAvailable()) {
                continue;
            }
            if (!first) {
                channel.append(',');
            }
            channel.append("{\"moduleId\":\"");
            channel.append(module.moduleId());
            channel.append("\",\"protocolVersion\":");
            channel.append(module.protocolVersion());
            channel.append('}');
            first = false;
        }
        json.append(channel.append("]}").toString());
        // Closes the top-level object after the webPage status and tag.
        json.append(",\"webPage\":").append(mediaOperationV2Capability.statusJson).append(webPageTag).append("}");
        return json.toString();
    }

    /**
     * Returns a check only when a group, a session and a canvas are all present and the source
     * serializes to the same JSON as the current session snapshot. Otherwise it returns null. The
     * check captures generation as read at this moment.
     */
    public final ImageSessionCheck createSession(CanvasState source) {
        ImageGroup currentGroup = canvasHost.activeImageGroup();
        cast.extension.ImageGroup currentSession = canvasHost.activeFrameSource();
        if (currentGroup != null && currentSession != null && canvas != null
                && source.toJson().equals(currentSession.toSnapshot().toJson())) {
            // Callers in this class call it while holding lock, so group, canvas and generation
            // are read together.
            return new ImageSessionCheck(this, source, canvas, (SenderHandle) currentGroup.options,
                    generation, currentSession);
        }
        return null;
    }

    /**
     * Resets the publisher's state under its monitor; nothing happens without a publisher.
     */
    public final void flush() {
        UpnpEventPublisher stateRef = presenceState;
        if (stateRef != null) {
            synchronized (stateRef) {
                stateRef.resetState();
            }
        }
    }

    /**
     * Stages the invite's live configuration under token, on the session's live buffer or, while
     * there is no session, on the canvas host; the reservation is kept until the invite completes.
     */
    public final void offerEvent(long token, String requestId) {
        PlaybackSession player = renderer;
        long hostToken = 0L;
        if (player == null) {
            canvasHost.offer(token);
            // When the renderer holds the token instead, hostToken stays 0, and completeInvite
            // releases that 0 on the host.
            hostToken = token;
        } else {
            player.liveBuffer.offer(token);
        }
        ((AtomicReference) commandExecutor.inviteSlot).set(new InviteReservation(requestId, token, hostToken));
    }

    /**
     * Releases the live configuration staged for an invite once the request is terminal. The
     * reservation must belong to operationId or, when restartRequest is set, have an empty request
     * id. The token is removed from the renderer's live buffer or the host, and once no pending
     * token remains the slot is emptied, the expiry timer cancelled and admissionState told.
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
        String key = operationId == null ? "" : operationId;
        InviteReservation pendingRelease = (InviteReservation) ((AtomicReference) commandExecutor.inviteSlot).get();
        if (!pendingRelease.requestId.equals(key) && (!restartRequest || pendingRelease.requestId.length() != 0)) {
            pendingRelease = null;
        }
        if (pendingRelease == null) {
            return;
        }
        PlaybackSession player = renderer;
        release: {
            if (player == null) {
                canvasHost.release(pendingRelease.hostToken);
            } else {
                long token = pendingRelease.token;
                synchronized (player) {
                    // If the renderer no longer holds the token, publishing and the host release
                    // are skipped, but the slot check below still runs.
                    if (player.liveBuffer.removePending(token) == null) {
                        break release;
                    }
                    player.logStatus("pending live configuration cleared before prepare");
                }
                player.publishState();
                canvasHost.release(pendingRelease.hostToken);
            }
        }
        PositionTracker state = getSnapshot();
        // Any pending token on renderer or host keeps the reservation in the slot.
        boolean offlineOrRegionallyBlocked = state.minimum > 0L || state.maximum > 0L;
        if (!offlineOrRegionallyBlocked) {
            AtomicReference slot = (AtomicReference) commandExecutor.inviteSlot;
            InviteReservation empty = InviteReservation.EMPTY;
            do {
                // The slot is cleared only while it still holds this reservation, so a newer
                // invite's reservation stays.
                if (slot.compareAndSet(pendingRelease, empty)) {
                    inviteExpiryTimer.cancelIfTag(pendingRelease.requestId);
                    admissionState.reportError(pendingRelease.requestId);
                    return;
                }
            } while (slot.get() == pendingRelease);
        }
    }

    /**
     * Drops a live mode staged by SetLivePlaybackMode.
     */
    public final void clearPending() {
        ((AtomicReference) commandExecutor.pendingRequest).set(null);
    }

    /**
     * Always empties the staged slot, and returns its policy only when accept is set, the entry is
     * at most 10,000 ms old and the same non-blank peer staged it. Example: an entry staged 12 s
     * earlier is discarded and null returned.
     */
    public final BufferPolicy takePendingPrepare(String key, boolean accept) {
        long nanoTime = System.nanoTime();
        AtomicReference slot = (AtomicReference) commandExecutor.pendingRequest;
        BufferPolicy media = null;
        StagedMediaEntry entry = (StagedMediaEntry) slot.getAndSet(null);
        if (entry != null && accept) {
            // A negative age is refused as well.
            long age = nanoTime - entry.createdNanos;
            // Staged media is only handed out within ten seconds of being stored.
            if (age >= 0L && TimeUnit.NANOSECONDS.toMillis(age) <= Math.max(0L, 10000L)) {
                String trimmed = key.trim();
                if (trimmed.length() != 0 && entry.key.equals(trimmed)) {
                    media = entry.media;
                }
            }
        }
        return media;
    }

    /**
     * Loads a group into the renderer. A single-window group is queued whole; otherwise the
     * current page's items are prepared as one multi-window render: player state is reset under
     * the player's monitor, an effective window count and a reason are chosen, and the items go to
     * the image renderer or wait as a pending request until one attaches.
     */
    public final void prepareImageGroup(ImageGroup imageGroup, CanvasState source) {
        if (renderer == null) {
            return;
        }
        if (imageGroup.windowCount == 1) {
            ArrayList canvases = new ArrayList<>();
            for (ImageItem snapshot : (List<ImageItem>) imageGroup.items) {
                canvases.add(snapshot.toDisplayItem());
            }
            canvasState.loadImageQueue(canvases, imageGroup.currentIndex, null, (SenderHandle) imageGroup.options);
            return;
        }
        ArrayList canvases = new ArrayList<>();
        for (ImageItem snapshot : (List<ImageItem>) imageGroup.currentWindow()) {
            canvases.add(snapshot.toDisplayItem());
        }
        SessionEndpoint host = canvasState;
        int windowSize = imageGroup.windowCount;
        SenderHandle options = (SenderHandle) imageGroup.options;
        PlaybackSession player = host.session;
        SessionFlags flags = options.resolve();
        int effectiveWindowCount;
        String reason;
        int playbackState;
        PlayerAdapter adapter;
        ImageRenderer imageRenderer;
        long generation;
        synchronized (player) {
            // Nothing is loaded for a sender whose flags are not valid.
            if (!flags.isValid()) {
                return;
            }
            // An earlier pending image request is dropped before the new one.
            player.clearPendingImage();
            if (canvases.isEmpty()) {
                return;
            }
            player.playbackMode = flags;
            player.cancelStopGrace();
            // A new media generation; the callbacks created below are tagged with it.
            player.nextMediaGeneration();
            player.beginRenderAttempt("image group prepare");
            generation = player.mediaGeneration;
            player.stopIntent = false;
            player.stopIssued = false;
            player.currentMedia = (MediaSource2) canvases.get(0);
            playbackState = 2;
            player.playbackStage = playbackState;
            player.bufferedPositionMs = 0L;
            player.seekTracker.requestedMs = -1L;
            player.seekTracker.startedAtMs = 0L;
            player.seekTracker.source = SeekSource.UNKNOWN;
            player.positionMs = 0L;
            player.videoSize = VideoFormat.DEFAULT;
            player.refreshCapabilities();
            player.restoreState = null;
            player.firstFrameRendered = false;
            adapter = player.adapter;
            long availableMemory = LegacyPlayerUtils.availableHeapBytes();
            effectiveWindowCount = LegacyPlayerUtils.effectiveWindowCount(windowSize, availableMemory);
            // Both counts are clamped to 1..6 for choosing the reason only.
            int requested = Math.max(1, Math.min(6, windowSize));
            int effective = Math.max(1, Math.min(6, effectiveWindowCount));
            // Example: 8 windows reduced to 6 gives max-window-limit; 4 windows reduced to 2 with
            // 40 MiB free gives low-memory (under 64 MiB but not under 32 MiB); 4 reduced to 2
            // with ample memory gives window-count-degraded.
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
            player.logStatus("prepare image group count=" + canvases.size() + " windowCount=" + windowSize
                    + " effectiveWindowCount=" + effectiveWindowCount + " reason=" + reason);
            if (player.imageRenderer == null) {
                // No renderer yet: keep the request until one attaches.
                player.pendingImageRequest = new LoadRequest(null, 2, null, new ArrayList<>(canvases), windowSize,
                        effectiveWindowCount, reason, 0, source, false, player.mediaGeneration);
                player.logStatus("prepare image group awaiting renderer count=" + canvases.size());
                imageRenderer = null;
            } else {
                imageRenderer = player.imageRenderer;
            }
        }
        if (adapter != null) {
            adapter.setAnalyticsListener(player.adapterToken(adapter, generation, true));
        }
        // State is emitted and published after the player's monitor is released.
        player.emitState(playbackState);
        player.publishState();
        if (imageRenderer != null) {
            // The items are loaded, then a ready action for the canvas is posted to the renderer's
            // main thread, both tagged with the generation.
            imageRenderer.loadItems(canvases, windowSize, effectiveWindowCount, reason, generation,
                    player.imageToken(imageRenderer, generation, false));
            MatchCondition callback = player.imageToken(imageRenderer, generation, false);
            SessionTask readyAction = new SessionTask(imageRenderer, source, 2);
            imageRenderer.runOnMain(new PlayerTaskRunnable(29, imageRenderer, callback, readyAction));
        }
        // As for a single image, play follows the prepare: the renderer's play shows the laid-out
        // grid (PLAYING), or waits in the pending request until a renderer attaches.
        player.play(flags, false);
    }

    public final ReceiverReadiness getState() {
        return capabilityProvider.getSenderStatus();
    }

    /**
     * Reports whether the receiver UI can show the media. A bound key asks the admission service
     * for that operation's state and waits while it is preparing. Without one, a receiver that can
     * play directly passes, one that is not visible or whose action type is not AUTO_LAUNCH fails,
     * and otherwise an internal invite is started and waited on.
     */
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
                            + " mediaRevision=" + senderMessage.ttlMillis
                            + " status=" + castPlayer);
            // READY_TO_RECEIVE or ACTIVE passes at once; states other than the two preparing ones
            // fail.
            if (castPlayer == RequestState.READY_TO_RECEIVE || castPlayer == RequestState.ACTIVE) {
                return true;
            }
            if (castPlayer != RequestState.ACCEPTED_PREPARING_UI
                    && castPlayer != RequestState.PREPARING_UI) {
                return false;
            }
            PlaybackControlHolder activeRenderer = pendingResults.awaitReady(admissionService, senderMessage.operationId);
            // A holder of size 1 means ready.
            return activeRenderer.size == 1;
        }
        ReceiverReadiness currentState = capabilityProvider.getSenderStatus();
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
        // Label built from media kind, wall time and thread id, used as the request id of the
        // internal invite.
        String mediaLabel = "cast-extension-v2-" + mediaType + "-" + System.currentTimeMillis() + "-"
                + Thread.currentThread().getId();
        logger.debug(TAG, "ui-invite-start",
                "action=" + pageType + " requestId=" + mediaLabel
                        + " state=" + castBundle + " actionType=" + forcePlayer);
        long startedAt = System.nanoTime();
        String invitePayload;
        // Example: imageGroup gives payload image and kind image-group, webPage stays webPage, and
        // any other kind except audio becomes video.
        if ("image".equals(mediaType) || "imageGroup".equals(mediaType)) {
            invitePayload = "image";
        } else if ("webPage".equals(mediaType)) {
            invitePayload = "webPage";
        } else {
            invitePayload = "audio".equals(mediaType) ? "audio" : "video";
        }
        String kindPayload = mediaType;
        if ("imageGroup".equals(mediaType)) {
            kindPayload = "image-group";
        }
        ReceiverEndpoint target = new ReceiverEndpoint(
                5000L, mediaLabel, "cast-extension", "CastExtension", invitePayload, kindPayload);
        // setImageGroup passes a wrapper so that it can read the invite started here.
        if (screenManager != null) {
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
        // Size 1 is ready and 2 a failed record; any other size is taken as a timeout, and the
        // request is failed with RECEIVER_UI_NOT_READY if it is still current.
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
        RequestRecord timeout = admissionService.failIfCurrent(
                target, "RECEIVER_UI_NOT_READY", "接收端播放界面未准备好");
        logger.warn(TAG, "ui-timeout",
                "action=" + pageType + " requestId=" + mediaLabel
                        + " status=" + (timeout != null ? timeout.state : ""));
        return false;
    }

    /**
     * Forced content profile: the host's secondary state without a renderer, the renderer's
     * profile code when it forces TCP, or 1 otherwise.
     */
    public final int getQueuedCount() {
        if (renderer == null) {
            synchronized (canvasHost) {
                return canvasHost.secondaryState;
            }
        }
        return renderer.liveConfig.forceTcp() ? renderer.liveConfig.profileCode() : 1;
    }

    /**
     * Sends a canvas state event to subscribers, at most once per canvas revision and throttled to
     * one per 100 ms unless force is set; the entry is also sampled to the event sink first.
     */
    public final void scheduleSend(ImageSessionCheck entry, boolean force) {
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
        // Events need a canvas id and a non-negative revision.
        if (renderKey == null || renderKey.length() == 0 || traceId < 0L) {
            return;
        }
        long scheduledVersion;
        ArrayList server;
        long nowTime;
        synchronized (stateRef) {
            // Readiness is re-checked under the publisher's monitor, since it may have changed
            // after the first check.
            if (!entry.isReady()) {
                return;
            }
            stateRef.removeExpired();
            RevisionMark pending = stateRef.canvasState;
            // A revision no newer than the last one recorded for the same canvas is not sent
            // again.
            if (pending != null && renderKey.equals(pending.canvasId) && traceId <= pending.revision) {
                return;
            }
            // The recorded mark is replaced before sending.
            stateRef.canvasState = new RevisionMark(traceId, renderKey, false);
            scheduledVersion = -1L;
            if (force) {
                stateRef.stateVersion += 1L;
                stateRef.stateLoaded = false;
                stateRef.cachedTime = System.nanoTime() / 1000000L;
                server = stateRef.getCastExtensionSubscriptions();
                nowTime = 0L;
            } else {
                // Example: with the last send at 1000 ms, a call at 1030 ms schedules one deferred
                // send in 70 ms; a call at 1050 ms finds one already scheduled and only updates
                // the mark; a call at 1100 ms or later sends at once.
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
                    // The deferred action is given the current state version.
                    scheduledVersion = stateRef.stateVersion;
                    nowTime = 100L - elapsed;
                    server = null;
                } else {
                    server = null;
                    nowTime = 0L;
                }
            }
        }
        // Sending and scheduling happen after the monitor is released; a rejected schedule is
        // ignored.
        if (server != null) {
            stateRef.enqueueAll(server);
        } else if (scheduledVersion >= 0L) {
            try {
                stateRef.scheduler.schedule(
                        new DeferredAction(stateRef, scheduledVersion, 2),
                        Math.max(1L, nowTime),
                        TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException ignored) {
            }
        }
    }

    /**
     * Collects pending invite tokens: the renderer's live buffer token when it has one, read under
     * the buffer's monitor, and the host's pending token; completeInvite keeps the reservation
     * while either is positive.
     */
    public final PositionTracker getSnapshot() {
        PlaybackSession player = renderer;
        long playbackMs = 0L;
        if (player != null) {
            LiveBuffer buffer = player.liveBuffer;
            synchronized (buffer) {
                if (buffer.hasPending()) {
                    playbackMs = buffer.pendingToken;
                }
            }
        }
        long playbackDuration = canvasHost.pendingToken();
        return new PositionTracker(playbackMs, playbackDuration, 5);
    }

    /**
     * Reports a ready check to the event sink with the renderer's viewport; a sink failure is
     * logged and not passed on to the caller.
     */
    public final void createCanvas(ImageSessionCheck source) {
        if (source == null || renderer == null) {
            return;
        }
        if (!source.isReady()) {
            return;
        }
        try {
            eventSink.onSample(source.sourceState, renderer.getViewportConfig(),
                    source.source, source.frameGroup, source);
        } catch (RuntimeException ex) {
            logger.warn("dlna-cast-extension", "image-canvas-fact-failed",
                    "canvasId=" + source.source.canvasId
                            + " error=" + ex.getClass().getSimpleName());
        }
    }
}
