package cast.extension;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import app.capability.CanvasState;
import app.capability.LiveTransportPlan;
import app.capability.PlaybackSession;
import app.capability.SessionLifecycle;
import app.capability.WindowState;
import app.cast.CanvasDispatcher;
import app.cast.EventSink;
import app.cast.LookupResult;
import app.cast.ReceiverEndpoint;
import app.cast.RequestRecord;
import cast.route.JsonParser;
import com.pelvilia.receiver.airplay.ImageGroup;
import com.pelvilia.receiver.airplay.StringBuilders;

public final class CastExtensionService implements UpnpService, SessionGateway {
    private static final String SERVICE_TYPE = "urn:schemas-pelvilia-com:service:CastExtension:2";

    public final Object lock = new Object();
    public final CanvasDispatcher canvasState;
    public final PlaybackSession renderer;
    public final IosUsbDevices canvasHost;
    public volatile EventSink eventSinkRef;
    public volatile SessionLifecycle canvas;

    /**
     * Parses the LiveTransportDescriptor element. Version 2 and version 3 use nested video, audio
     * and reliableChannels objects, and any other version uses the flat videoUrl/audioUrl shape.
     * Returns null when the element is absent or empty. Any malformed or mismatched field throws
     * IllegalArgumentException.
     */
    public static LiveTransportPlan parseLiveDescriptor(
            String rawXml,
            ReceiverEndpoint expectedIdentity,
            int negotiatedContentType
    ) {
        String raw = XmlFields.extractXmlElement(rawXml, "LiveTransportDescriptor");
        // An empty element means no live descriptor was sent, so the caller gets null rather than
        // an error.
        if (raw.length() == 0) return null;
        JsonParser parser = new JsonParser(raw);
        LinkedHashMap<String, Object> object = parser.readObject();
        parser.skipWhitespace();
        // Anything but whitespace after the first JSON object is rejected, so two concatenated
        // objects cannot slip through.
        if (parser.position != raw.length()) {
            throw new IllegalArgumentException("unexpected JSON suffix");
        }
        // Unread keys are otherwise ignored; this one is refused by name so a latency target
        // cannot be sent in place of latencyBudgetMs.
        if (object.containsKey("targetLatencyMs")) {
            throw new IllegalArgumentException("targetLatencyMs is not a live descriptor field");
        }
        int version = LiveTransportPlan.readInt("version", object);
        LiveTransportPlan plan;
        if (version == 2) {
            Map<String, Object> video = LiveTransportPlan.readObject(object, "video");
            Map<String, Object> audio = LiveTransportPlan.readOptionalObject(object, "audio");
            Map<String, Object> reliable = LiveTransportPlan.readObject(object, "reliableChannels");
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
            String requestedProfile = LiveTransportPlan.readString("requestedContentProfile", object);
            String effectiveProfile = LiveTransportPlan.readString("effectiveContentProfile", object);
            if (!requestedProfile.equals(effectiveProfile)) {
                throw new IllegalArgumentException("regular live content profile must be sticky");
            }
            String effectiveMediaTransport = LiveTransportPlan.readString("effectiveMediaTransport", object);
            String transportPolicy = LiveTransportPlan.readString("requestedTransportPolicy", object);
            String fallbackPolicy = LiveTransportPlan.readString("fallbackPolicy", object);
            Map<String, Object> fallback = LiveTransportPlan.readOptionalObject(object, "fallback");
            // Allowed pairs: udpPreferred needs udpToTcpOnce, while forceUdp and forceTcp need
            // disabled. Any other policy string fails.
            boolean transportAllowed = "udpPreferred".equals(transportPolicy)
                    ? "udpToTcpOnce".equals(fallbackPolicy)
                    : (("forceUdp".equals(transportPolicy) || "forceTcp".equals(transportPolicy))
                            && "disabled".equals(fallbackPolicy));
            // forceUdp must end on rtpUdpUnicast and forceTcp on rtpTcpInterleaved. Under
            // udpPreferred, this check accepts either effective transport.
            boolean effectiveAllowed = "forceUdp".equals(transportPolicy)
                    ? "rtpUdpUnicast".equals(effectiveMediaTransport)
                    : (!"forceTcp".equals(transportPolicy)
                            || "rtpTcpInterleaved".equals(effectiveMediaTransport));
            if (!transportAllowed || !effectiveAllowed) {
                throw new IllegalArgumentException("invalid regular transport policy");
            }
            // A fallback record is only valid for udpPreferred that ended on TCP. It must advance
            // the generation by exactly one, e.g. fromGeneration 4 with generation 5, and carry a
            // non-blank reasonCode. fromGeneration 0 or less is rejected.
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
            if (!effectiveMediaTransport.equals(LiveTransportPlan.readString("transport", video))
                    || !"h264".equals(LiveTransportPlan.readString("codec", video))) {
                throw new IllegalArgumentException("invalid regular video role");
            }
            LiveTransportPlan.validatePayloadType("video", video);
            if (audio != null) {
                String audioCodec = LiveTransportPlan.readString("codec", audio);
                int duration = LiveTransportPlan.readInt("packetDurationSamples", audio);
                // AAC-LC is 1024 samples per packet (about 21.3 ms at 48 kHz) with PLC and FEC
                // off. Opus is 960 samples (20 ms at 48 kHz) in lowDelay mode with PLC on. Any
                // other codec or combination fails both checks.
                boolean aac = "aacLc".equals(audioCodec) && duration == 1024
                        && !LiveTransportPlan.readBoolean("plcEnabled", audio)
                        && !LiveTransportPlan.readBoolean("inBandFecEnabled", audio);
                boolean opus = "opus".equals(audioCodec) && duration == 960
                        && "lowDelay".equals(LiveTransportPlan.readString("opusApplication", audio))
                        && LiveTransportPlan.readBoolean("plcEnabled", audio);
                // Audio must use the same transport as video but its own URL, and must be 48 kHz
                // stereo with a positive bitrate and DTX off.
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
                // Audio and video share a transport here, so equal payload types are refused.
                if (LiveTransportPlan.readInt("payloadType", video)
                        == LiveTransportPlan.readInt("payloadType", audio)) {
                    throw new IllegalArgumentException("regular A/V payload types must be distinct");
                }
            }
            if (!"disabled".equals(LiveTransportPlan.readString("frameGateMode", object))) {
                throw new IllegalArgumentException("regular live frame gate must be disabled");
            }
            // Version 3 always records "regular" for both modes. The content profile comes from
            // effectiveProfile, which was already required to equal the requested one.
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
            // Fallback shape for every version other than 2 and 3, including unknown ones: flat
            // fields with no channel or transport checks.
            int topology = CastHelpers.parseLiveTopology(LiveTransportPlan.readString("topology", object));
            String sessionId = LiveTransportPlan.readString("sessionId", object);
            long generation = LiveTransportPlan.readLong("generation", object);
            long mediaEpochWallMs = LiveTransportPlan.readLong("mediaEpochWallMs", object);
            String videoUrl = LiveTransportPlan.readString("videoUrl", object);
            Object audioValue = object.get("audioUrl");
            String audioUrl;
            // A missing audioUrl key, or a null value in the map, means video only; any non-string
            // value is an error.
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
        // Every version must match the invite: sessionId against appId and generation against
        // connectTimeoutMillis, compared exactly.
        if (!plan.sessionId.equals(expectedIdentity.appId)
                || plan.generation != expectedIdentity.connectTimeoutMillis) {
            throw new IllegalArgumentException(
                    "LiveTransportDescriptor identity does not match projection invite."
            );
        }
        // A negotiated type of 0 always fails, as does a type that is not enabled or that differs
        // from the descriptor's profile.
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
     * A null info is reported as LookupResult.NOT_FOUND. Element names do not follow the
     * LookupResult field names; each value is paired with the literal tag text that follows it, so
     * moving a field means editing the neighbouring literals too.
     */
    public static String buildStatusXml(String action, LookupResult info) {
        if (info == null) info = LookupResult.NOT_FOUND;
        StringBuilder status = new StringBuilder();
        status.append("<Status>");
        CastHelpers.appendEscaped(info.name, "</Status><StartupConfirmed>", status);
        status.append(info.live);
        status.append("</StartupConfirmed><TerminalReason>");
        CastHelpers.appendEscaped(info.url, "</TerminalReason><ErrorCode>", status);
        CastHelpers.appendEscaped(info.etag, "</ErrorCode><ReceiverGeneration>", status);
        status.append(info.size);
        status.append("</ReceiverGeneration><ReceiverEpochId>");
        CastHelpers.appendEscaped(info.mimeType, "</ReceiverEpochId><MediaRevision>", status);
        status.append(info.duration);
        status.append("</MediaRevision><LastEventSeq>");
        status.append(info.bitrate);
        status.append("</LastEventSeq><LastStateChangedElapsedMs>");
        return SoapResponses.buildResponse(action, SERVICE_TYPE,
                StringBuilders.finish(status, info.lastModified, "</LastStateChangedElapsedMs>"));
    }

    /**
     * Null or blank input yields null, and unparsable text throws IllegalArgumentException.
     * Float.parseFloat also accepts "NaN" and "Infinity", so callers needing a finite value must
     * check.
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
     * Null, blank, zero, negative and values beyond Long.MAX_VALUE all end in the same
     * IllegalArgumentException naming the field.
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

    /**
     * The parsed mode's name must equal the raw text exactly, so case variants and any other
     * spelling the parser tolerates are rejected. Mode 5 is refused even when the name matches.
     */
    public static int parseTargetFitMode(String xml) {
        String raw = XmlFields.extractXmlElement(xml, "TargetFitMode");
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
     * Returns null when the tag is missing or blank. NaN, infinities and values outside 0..1 are
     * rejected, and both 0 and 1 are allowed.
     */
    public static Float parseUnitFloat(String xml, String tag) {
        Float value = parseFloatOrNull(XmlFields.extractXmlElement(xml, tag));
        if (value != null
                && (Float.isNaN(value) || Float.isInfinite(value)
                        || value.floatValue() < 0f || value.floatValue() > 1f)) {
            throw new IllegalArgumentException(tag.concat(" must be in 0..1."));
        }
        return value;
    }

    /**
     * req must be non-null, since there is no not-found fallback as in buildStatusXml. The element
     * names are positional, not taken from the RequestRecord field names.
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
        conflict.append(req.createdAtMillis);
        conflict.append("</ConflictRevision><ActiveMediaKind>");
        CastHelpers.appendEscaped(req.hint, "</ActiveMediaKind><ActiveSenderName>", conflict);
        CastHelpers.appendEscaped(req.extra, "</ActiveSenderName><ExpiresAtMs>", conflict);
        return SoapResponses.buildResponse(action, SERVICE_TYPE,
                StringBuilders.finish(conflict, req.expiresAtMillis, "</ExpiresAtMs>"));
    }

    /**
     * Prefers the focused window's imageId when it is non-empty. Otherwise it uses the group's
     * current item, so state.currentIndex must be a valid index into state.items.
     */
    public static String resolveSenderName(
            ImageGroup state,
            CanvasSession session
    ) {
        if (session != null) {
            CanvasState snapshot = session.toSnapshot();
            WindowState w = snapshot.findWindow(snapshot.focusedWindowId);
            if (w != null && w.imageId.length() > 0) return w.imageId;
        }
        return state.items.get(state.currentIndex).itemId;
    }

    public final void commitSession(
            ImageGroup state,
            CanvasState snapshot,
            SessionLifecycle canvasSnapshot,
            boolean canvas,
            boolean complete
    ) {
        ImageSessionCheck scheduled;
        synchronized (lock) {
            // Drop the commit if the active group or session changed in the meantime.
            ImageGroup current = canvasHost.currentGroup();
            // Both checks compare references, so an equal but distinct options object or lifecycle
            // also drops the commit.
            if (current == null || current.options != state.options || this.canvas != canvasSnapshot) {
                return;
            }
            scheduled = createSession(snapshot);
        }

        // Everything below runs outside the lock, so callbacks cannot block other commits. The
        // group or session may change again while they run.
        if (!canvas) {
            onCanvasChanged(snapshot, canvasSnapshot);
        } else {
            if (complete && canvasSnapshot != null) {
                eventSinkRef.onComplete(canvasSnapshot, state.options);
            }
            // The direct presentation path needs exactly one window and a renderer. Any other case
            // goes through prepareImageGroup, with a canvas notification before and after it.
            if (state.windowCount == 1 && renderer != null) {
                ArrayList displays = new ArrayList<>();
                for (ImageItem item : state.items) displays.add(item.toDisplayItem());
                canvasState.presentItems(displays, state.currentIndex,
                        snapshot, state.options);
                scheduleSend(scheduled, true);
            } else {
                onCanvasChanged(snapshot, canvasSnapshot);
                prepareImageGroup(state, snapshot);
                onCanvasChanged(snapshot, canvasSnapshot);
                scheduleSend(scheduled, true);
            }
        }
    }

}
