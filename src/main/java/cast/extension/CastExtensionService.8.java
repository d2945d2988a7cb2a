package cast.extension;

import android.os.Build;
import app.capability.CapabilityInfo;
import app.capability.DecoderInfo;
import app.capability.PlaybackSession;
import app.capability.ServiceModule;
import app.capability.ViewportConfig;
import app.cast.AppBuildInfo;
import app.cast.ReceiverStatus2;
import app.cast.StatusProvider;
import app.update.BitMatrix;
import com.pelvilia.receiver.player.exolegacy.TextUtil;
import fenribex.GestureState;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import player.legacy.LegacyPlayerUtils;

public final class CastExtensionService implements UpnpService, SessionGateway
{
    public final PlaybackSession         renderer;

    public final PlaybackEndPolicy         canvasHost;

    public final ControlService         commandQueue;

    public final StatusProvider  capabilityProvider;

    public final AppBuildInfo   receiverAppProvider;

    public volatile CastHandler   cache     = new CastHandler(15);

    public volatile SnapshotSource       displayState          = SnapshotSource.DEFAULT;
    
    public final OverlayCommandHandler                argumentParser          = new OverlayCommandHandler();

    public final ExtensionCommandHandler commandQueue2   = new ExtensionCommandHandler(1);

    public final ExtensionCommandHandler closeState   = new ExtensionCommandHandler(0);

    public volatile ImageConfig    liveStrategy      = ImageConfig.EMPTY;
    
    public volatile ServiceModule    admissionControl        = ServiceModule.DEFAULT;
    public final String buildCapabilitiesJson() {
        // If reading SDK_INT throws, API 23 is assumed. That still allows six image windows.
        int api = 23;
        try {
            api = Build.VERSION.SDK_INT;
        } catch (Throwable ignored) {}

        // Multi-window support, remote window focus and window fullscreen all follow from this
        // value being above 1.
        int maxWindows = api >= 23 ? 6 : 1;

        ReceiverStatus2 ct = capabilityProvider.getSenderStatus();

        long mem = LegacyPlayerUtils.availableHeapBytes();
        
        BitMatrix capabilities = BitMatrix.detect();

        ViewportConfig viewport = renderer == null ? ViewportConfig.DEFAULT : renderer.currentCapabilities();
        // A non-positive viewport size is reported as 1920x1080.
        int displayWidth = viewport.viewportWidth > 0 ? viewport.viewportWidth : 1920;
        int displayHeight = viewport.viewportHeight > 0 ? viewport.viewportHeight : 1080;

        boolean nativeRtspAvailable = isNativeRtspAvailable();
        // Volatile fields are read once into locals. If another thread replaces them while the
        // JSON is built, the whole document still reflects one value of each.
        OutputSize outputSize = displayState.outputSize();
        ServiceModule admission = admissionControl;
        CastHandler moduleRegistry = cache;
        String receiverApp = receiverAppProvider.toJson();

        boolean overlayConfirm = "OVERLAY_CONFIRM".equals(ct.actionType);
        // Background auto launch is advertised when the sender can direct-play, even if the action
        // type is not AUTO_LAUNCH.
        boolean backgroundAutoLaunch = ct.canDirectPlay || "AUTO_LAUNCH".equals(ct.actionType);

        // A non-positive heap reading is treated as unknown and reported as NORMAL. For example,
        // 80 MiB gives CRITICAL and 150 MiB gives CONSTRAINED.
        String memoryTier = mem <= 0 ? "NORMAL"
                : mem < 96L * 1024 * 1024 ? "CRITICAL"
                : mem < 192L * 1024 * 1024 ? "CONSTRAINED" : "NORMAL";

        // These thresholds differ from the memory tier ones. For example, 100 MiB gives
        // CURRENT_ONLY and 200 MiB gives CURRENT_NEXT, even though 200 MiB is already NORMAL
        // above. An unknown reading gets the largest prefetch window.
        String imageStrategy = mem <= 0 ? "CURRENT_PREVIOUS_NEXT"
                : mem < 64L * 1024 * 1024 ? "SINGLE_BUFFER"
                : mem < 128L * 1024 * 1024 ? "CURRENT_ONLY"
                : mem < 256L * 1024 * 1024 ? "CURRENT_NEXT"
                : "CURRENT_PREVIOUS_NEXT";
        int effectiveLatencyMode;
        // Without a renderer the latency mode comes from canvasHost and is read under its lock.
        // Otherwise it comes from the renderer's live buffer.
        if (renderer == null) {
            synchronized (canvasHost) {
                effectiveLatencyMode = canvasHost.latencyMode;
            }
        } else {
            effectiveLatencyMode = renderer.liveBuffer.latencyMode();
        }
        int forceTcpContentProfile = currentForceTcpContentProfile();
        // UDP-based strategies are offered only while a renderer exists and is playing.
        boolean experimentalTransport = renderer != null && renderer.isPlaying();

        String danmakuJson = "{\"available\":true,\"version\":1,\"modes\":[\"scroll\",\"top\",\"bottom\"],\"maxLength\":50,\"maxRatePerSender\":1,\"aggregateRate\":10,\"nicknameMaxLength\":16,\"supportsNicknameDisplay\":true,\"fontScales\":[75,100,125,150],\"speedFactors\":[50,75,100,150,200],\"localSwitchPriority\":true,\"enabled\":"
                + argumentParser.state.settings().danmakuEnabled + "}";
        String cardJson = "{\"available\":true,\"version\":1,\"maxCards\":8,\"maxPerAnchor\":3,\"titleMaxLength\":20,\"contentMaxLength\":100,\"anchors\":[\"topLeft\",\"topRight\",\"bottomLeft\",\"bottomRight\",\"topCenter\",\"bottomCenter\"],\"backgrounds\":[\"opaque\",\"translucent\",\"transparent\"],\"sizes\":[\"normal\",\"large\"],\"enabled\":"
                + argumentParser.state.settings().cardEnabled + "}";
        String interactionStreamJson = "{\"available\":" + (closeState.active != GestureState.NONE)
                + ",\"protocolVersion\":1,\"transports\":[\"websocket\"],\"supportedContentKinds\":[\"image\",\"document\"],\"supportedInputs\":[\"wheel\",\"trackpad\",\"drag\",\"scrollbar\",\"keyboard\",\"zoom\",\"receiverTouch\"],\"supportsBoundaryPage\":true,\"supportsReconnect\":true,\"maxEventRateHz\":60,\"maxClientFrameBytes\":4096,\"maxCommitResultBytes\":32768,\"maxReliableQueueDepth\":32}";
        // The tag is read once for the same reason, and a null tag becomes empty further down.
        String webPageTag = liveStrategy.tag;
        if (outputSize == null) {
            outputSize = OutputSize.EMPTY;
        }
        if (receiverApp == null) {
            receiverApp = "{}";
        }
        // A mode of 0 is reported as mode 1, so the name lookup below never receives 0.
        if (effectiveLatencyMode == 0) {
            effectiveLatencyMode = 1;
        }
        // Same mapping for the force-TCP profile: 0 is reported as profile 1.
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

        // The capability's availability adds "webPage" to the supported media kinds. Its status
        // JSON is emitted as the final webPage member.
        CapabilityInfo mediaOperationV2Capability = admission.capability();
        boolean multiWindow = maxWindows > 1;
        String caker = ct.toJson();
        String nsureProjectionOverlayPermission = ct.actionType;
        boolean needsUserAction = ct.needsUserAction;

        // Game and regular live modes both need native RTSP plus UDP transport support.
        boolean gameMode = nativeRtspAvailable && experimentalTransport;
        boolean regularMode = nativeRtspAvailable && experimentalTransport;
        boolean systemAudioControl = nativeRtspAvailable && experimentalTransport;
        // The runtime system audio version is 1 when either the regular or the game audio entry is
        // offered, and 0 otherwise.
        boolean regularSystemAudio = systemAudioControl && regularMode;
        boolean gameSystemAudio = systemAudioControl && gameMode;
        int runtimeSystemAudioControlVersion = regularSystemAudio || gameSystemAudio ? 1 : 0;

        DecoderInfo h264 = (DecoderInfo) capabilities.h264Decoder;
        boolean hasOutputSize = outputSize != null && outputSize.width > 0 && outputSize.height > 0;
        boolean hasDecoderLimits = h264 != null && h264.maxWidth > 0 && h264.maxHeight > 0 && h264.maxFps > 0;
        String videoProfileJson;
        // Both sources must be missing to drop the whole profile block. Either one alone is enough
        // to emit the version field and the scope list.
        if (!hasOutputSize && !hasDecoderLimits) {
            videoProfileJson = "";
        } else {
            StringBuilder profile = new StringBuilder();
            profile.append("\"videoProfileCapabilityVersion\":1,");
            if (hasOutputSize) {
                int width = outputSize.width;
                int height = outputSize.height;
                // Full HD is checked in either orientation, so 1080x1920 counts. For example,
                // 2560x1440 recommends 1920x1080, while 1280x800 recommends 1280x720.
                boolean fullHd = Math.max(width, height) >= 1920 && Math.min(width, height) >= 1080;
                profile.append("\"systemOutputWidth\":");
                profile.append(width);
                profile.append(",\"systemOutputHeight\":");
                profile.append(height);
                profile.append(",\"systemOutputSource\":\"systemOutput\",\"recommendedMaxWidth\":");
                profile.append(fullHd ? 1920 : 1280);
                profile.append(",\"recommendedMaxHeight\":");
                profile.append(fullHd ? 1080 : 720);
                // Trailing comma, because the scope list always follows.
                profile.append(",\"recommendedMaxFps\":30,");
            }
            profile.append("\"videoProfileScopes\":[");
            // hasScope decides whether the next scope needs a leading comma. The two regular
            // native RTSP scopes are joined by their own comma.
            boolean hasScope = false;
            if (regularMode) {
                ReceiverCompatibility.appendVideoProfileScope(profile, "regular", "[\"standard\"]", "[\"camera\"]",
                        "nativeRtsp", h264, hasDecoderLimits);
                profile.append(',');
                ReceiverCompatibility.appendVideoProfileScope(profile, "regular", "[\"standard\",\"document\"]",
                        "[\"screen\",\"window\"]", "nativeRtsp", h264, hasDecoderLimits);
                hasScope = true;
            }
            // The legacyExo scope depends only on H.264 support, so it can be the only scope when
            // native RTSP is unavailable. A null decoder adds no scope.
            if (h264 != null && h264.supported) {
                if (hasScope) {
                    profile.append(',');
                }
                ReceiverCompatibility.appendVideoProfileScope(profile, "regular", "[\"video\"]",
                        "[\"screen\",\"window\"]", "legacyExo", h264, hasDecoderLimits);
                hasScope = true;
            }
            if (gameMode) {
                if (hasScope) {
                    profile.append(',');
                }
                ReceiverCompatibility.appendVideoProfileScope(profile, "game", "[\"standard\"]",
                        "[\"screen\",\"window\"]", "nativeRtsp", h264, hasDecoderLimits);
            }
            // The scope array is closed with a trailing comma because this fragment is spliced
            // between a comma and "gameModeSources". When neither output size nor decoder limits
            // are known the fragment is empty, and the surrounding commas still give valid JSON.
            videoProfileJson = profile.append("],").toString();
        }
        // The builder holds the opening bracket, the regular entry, and a comma only when both the
        // regular and game entries are present. This way a single entry never leaves a stray
        // separator. With neither entry the field is an empty array.
        String runtimeSystemAudioModes = TextUtil.concat(gameSystemAudio
                ? "{\"experienceMode\":\"game\",\"contentProfiles\":[\"standard\"],\"sources\":[\"screen\",\"window\"]}"
                : "", "]",
                new StringBuilder("[")
                .append(regularSystemAudio
                ? "{\"experienceMode\":\"regular\",\"contentProfiles\":[\"standard\",\"document\"],\"sources\":[\"screen\",\"window\"]}"
                : "").append(regularSystemAudio && gameSystemAudio ? "," : ""));

        StringBuilder json = new StringBuilder(4096);
        // Backslashes are escaped before quotes, CR and LF so the backslashes those later
        // replacements add are not doubled. requiredAction is the only value in this object
        // escaped here; the other fragments are appended as raw JSON and must already be valid.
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
        // Entries are split on ':' into at most 4 fields: protocol, network, MIME type and the
        // rest. Every entry must have at least three fields, or parts[2] throws. The LinkedHashSet
        // keeps first-seen order and drops MIME types listed by several entries.
        for (String protocolInfo : ReceiverCompatibility.sinkProtocolInfo(capabilities).split(",")) {
            String[] parts = protocolInfo.split(":", 4);
            String mimeType = parts[2];
            if ("http-get".equals(parts[0]) && (mimeType.startsWith("video/") || mimeType.startsWith("application/"))) {
                videoFormats.add(mimeType);
            }
        }
        StringBuilder formatsJson = new StringBuilder("[");
        for (String mimeType : videoFormats) {
            // A length above 1 means something follows the opening bracket, so a separator is
            // needed.
            if (formatsJson.length() > 1) {
                formatsJson.append(',');
            }
            formatsJson.append('"');
            formatsJson.append(mimeType);
            formatsJson.append('"');
        }
        json.append(formatsJson.append(']').toString())
            .append(",\"decoders\":");
        String h264Json = DecoderInfo.toJson((DecoderInfo) capabilities.h264Decoder, "h264");
        DecoderInfo h265 = (DecoderInfo) capabilities.h265Decoder;
        json.append("{\"h264\":" + h264Json + ",\"h265\":" + DecoderInfo.toJson(h265, "h265")
                + ",\"supportedCodecs\":" + capabilities.supportedCodecList() + "}")
            .append(",\"supportedCodecs\":").append(capabilities.supportedCodecList())
            .append(",\"supportsH264\":");
        DecoderInfo h264Status = (DecoderInfo) capabilities.h264Decoder;
        // The same decoder as h264Json above. Hardware flags are reported separately from plain
        // support.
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
            .append(",\"currentPlaybackMode\":\"").append(ModeNames.playbackModeName(effectiveLatencyMode)).append("\"")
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
            .append(",\"currentForceTcpContentProfile\":\"").append(ModeNames.forceTcpProfileName(forceTcpContentProfile)).append("\"")
            .append(",\"supportsRuntimeModeSwitch\":");
        // Mode switching is fixed: no runtime switch, and a mode is required before play.
        json.append(false);
        json.append(",\"requiresModeBeforePlay\":");
        json.append(true);
        json.append(",\"supportsTransportStrategy\":");
        json.append(true);
        json.append(",\"supportedTransportStrategies\":");
        // The default strategy stays exoplayer_default and the fallback stays force_tcp whether or
        // not UDP strategies are listed.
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
        // The values view of a ConcurrentHashMap is weakly consistent. Modules registered or
        // removed during the loop do not throw, and the module order is not fixed between calls.
        // Only modules with control available are listed, and an empty registry gives an empty
        // array.
        for (ServiceModule module : (Collection<ServiceModule>) ((ConcurrentHashMap) moduleRegistry.modules).values()) {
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
        // The tag is appended directly after the status JSON. The final brace closes the root
        // object opened at the start.
        json.append(",\"webPage\":").append(mediaOperationV2Capability.statusJson).append(webPageTag).append("}");
        return json.toString();
    }

}
