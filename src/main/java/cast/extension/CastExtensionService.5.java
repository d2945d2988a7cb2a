package cast.extension;

import app.capability.CanvasState;
import capability.DisplayPlan;
import app.capability.LiveTransportPlan;
import app.capability.PlaybackSession;
import capability.RouteSupport;
import app.capability.ZoomState;
import app.cast.Finder;
import cast.LiveSessionOptions;
import app.cast.OperationKey;
import app.cast.OperationResult;
import app.cast.PlaybackCallbacks;
import cast.PlayerCore;
import app.cast.SenderHandle;
import app.cast.SessionStore;
import com.pelvilia.receiver.airplay.ImageGroup;
import display.DisplayLimits;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.List;

/**
 * Cast extension UPnP service: image group updates, runtime system audio checks and the set of supported actions.
 */
public final class CastExtensionService implements UpnpService, SessionGateway {

    /** Service type identifier for CastExtension:2. */
    private static final String SERVICE_TYPE = "urn:schemas-example-com:service:CastExtension:2";

    /** Maximum manifest size accepted in a request (1 MB). */
    private static final int MANIFEST_MAX_BYTES = 1024 * 1024;

    public final Object lock = new Object();
    public final ImageCanvas renderer;
    public final ImageRenderer canvasHost;

    public final ListenerAdapter loadControl = new ListenerAdapter(0, this);

    public volatile PlaybackCallbacks playerHost;
    public volatile DisplayPlan displayPlan;
    public volatile CastHandler cache = new CastHandler(15);
    public volatile Finder canvasMode = Finder.SHARED_POOL;
    public volatile SnapshotSource displayState = SnapshotSource.DEFAULT;
    public String activeImageGroupToken = "";
    /** Owner of the image group that started the current media operation. */
    public volatile SenderHandle playbackOwner = SenderHandle.INACTIVE;

    public final ExtensionCommandHandler pointerOverlay = new ExtensionCommandHandler(1);
    public final ExtensionCommandHandler mediaStatus = new ExtensionCommandHandler(0);
    public final PlaybackSession canvas;
    public volatile SessionStore imageGroup;
    /** Bumped whenever a new media operation starts; used to detect concurrent changes. */
    public volatile long projectionSession;
    public OperationKey activeOperationKey;
    public long activeOperationGeneration;

    public final String updateImageGroup(String actionName, String requestBody) throws Exception {
        ImageGroup group;
        long generation;
        synchronized (lock) {
            group = copyGroup(activeGroup());
            generation = projectionSession;
            if (!((SenderHandle) group.owner).isActive()) {
                throw new IllegalArgumentException("image group owner is no longer active.");
            }
        }
        String groupId = ActionArgs.value(requestBody, "GroupId");
        if (!((String) group.groupId).equals(groupId)) {
            throw new IllegalArgumentException("image group update does not match the active group.");
        }
        String revisionText = ActionArgs.value(requestBody, "ExpectedQueueRevision");
        long expectedRevision = -1L;
        try {
            expectedRevision = Long.parseLong(revisionText);
        } catch (Exception ignored) {
        }
        if (expectedRevision != group.queueRevision) {
            throw new IllegalArgumentException("image group queue revision conflict: expected " + expectedRevision
                    + " but active is " + group.queueRevision);
        }
        String windowCountText = ActionArgs.value(requestBody, "WindowCount");
        int windowCount = 0;
        try {
            windowCount = Integer.parseInt(windowCountText);
        } catch (Exception ignored) {
        }
        String manifest = ActionArgs.value(requestBody, "Manifest");
        if (manifest == null) {
            manifest = "";
        }
        if (manifest.getBytes(Charset.forName("UTF-8")).length > MANIFEST_MAX_BYTES) {
            throw new IllegalArgumentException("Manifest exceeds the size limit.");
        }
        String manifestUrl = ActionArgs.value(requestBody, "ManifestURL");
        // An inline manifest wins; the URL is only fetched when no inline manifest was sent.
        ImageGroup update = ImageGroup.parse(windowCount,
                manifest.length() == 0 && manifestUrl.length() > 0 ? fetchManifest(manifestUrl) : manifest)
                .withOwner((SenderHandle) group.owner);
        HashSet<String> ids = new HashSet<>();
        for (ImageItem item : (List<ImageItem>) update.items) {
            if (item.id.trim().length() == 0) {
                throw new IllegalArgumentException("image group update requires stable item ids.");
            }
            String id = item.id;
            if (!ids.add(id)) {
                throw new IllegalArgumentException("image group update contains duplicate item id: ".concat(id));
            }
        }
        if (!((String) group.groupId).equals((String) update.groupId)) {
            throw new IllegalArgumentException("image group manifest groupId does not match the active group.");
        }
        int requestedWindows = update.windowCount;
        int allowedWindows = DisplayLimits.clamp(requestedWindows, DisplayLimits.maxWindows());
        if (allowedWindows != requestedWindows) {
            update = update.withWindowCount(allowedWindows);
        }
        int fitMode;
        if (ActionArgs.value(requestBody, "TargetFitMode").length() == 0) {
            fitMode = 0;
        } else {
            fitMode = parseFitMode(requestBody);
        }
        boolean layoutChanged;
        ImageGroup published;
        CanvasState state;
        DisplayPlan plan;
        String response;
        synchronized (lock) {
            ImageGroup current = activeGroup();
            // The group must still be the one the update was prepared against.
            if (projectionSession != generation) {
                throw new IllegalArgumentException("image group changed while update was being prepared.");
            }
            SenderHandle currentOwner = (SenderHandle) current.owner;
            SenderHandle expectedOwner = (SenderHandle) group.owner;
            if (currentOwner != expectedOwner || !expectedOwner.isActive()
                    || !((String) current.groupId).equals((String) group.groupId)
                    || current.queueRevision != expectedRevision) {
                throw new IllegalArgumentException("image group changed while update was being prepared.");
            }
            CanvasLayout layout = renderer.current();
            if (layout == null) {
                throw new IllegalArgumentException("image canvas is not set.");
            }
            ImageGroup next = update.withPosition(
                    resolveCurrentIndex(current, currentItemId(current, layout), update, requestBody),
                    current.queueRevision + 1L);
            layoutChanged = !isSameLayout(current, next);
            ZoomState zoom = layout.state().focusedWindow() == null ? null : layout.state().focusedWindow().zoom;
            recordEvent("image_group_updated");
            renderer.update(next, zoom, next.startIndex >= current.startIndex);
            if (fitMode != 0) {
                renderer.current().applyFitMode(fitMode, 1, next.startIndex >= current.startIndex);
            }
            setDisplayPlan(planFor(next));
            published = copyGroup(next);
            state = renderer.current().state();
            plan = displayPlan;
            response = buildImageGroupResponse(actionName, next);
        }
        publishState(published, state, plan, layoutChanged, true);
        return response;
    }

    public final void validateSystemAudioControl(LiveSessionOptions options, LiveTransportPlan plan,
            boolean nativeSession) {
        int version = options.systemAudioControlVersion;
        if (version != 0 && version != 1) {
            throw new IllegalArgumentException("Unsupported RuntimeSystemAudioControlVersion.");
        }
        boolean enabled = options.systemAudioEnabled;
        boolean armed = options.systemAudioArmed;
        if (enabled && !armed) {
            throw new IllegalArgumentException("SystemAudioEnabled requires an armed system-audio route.");
        }
        if (version == 1 && armed) {
            if (!options.hasSessionControlUrl()) {
                throw new IllegalArgumentException(
                        "Runtime system audio control requires a tcp://host:port session-control URL.");
            }
            if (isSystemAudioRouteReady()) {
                PlaybackSession session = canvas;
                if (session != null && session.supportsSystemAudio() && nativeSession && options.isNegotiated()
                        && options.sessionId > 0L && options.sessionEpoch > 0L && plan != null
                        && plan.endpoint != null && options.isAccepted()) {
                    String transport = options.transport;
                    if ("native_rtsp".equalsIgnoreCase(transport) || "nativeRtsp".equalsIgnoreCase(transport)) {
                        boolean allowed = false;
                        int mode = plan.mode;
                        if (mode == 2 || mode == 4) {
                            String source = normalizeSource(options.captureSource);
                            if ("screen".equals(source) || "window".equals(source)) {
                                boolean lowLatency = plan.isLowLatency();
                                String profile = plan.profile;
                                if (lowLatency) {
                                    allowed = "game".equalsIgnoreCase(profile);
                                } else if ("regular".equalsIgnoreCase(profile)) {
                                    int baseMode = plan.baseMode;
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

    public final CanvasState canvasState() {
        CanvasState state;
        synchronized (lock) {
            CanvasLayout layout = renderer.current();
            state = layout == null ? CanvasState.EMPTY : layout.state();
        }
        return state;
    }

    public final String buildImageGroupResponse(String actionName, ImageGroup group) {
        CanvasLayout layout = renderer.current();
        String currentItemId = currentItemId(group, layout);
        StringBuilder builder = new StringBuilder("<HasImageGroup>1</HasImageGroup><GroupId>");
        builder.append((String) group.groupId);
        builder.append("</GroupId><QueueRevision>");
        builder.append(group.queueRevision);
        builder.append("</QueueRevision><WindowCount>");
        int windowCount = group.windowCount;
        builder.append(windowCount);
        builder.append("</WindowCount><EffectiveWindowCount>");
        builder.append(windowCount);
        builder.append("</EffectiveWindowCount><ItemCount>");
        List items = (List) group.items;
        return SoapXml.response(actionName, SERVICE_TYPE,
                builder.append(items.size()).append("</ItemCount><PageCount>")
                        .append(Math.max(1, (items.size() + windowCount - 1) / windowCount))
                        .append("</PageCount><CurrentPage>").append(group.startIndex / windowCount)
                        .append("</CurrentPage><CurrentStartIndex>").append(group.startIndex)
                        .append("</CurrentStartIndex><CurrentItemId>")
                        .append(SoapXml.escape(currentItemId)).append("</CurrentItemId>")
                        .append(layout == null ? ""
                                : "<CanvasState>" + SoapXml.escape(layout.state().describe()) + "</CanvasState>")
                        .toString());
    }

    public final boolean beginMediaOperation(ImageGroup group, DisplayPlan plan) {
        if (!((SenderHandle) group.owner).isActive()) {
            return false;
        }
        projectionSession += 1L;
        activeImageGroupToken = "";
        activeOperationKey = null;
        activeOperationGeneration = 0L;
        playbackOwner = (SenderHandle) group.owner;
        renderer.load(group);
        setDisplayPlan(plan);
        recordEvent("media_operation_started");
        notifyStateChanged();
        return true;
    }

    public final boolean isSystemAudioRouteReady() {
        PlaybackCallbacks host = playerHost;
        boolean ready = false;
        if (host == null) {
            return false;
        }
        try {
            PlayerCore core = host.core;
            RouteSupport support = core.routeSupport(core.config.audio.route);
            if (support.available && support.ready) {
                ready = true;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        return ready;
    }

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

    @Override
    public final OperationResult findByKey(OperationKey identity, long generation) {
        if (identity == null || generation <= 0L) {
            return OperationResult.NONE;
        }
        return imageGroup.findByKey(identity, generation);
    }

    @Override
    public final String getServiceType() {
        return SERVICE_TYPE;
    }
}
