/*
 * Holds two untyped fields, owner and state, whose contents are set by whichever constructor built
 * the instance, and each method casts them to the types it expects. One instance can be a lease
 * table keyed by trimmed strings with expiry times, a supplier that builds a JSON diagnostics
 * snapshot of the receiver, a single-slot pending result released by compare-and-set, a reader of
 * device mute and volume through AudioManager, a sorted list of UPnP device endpoints with a
 * label, or the reconciler of an image canvas after a render. A method called on an instance built
 * for another role fails with ClassCastException, so the constructor and the methods used on it
 * must match.
 */
package cast.extension;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;

import app.playback.AudioTrackUtil;
import app.playback.ImageDiskCache;
import report.PositionReport;
import app.capability.CanvasState;
import app.capability.CapabilityConfig;
import app.capability.MediaSource2;
import app.capability.MediaType;
import app.capability.PlaybackConfig;
import app.capability.PlaybackSession;
import app.capability.PlaybackSnapshot2;
import app.capability.PlayerUiHost;
import app.capability.ProgressTicker;
import app.capability.QualityEnhancementState;
import app.capability.SeekSource;
import app.capability.SessionConfig2;
import app.capability.ViewportConfig;
import app.capability.VideoFormat;
import app.capability.LoaderParams;
import app.cast.CastLog;
import app.cast.SessionEndpoint;
import app.cast.LiveFeedbackSnapshot;
import app.cast.ProjectionSession;
import app.cast.ReceiverEndpoint;
import app.cast.ReceiverReadiness;
import app.cast.RequestRecord;
import app.cast.StatusProvider;
import app.cast.StatusSnapshot;
import app.cast.DelayedTaskRunner;
import delegate.Delegate;
import app.image.ImageRenderer;
import app.image.TaskExecutor;
import app.player.ui.PlayerView;
import app.castplayer.StandaloneClock;
import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * supply() serves ValueSupplier, and isAllowed() and clear() serve LeasePolicy; those three only
 * work when the fields were filled with the cache/report pair or the expiry map respectively.
 */
public final class SessionDiagnostics implements ValueSupplier, LeasePolicy {
    /**
     * Depending on the constructor this is a Context, an AtomicReference, an unmodifiable endpoint
     * list, a String, a report or a pending entry; it is final, so its role never changes after
     * construction.
     */
    public final Object owner;
    /**
     * Depending on the constructor this is an expiry map, an AtomicLong, a CastLog, a label
     * string, a byte array, a cache or a service object.
     */
    public final Object state;

    /**
     * The first argument goes into state and the second into owner; supply() reads state as
     * DiagnosticResponseCache and owner as ReceiverReport, so a diagnostics supplier is built as
     * (cache, report).
     */
    public SessionDiagnostics(Object entry, Object diagnosticsJson) {
        this.state = entry;
        this.owner = diagnosticsJson;
    }

    /** The renderer's completion callback of one canvas apply (owner is the CanvasApply). */
    public void complete(render.ApplyResult result) {
        ((CanvasApply) owner).complete(result);
    }

    /**
     * Wraps each non-null LocalInterface in a DeviceEndpoint that shares the given uuid and port,
     * then hands the list to the sorting constructor; a null list gives an empty one, and [a,
     * null, b] gives two endpoints.
     */
    public static SessionDiagnostics createEndpoints(String uuid, int port, List endpoints) {
        ArrayList<DeviceEndpoint> out = new ArrayList<DeviceEndpoint>();
        if (endpoints != null) {
            // The cast is unchecked, so an element that is not a LocalInterface throws
            // ClassCastException here.
            for (LocalInterface lease : (List<LocalInterface>) endpoints) {
                if (lease != null) out.add(new DeviceEndpoint(lease, uuid, port));
            }
        }
        return new SessionDiagnostics(uuid, port, out);
    }

    /**
     * Returns a new, modifiable list of six identities in a fixed order on every call. The root
     * device is given with both strings written out, a pair of empty strings comes second, and the
     * MediaRenderer device type and its three service types are built through fromName.
     */
    public static ArrayList<DeviceIdentity> searchTargets() {
        ArrayList<DeviceIdentity> target = new ArrayList<DeviceIdentity>();
        target.add(new DeviceIdentity("upnp:rootdevice", "::upnp:rootdevice"));
        target.add(new DeviceIdentity("", ""));
        target.add(DeviceIdentity.fromName("urn:schemas-upnp-org:device:MediaRenderer:1"));
        target.add(DeviceIdentity.fromName("urn:schemas-upnp-org:service:AVTransport:1"));
        target.add(DeviceIdentity.fromName("urn:schemas-upnp-org:service:RenderingControl:1"));
        target.add(DeviceIdentity.fromName("urn:schemas-upnp-org:service:ConnectionManager:1"));
        return target;
    }

    @Override
    public synchronized boolean isAllowed(String key) {
        String trimmed;
        if (key == null) {
            trimmed = "";
        } else {
            trimmed = key.trim();
        }
        // A null or blank key is refused before the map is touched; other keys are trimmed, so "
        // abc " matches an entry stored as "abc".
        if (trimmed.length() == 0) {
            return false;
        }
        // Every call scans the whole map, so the cost grows with the number of stored leases.
        long now = System.currentTimeMillis();
        // Drop every entry whose expiry time has already passed.
        Iterator<Map.Entry<String, Long>> iterator = ((LinkedHashMap<String, Long>) state).entrySet().iterator();
        while (iterator.hasNext()) {
            // An expiry equal to the current time counts as already expired, so a lease stored
            // with expiry 1000 is dropped when now is 1000.
            if (((Long) ((Map.Entry) iterator.next()).getValue()) <= now) iterator.remove();
        }
        Long expiry = ((LinkedHashMap<String, Long>) state).get(trimmed);
        // An unknown key or one just purged gives false.
        if (expiry == null) return false;
        // The clock is read a second time here, so a lease can survive the purge and still be
        // refused: with expiry 1000, a purge at 999 and a check at 1000 returns false.
        return expiry > System.currentTimeMillis();
    }

    @Override
    public Object supply() {
        // The port written to the JSON and the snapshot comes from the cache's expectedStatus
        // value.
        int httpPort = ((DiagnosticResponseCache) this.state).expectedStatus;
        // Both timestamps are taken before the body is built, so they mark the start of the
        // request; the nano value is monotonic and the millisecond value is wall-clock time.
        long updatedAt = System.nanoTime();
        long createdAt = System.currentTimeMillis();
        long elapsedStarted;
        ReceiverReport report = (ReceiverReport) owner;
        // getAndSet(false) consumes the flag, so only one call after the flag is raised writes the
        // stage timing logs, even when several calls race.
        boolean firstCallback = ((DiagnosticResponseCache) this.state).droppedFlag
                .getAndSet(false);
        DebugHttpHandler handler = report.session;
        if (firstCallback) {
            // elapsedRealtime can fail outside an Android runtime, with UnsatisfiedLinkError or a
            // stub RuntimeException, so wall-clock time is used there instead.
            try {
                elapsedStarted = SystemClock.elapsedRealtime();
            } catch (UnsatisfiedLinkError ignored) {
                elapsedStarted = System.currentTimeMillis();
            } catch (RuntimeException ignored) {
                elapsedStarted = System.currentTimeMillis();
            }
        } else {
            // Only the logging branches read this value, and they run only when firstCallback is
            // true.
            elapsedStarted = 0L;
        }
        if (firstCallback) {
            // The stage logs mark, in order, start, playback, ui, position, current-item,
            // image-cache, availability, service-health, projection-status and complete, each with
            // the milliseconds since elapsedStarted.
            handler.clockSource.debug("remote-diagnostics", "state-stage",
                    "stage=start elapsedMs=0");
        }
        if (firstCallback) {
            handler.clockSource.debug("remote-diagnostics", "state-stage",
                    "stage=playback-diagnostics-begin elapsedMs="
                            + DebugHttpHandler.elapsedRealtimeSince(elapsedStarted));
        }
        PlaybackConfig renderPlayback = handler.resolveRenderState(false);
        if (firstCallback) {
            handler.clockSource.debug("remote-diagnostics", "state-stage",
                    "stage=ui-diagnostics-begin elapsedMs="
                            + DebugHttpHandler.elapsedRealtimeSince(elapsedStarted));
        }
        PlayerUiHost host;
        // The config reference is read while holding the handler's monitor; the host is then used
        // outside the lock.
        synchronized (handler) {
            host = handler.config;
        }
        // A missing host becomes the EMPTY snapshot, so later field reads need no null checks.
        PlaybackSnapshot2 localUi = host == null
                ? PlaybackSnapshot2.EMPTY
                : host.getPlaybackUiDiagnostics();
        if (firstCallback) {
            handler.clockSource.debug("remote-diagnostics", "state-stage",
                    "stage=position-begin elapsedMs="
                            + DebugHttpHandler.elapsedRealtimeSince(elapsedStarted));
        }
        // Each section reads handler.sources.method again and treats null as no active session,
        // using that section's own defaults.
        PlaybackSession positionSession = (PlaybackSession) handler.sources.method;
        // Without a position report, the position fields below fall back to 0 and the pending-seek
        // fields to -1.
        PositionReport unwrapper = positionSession == null
                ? null
                : positionSession.playbackInfo.report;
        if (firstCallback) {
            handler.clockSource.debug("remote-diagnostics", "state-stage",
                    "stage=current-item-begin elapsedMs="
                            + DebugHttpHandler.elapsedRealtimeSince(elapsedStarted));
        }
        PlaybackSession currentSession = (PlaybackSession) handler.sources.method;
        MediaSource2 current = currentSession == null
                ? null
                : currentSession.playbackInfo.media;
        PlaybackSession viewportSession = (PlaybackSession) handler.sources.method;
        // A missing session gives the DEFAULT viewport and the EMPTY canvas, so the image fields
        // below always have values.
        ViewportConfig viewport = viewportSession == null
                ? ViewportConfig.DEFAULT
                : viewportSession.playerState;
        PlaybackSession layoutSession = (PlaybackSession) handler.sources.method;
        CanvasState layout = layoutSession == null
                ? CanvasState.EMPTY
                : layoutSession.canvasState;
        VideoFormat effectiveVideoFormat = renderPlayback.videoSize;
        SessionConfig2 livePlaybackTiming = renderPlayback.tracks;
        CapabilityConfig nativeStats = handler.resolveNativeStats(renderPlayback);
        QualityEnhancementState quality = renderPlayback.qualityState;
        // The full snapshot is also appended later as "runtime" when it is non-empty; here only
        // its "session" object is cut out.
        String sessionSnapshot = handler.sessionSnapshotJson();
        String session = "";
        if (sessionSnapshot.length() != 0) {
            String marker = "\"session\":";
            // Only the first occurrence of the marker is used, and blanks after the colon are
            // skipped.
            int markerIndex = sessionSnapshot.indexOf(marker);
            if (markerIndex >= 0) {
                int valueIndex = markerIndex + marker.length();
                while (valueIndex < sessionSnapshot.length()
                        && Character.isWhitespace(sessionSnapshot.charAt(valueIndex))) {
                    valueIndex++;
                }
                // A value that is not an object, such as null, leaves session empty, and the
                // fallback JSON below is built instead.
                if (valueIndex < sessionSnapshot.length()
                        && sessionSnapshot.charAt(valueIndex) == '{') {
                    // Cut out the balanced "session" object; braces inside strings are ignored and
                    // a backslash only escapes the next character while inside a string.
                    boolean escaped = false;
                    boolean inString = false;
                    int objectDepth = 0;
                    // For {"session": {"a":"}"},"x":2} the scan starts at the brace with depth 1,
                    // ignores the brace inside the string "}", and returns {"a":"}"} at the
                    // closing brace where depth reaches 0; an unbalanced object never reaches 0
                    // and leaves session empty.
                    for (int index = valueIndex; index < sessionSnapshot.length(); index++) {
                        char current2 = sessionSnapshot.charAt(index);
                        if (escaped) {
                            escaped = false;
                            continue;
                        }
                        // Outside a string a backslash only sets escaped to false and is skipped;
                        // inside one it makes the next character skipped, so \" does not end the
                        // string.
                        if (current2 == '\\') {
                            escaped = inString;
                            continue;
                        }
                        if (current2 == '"') {
                            inString = !inString;
                            continue;
                        }
                        if (inString) {
                            continue;
                        }
                        if (current2 == '{') {
                            objectDepth++;
                        } else if (current2 == '}') {
                            objectDepth--;
                            if (objectDepth == 0) {
                                session = sessionSnapshot.substring(valueIndex, index + 1);
                                break;
                            }
                        }
                    }
                }
            }
        }
        String sessionJson = session;
        // Without a usable session object, an equivalent object is put together from the render
        // state, UI snapshot, viewport and canvas.
        if (sessionJson.length() <= 0) {
            int stateValue = renderPlayback.playbackState;
            boolean shadowMismatch;
            PlaybackSnapshot2 ui = localUi == null ? PlaybackSnapshot2.EMPTY : localUi;
            ViewportConfig streamViewport = viewport == null ? ViewportConfig.DEFAULT : viewport;
            CanvasState streamLayout = layout == null ? CanvasState.EMPTY : layout;
            String legacyPhase;
            // With no current media or a playback state of 0, the phase is IDLE.
            if (current != null && stateValue != 0) {
                // The UI snapshot's loop flag, written out below as hasPresentedFrame, turns state
                // 4 into BUFFERING_AFTER_FIRST_FRAME before any mapping.
                if (ui.loop && stateValue == 4) {
                    legacyPhase = "BUFFERING_AFTER_FIRST_FRAME";
                } else {
                    // Codes 1 to 9 from mapStatusCode name phases; any other code falls back to
                    // IDLE.
                    switch (AirPlayStatusCodes.mapStatusCode(stateValue)) {
                        case 1:
                            legacyPhase = "MEDIA_PREPARING";
                            break;
                        case 2:
                            legacyPhase = "WAITING_PLAY";
                            break;
                        case 3:
                            legacyPhase = "BUFFERING_BEFORE_FIRST_FRAME";
                            break;
                        case 4:
                            legacyPhase = "PLAYING";
                            break;
                        case 5:
                            legacyPhase = "PAUSED";
                            break;
                        case 6:
                            legacyPhase = "SESSION_STOP_GRACE";
                            break;
                        case 7:
                            legacyPhase = "STOPPED";
                            break;
                        case 8:
                            legacyPhase = "COMPLETED";
                            break;
                        case 9:
                            legacyPhase = "ERROR_BLOCKING";
                            break;
                        default:
                            legacyPhase = "IDLE";
                            break;
                    }
                }
            } else {
                legacyPhase = "IDLE";
            }
            // The phase is folded into a UI mode: preparing, waiting and pre-frame buffering give
            // PLAYER_LOADING; playing, paused, stop grace and post-frame buffering give
            // PLAYER_CONTENT; ERROR_BLOCKING gives PLAYER_ERROR; STOPPED, COMPLETED and IDLE give
            // HOME. For example PAUSED gives PLAYER_CONTENT.
            String streamUiMode = "MEDIA_PREPARING".equals(legacyPhase) || "WAITING_PLAY".equals(legacyPhase)
                    || "BUFFERING_BEFORE_FIRST_FRAME".equals(legacyPhase) || "ERROR_RECOVERING".equals(legacyPhase)
                    ? "PLAYER_LOADING" : "PLAYING".equals(legacyPhase) || "PAUSED".equals(legacyPhase)
                    || "SESSION_STOP_GRACE".equals(legacyPhase) || "FIRST_FRAME_RENDERED".equals(legacyPhase)
                    || "BUFFERING_AFTER_FIRST_FRAME".equals(legacyPhase) || "SEEKING".equals(legacyPhase)
                    ? "PLAYER_CONTENT" : "ERROR_BLOCKING".equals(legacyPhase) ? "PLAYER_ERROR" : "HOME";
            // The legacy rule looks at the raw state value in {2, 3, 4, 5, 6, 7} rather than at
            // the phase.
            boolean legacyShowPlayer = current != null && stateValue != 0
                    && (stateValue == 2 || stateValue == 4 || stateValue == 3
                    || stateValue == 5 || stateValue == 6 || stateValue == 7);
            boolean streamShowPlayer = !"HOME".equals(streamUiMode);
            // shadowMismatch is true when the raw-state rule and the mode derived from the phase
            // disagree on whether the player is shown.
            shadowMismatch = legacyShowPlayer != streamShowPlayer;
            StringBuilder json = new StringBuilder();
            // The sessionId is "legacy" when media is present and empty otherwise, and generation
            // is always 0 in this object.
            json.append("{\"sessionId\":\"").append(current == null ? "" : "legacy");
            json.append("\",\"generation\":0,");
            json.append("\"phase\":\"").append(DebugHttpHandler.escapeJson(legacyPhase)).append("\",");
            json.append("\"uiMode\":\"").append(DebugHttpHandler.escapeJson(streamUiMode)).append("\",");
            json.append("\"legacyShowPlayer\":").append(legacyShowPlayer).append(",");
            json.append("\"shadowMismatch\":").append(shadowMismatch).append(",");
            json.append("\"loadingVisible\":").append(ui.prepared).append(",");
            json.append("\"loadingReason\":\"");
            // appendSanitized appends the value followed by the given literal, so each call closes
            // the current string and opens the next key; the key order is fixed by these chained
            // suffixes.
            CastHelpers.appendSanitized(ui.uri, "\",\"hasPresentedFrame\":", json);
            json.append(ui.loop).append(",\"terminalReason\":\"");
            // A terminal reason is written only for the STOPPED and COMPLETED phases, and a
            // blocking reason only for ERROR_BLOCKING.
            json.append(DebugHttpHandler.escapeJson("STOPPED".equals(legacyPhase) ? "STOPPED"
                    : "COMPLETED".equals(legacyPhase) ? "COMPLETED" : "")).append("\",\"blockingReason\":\"");
            CastHelpers.appendSanitized("ERROR_BLOCKING".equals(legacyPhase) ? "PLAYBACK_ERROR" : "",
                    "\",\"imageViewMode\":\"", json);
            // The mode is set only for IMAGE media, and the first matching test wins: fill mode, a
            // fullscreen window id, several windows, one window with items, known dimensions,
            // otherwise IMAGE_LOADING. Image 800x600 with one empty window, not in fill mode,
            // gives SINGLE_IMAGE_FULLSCREEN.
            String streamImageViewMode = current == null || current.type != MediaType.IMAGE
                    ? "" : streamViewport.isFillMode() ? "IMAGE_PAN_ZOOM"
                    : streamLayout.fullscreenWindowId.length() > 0 ? "IMAGE_GROUP_FULLSCREEN"
                    : streamLayout.isMultiWindow() ? "IMAGE_GROUP_GRID"
                    : streamLayout.isSingleWindowWithItems() ? "IMAGE_QUEUE_SINGLE"
                    : streamViewport.imageWidth > 0 && streamViewport.imageHeight > 0
                    ? "SINGLE_IMAGE_FULLSCREEN" : "IMAGE_LOADING";
            CastHelpers.appendSanitized(streamImageViewMode, "\",\"imageWidth\":", json);
            json.append(streamViewport.imageWidth);
            json.append(",\"imageHeight\":").append(streamViewport.imageHeight);
            json.append(",\"imageFitMode\":\"");
            json.append(DebugHttpHandler.escapeJson(CastHelpers.scaleModeName(streamViewport.orientation)));
            // The viewport's flipped flag is written out as imageMenuOpen.
            json.append("\",\"imageMenuOpen\":").append(streamViewport.flipped);
            json.append(",\"imageCanvasLayout\":\"");
            CastHelpers.appendSanitized(streamLayout.layout, "\",\"imageWindowCount\":", json);
            json.append(streamLayout.windowCount);
            json.append(",\"imageItemCount\":").append(streamLayout.itemCount);
            json.append(",\"imagePageCount\":").append(streamLayout.pageCount);
            json.append(",\"imageCurrentPageIndex\":");
            // The page index is the first item of the current page divided by the windows per
            // page, so a start of 8 with 4 windows gives page 2; a window count of 0 or less gives
            // 0 and avoids dividing by zero.
            json.append(streamLayout.windowCount <= 0 ? 0
                    : streamLayout.currentPageStart / streamLayout.windowCount);
            json.append(",\"imageEffectiveWindowCountReason\":\"");
            CastHelpers.appendSanitized(streamLayout.effectiveWindowCountReason,
                    "\",\"imageFocusedWindowId\":\"", json);
            CastHelpers.appendSanitized(streamLayout.focusedWindowId, "\",\"imageFullscreenWindowId\":\"", json);
            json.append(DebugHttpHandler.escapeJson(streamLayout.fullscreenWindowId));
            json.append("\"}");
            sessionJson = json.toString();
        }
        // The outer document is written in a fixed key order, and the nested objects are inserted
        // as raw JSON.
        StringBuilder out = new StringBuilder();
        out.append("{\"deviceName\":\"");
        CastHelpers.appendSanitized(handler.settings.deviceName, "\",\"receiverApp\":", out);
        // The receiverApp value is the raw JSON from mediaOptions.toJson(), not a quoted string.
        out.append(handler.settings.mediaOptions.toJson());
        out.append(",\"httpPort\":").append(httpPort);
        out.append(",\"logLines\":").append(handler.logBuffer.size());
        out.append(",\"playbackState\":\"");
        out.append(DebugHttpHandler.escapeJson(CastHelpers.playbackStateLabel(renderPlayback.playbackState)));
        out.append("\",\"playerRoute\":");
        out.append("\"").append(DebugHttpHandler.escapeJson(CastHelpers.rendererTypeName(renderPlayback.playerRoute)))
                .append("\",");
        out.append("\"surfaceValid\":").append(renderPlayback.surfaceValid).append(",");
        out.append("\"surfaceWidth\":").append(renderPlayback.surfaceWidth).append(",");
        out.append("\"surfaceHeight\":").append(renderPlayback.surfaceHeight).append(",");
        // The surfaceOwned flag is written out as enhancedOutputActive.
        out.append("\"enhancedOutputActive\":").append(renderPlayback.surfaceOwned).append(",");
        out.append("\"videoWidth\":").append(effectiveVideoFormat.width);
        out.append(",\"videoHeight\":").append(effectiveVideoFormat.height);
        // Locale.US keeps a '.' decimal separator, so the JSON stays valid on devices whose locale
        // uses a comma; a ratio of 1 is written as 1.0000.
        out.append(",\"videoPixelRatio\":")
                .append(String.format(Locale.US, "%.4f", effectiveVideoFormat.pixelWidthHeightRatio));
        out.append(",\"videoRotation\":").append(effectiveVideoFormat.rotationDegrees);
        out.append(",\"videoQualityEnhancementEnabled\":").append(quality.enabled);
        out.append(",\"videoQualityEnhancementEligible\":").append(quality.eligible);
        out.append(",\"videoQualityEnhancementReason\":\"");
        CastHelpers.appendSanitized(quality.reason, "\",\"livePlaybackMode\":\"", out);
        PlaybackSession transportSession = (PlaybackSession) handler.sources.method;
        // With no session, the three live fields are empty strings.
        CastHelpers.appendSanitized(transportSession == null
                ? "" : transportSession.playbackInfo.liveMode, "\",\"liveContentProfile\":\"", out);
        PlaybackSession clockSession = (PlaybackSession) handler.sources.method;
        CastHelpers.appendSanitized(clockSession == null
                ? "" : clockSession.playbackInfo.bufferProfile, "\",\"liveTransportStrategy\":\"", out);
        PlaybackSession bufferSession = (PlaybackSession) handler.sources.method;
        CastHelpers.appendSanitized(bufferSession == null
                ? "" : bufferSession.playbackInfo.transportStrategy, "\",\"positionMs\":", out);
        out.append(unwrapper == null ? 0L : unwrapper.positionMs);
        out.append(",\"adapterPositionMs\":").append(unwrapper == null ? 0L : unwrapper.rawPositionMs);
        out.append(",\"durationMs\":").append(unwrapper == null ? 0L : unwrapper.durationMs);
        // A value of -1 for the pending seek position and its age means there is no seek report to
        // read.
        out.append(",\"pendingSeekPositionMs\":")
                .append(unwrapper == null ? -1L : unwrapper.targetPositionMs);
        out.append(",\"pendingSeekAgeMs\":").append(unwrapper == null ? -1L : unwrapper.targetAgeMs);
        out.append(",\"pendingSeekSource\":\"");
        // String.valueOf turns a null source into "null" rather than failing.
        CastHelpers.appendSanitized(unwrapper == null ? "" : String.valueOf(unwrapper.source),
                "\",\"rebufferCount\":", out);
        out.append(renderPlayback.rebufferCount).append(",\"bufferedPositionMs\":").append(renderPlayback.bufferedPositionMs);
        out.append(",\"playbackDelayHintMs\":").append(renderPlayback.bufferedPositionMs);
        out.append(",\"lastEvent\":\"");
        CastHelpers.appendSanitized(renderPlayback.statusMessage, "\",\"ui\":", out);
        // The ui object repeats the UI snapshot, writing startPositionMs and endPositionMs out as
        // the last loading show and hide uptimes.
        PlaybackSnapshot2 diagnosticsUi = localUi == null ? PlaybackSnapshot2.EMPTY : localUi;
        out.append("{\"loadingVisible\":").append(diagnosticsUi.prepared);
        out.append(",\"loadingReason\":\"");
        CastHelpers.appendSanitized(diagnosticsUi.uri, "\",\"hasPresentedFrame\":", out);
        out.append(diagnosticsUi.loop).append(",\"lastLoadingShowUptimeMs\":").append(diagnosticsUi.startPositionMs);
        out.append(",\"lastLoadingHideUptimeMs\":").append(diagnosticsUi.endPositionMs).append("}");
        out.append(",\"rtsp\":");
        LiveFeedbackSnapshot liveFeedback;
        // With no secondary listener, or with one whose runtime state is null, the IDLE feedback
        // snapshot is reported.
        if (handler.secondaryListener == null) {
            liveFeedback = LiveFeedbackSnapshot.IDLE;
        } else {
            liveFeedback = handler.secondaryListener.playerHost.runtimeState;
            if (liveFeedback == null) {
                liveFeedback = LiveFeedbackSnapshot.IDLE;
            }
        }
        out.append(DebugHttpHandler.diagnosticsJson(livePlaybackTiming, liveFeedback));
        out.append(",\"nativeRtsp\":").append(DebugHttpHandler.nativeStatsJson(nativeStats));
        out.append(",\"diagnosticsSnapshot\":").append(handler.refreshAgesJson());
        out.append(",\"mediaTypeProbe\":");
        // The media-type probe executor is reached through a static field, so its counts are
        // shared by every caller.
        SsdpExecutor probe = MediaProbe.probeExecutor;
        out.append("{\"queuedTaskCount\":")
                .append(probe.queuedTasks).append(",\"queueCapacity\":").append(probe.maxQueueSize);
        out.append(",\"droppedTaskCount\":")
                .append(probe.lastStartMs).append(",\"rejectedTaskCount\":").append(probe.lastEndMs)
                .append("}");
        out.append(",\"httpWatchdog\":");
        CastReceiverSupport playerHost = handler.playerHost;
        // "{}" is written when there is no player host, no watchdog, or the built text is blank.
        String watchdogOut = "{}";
        if (playerHost != null) {
            TaskScheduler watchdog = ((DlnaHttpServer) playerHost.delegate).watchdog;
            // The queue capacity is reported as twice maxPending, computed in long so it cannot
            // overflow; with maxPending 16 it is 32, and requestCapacity is 16.
            String watchdogJson = watchdog == null ? "{}" : AirPlayStatusCodes.appendTail(new StringBuilder()
                    .append("{\"activeTaskCount\":")
                    .append(watchdog.taskCount).append(",\"queuedTaskCount\":").append(watchdog.queuedCount)
                    .append(",\"queueCapacity\":").append((long) watchdog.maxPending * 2L)
                    .append(",\"requestCapacity\":").append(watchdog.maxPending).append(",\"droppedTaskCount\":")
                    .append(watchdog.cancelledCount).append(",\"rejectedTaskCount\":"),
                    watchdog.lastCheckMs, "}");
            if (watchdogJson != null && watchdogJson.trim().length() != 0) {
                watchdogOut = watchdogJson;
            }
        }
        out.append(watchdogOut);
        out.append(",\"seekDispatch\":");
        PlaybackSession statusSession = (PlaybackSession) handler.sources.method;
        String seekJson;
        if (statusSession == null) {
            // Without a session, seekDispatch is an empty object; otherwise its queue capacity is
            // reported as the fixed value 1.
            seekJson = "{}";
        } else {
            TaskExecutor seekQueue = statusSession.executorQueue;
            seekJson = AirPlayStatusCodes.appendTail(new StringBuilder()
                    .append("{\"queuedTaskCount\":")
                    .append(seekQueue.queuedCount).append(",\"queueCapacity\":1,\"droppedTaskCount\":")
                    .append(seekQueue.discardedCount).append(",\"rejectedTaskCount\":"),
                    seekQueue.rejectedCount, "}");
        }
        out.append(seekJson);
        out.append(",\"playbackDispatch\":");
        PlaybackSession timerSession = (PlaybackSession) handler.sources.method;
        if (timerSession == null) {
            out.append("{}");
        } else {
            out.append("{\"stopExit\":");
            DelayedTaskRunner playbackQueue = timerSession.stopGraceTimer;
            // The stop-grace timer holds at most one task, so its queued count is 1 while
            // pendingTask is set and 0 otherwise.
            out.append("{\"queuedTaskCount\":").append(playbackQueue.pendingTask == null ? 0 : 1);
            out.append(",\"queueCapacity\":").append(1).append(",\"droppedTaskCount\":");
            out.append(playbackQueue.cancelCount).append(",\"rejectedTaskCount\":")
                    .append(playbackQueue.rejectCount).append("}");
            out.append(",\"callback\":");
            TaskExecutor callbackQueue = timerSession.eventQueue;
            out.append("{\"queuedTaskCount\":").append(callbackQueue.queuedCount);
            out.append(",\"queueCapacity\":").append(1).append(",\"droppedTaskCount\":");
            out.append(callbackQueue.discardedCount).append(",\"rejectedTaskCount\":")
                    .append(callbackQueue.rejectedCount).append("}");
            out.append(",\"recoveryPulse\":");
            ProgressTicker egl = timerSession.pollTimer;
            // The recovery pulse counts as running while its scheduled handle is non-null.
            out.append("{\"running\":").append(egl.scheduled != null);
            out.append(",\"tickCount\":").append(egl.tickCount);
            out.append(",\"intervalMs\":").append(egl.intervalMs);
            out.append(",\"idleStartCount\":").append(egl.missedTicks);
            out.append(",\"droppedTickCount\":").append(egl.cancelCount);
            out.append(",\"rejectedTickCount\":").append(egl.rejectCount);
            out.append(",\"failedTickCount\":").append(egl.failureCount).append("}");
            out.append("}");
        }
        out.append(",\"dlnaScheduledTasks\":");
        DebugFaultRouter binding = (DebugFaultRouter) handler.sources.body;
        String scheduledJson;
        switch (binding.kind) {
            case 1:
                // A null status snapshot is written as an empty object; otherwise its dispatchJson
                // text is inserted as-is.
                scheduledJson = binding.statusSnapshot() == null ? "{}" : binding.statusSnapshot().dispatchJson;
                break;
            default:
                scheduledJson = binding.statusSnapshot() == null ? "{}" : binding.statusSnapshot().dispatchJson;
                break;
        }
        out.append(scheduledJson);
        out.append(",\"mediaUri\":\"");
        // With no current item, the media URI, type and title are empty strings.
        CastHelpers.appendSanitized(current == null ? "" : current.uri, "\",\"mediaType\":\"", out);
        CastHelpers.appendSanitized(current == null ? "" : String.valueOf(current.type),
                "\",\"mediaTitle\":\"", out);
        out.append(DebugHttpHandler.escapeJson(current == null ? "" : current.title));
        out.append("\",\"session\":");
        // This is either the object cut out of the runtime snapshot or the fallback built above.
        out.append(sessionJson);
        out.append(",\"imageCache\":");
        if (firstCallback) {
            handler.clockSource.debug("remote-diagnostics", "state-stage",
                    "stage=image-cache-begin elapsedMs="
                            + DebugHttpHandler.elapsedRealtimeSince(elapsedStarted));
        }
        PlaybackSession cacheSession = (PlaybackSession) handler.sources.method;
        String imageCacheJson = "{}";
        // The image cache object stays "{}" when there is no session or no image renderer.
        if (cacheSession != null) {
            ImageRenderer renderer = cacheSession.imageRenderer;
            if (renderer != null) {
                StringBuilder cache = new StringBuilder("{\"queueSize\":").append(renderer.pendingRequests.size())
                        .append(",\"queueIndex\":").append(renderer.page)
                        .append(",\"prefetchTier\":\"")
                        .append(CastHelpers.preloadModeName(renderer.memoryCache.tier))
                        .append("\",\"decodedCacheCount\":").append(renderer.memoryCache.cachedCount)
                        .append(",\"prefetchQueuedTaskCount\":").append(renderer.memoryCache.executor.queuedCount)
                        .append(",\"prefetchQueueCapacity\":").append(renderer.memoryCache.executor.capacity)
                        .append(",\"prefetchDroppedTaskCount\":").append(renderer.memoryCache.executor.droppedCount)
                        .append(",\"prefetchRejectedTaskCount\":").append(renderer.memoryCache.executor.rejectedCount)
                        .append(",\"renderQueuedTaskCount\":").append(renderer.renderExecutor.queuedCount)
                        .append(",\"renderQueueCapacity\":1,\"renderDroppedTaskCount\":")
                        .append(renderer.renderExecutor.discardedCount)
                        .append(",\"renderRejectedTaskCount\":").append(renderer.renderExecutor.rejectedCount)
                        .append(",\"groupRenderQueuedTaskCount\":").append(renderer.prefetchExecutor.queuedCount)
                        .append(",\"groupRenderQueueCapacity\":6,\"groupRenderDroppedTaskCount\":")
                        .append(renderer.prefetchExecutor.discardedCount)
                        .append(",\"groupRenderRejectedTaskCount\":").append(renderer.prefetchExecutor.rejectedCount)
                        .append(",\"diskCacheCount\":");
                ImageDiskCache countCache = renderer.diskCache;
                // The disk cache file list is fetched once for the count and again for the byte
                // total below.
                cache.append(countCache == null ? 0 : countCache.cacheFiles().length).append(",\"diskCacheBytes\":");
                ImageDiskCache sizeCache = renderer.diskCache;
                long diskBytes = 0L;
                if (sizeCache != null) {
                    File[] files = sizeCache.cacheFiles();
                    for (File file : files) {
                        // Negative lengths are clamped to 0 before summing; File.length() gives 0
                        // for a file that no longer exists.
                        diskBytes += Math.max(0L, file.length());
                    }
                }
                cache.append(diskBytes).append(",\"groupEffectiveWindowCount\":")
                        .append(renderer.viewModel == null ? 0 : renderer.viewModel.windowCount)
                        .append(",\"groupWindowCountReason\":\"");
                String reason = renderer.viewModel == null ? "" : renderer.viewModel.effectiveWindowCountReason;
                // Backslashes are doubled before quotes are escaped, so the added escapes are not
                // doubled again: a"b\c becomes a\"b\\c.
                String cacheJson = ReceiverConstants.appendTwoAndGet(reason != null && reason.length() != 0
                        ? reason.replace("\\", "\\\\").replace("\"", "\\\"") : "", "\"}", cache);
                // The text is used only if the session still holds the same renderer after the
                // build; otherwise "{}" is kept.
                if (renderer == cacheSession.imageRenderer) {
                    imageCacheJson = cacheJson;
                }
            }
        }
        out.append(imageCacheJson);
        if (firstCallback) {
            handler.clockSource.debug("remote-diagnostics", "state-stage",
                    "stage=availability-begin elapsedMs="
                            + DebugHttpHandler.elapsedRealtimeSince(elapsedStarted));
        }
        StatusProvider availability = (StatusProvider) handler.sources.path;
        ReceiverReadiness availabilitySnapshot = availability == null ? null : availability.getReceiverStatus();
        // The receiverAvailability key is left out entirely when there is no provider or no
        // status, rather than written as null.
        if (availabilitySnapshot != null) {
            out.append(",\"receiverAvailability\":");
            out.append(availabilitySnapshot.toJson());
        }
        if (firstCallback) {
            handler.clockSource.debug("remote-diagnostics", "state-stage",
                    "stage=service-health-begin elapsedMs="
                            + DebugHttpHandler.elapsedRealtimeSince(elapsedStarted));
        }
        StatusSnapshot health = ((DebugFaultRouter) handler.sources.body).statusSnapshot();
        // The serviceHealth key is likewise present only when a status snapshot exists.
        if (health != null) {
            out.append(",\"serviceHealth\":");
            out.append(health.toJson());
        }
        if (firstCallback) {
            handler.clockSource.debug("remote-diagnostics", "state-stage",
                    "stage=projection-status-begin elapsedMs="
                            + DebugHttpHandler.elapsedRealtimeSince(elapsedStarted));
        }
        ProjectionSession projection = (ProjectionSession) handler.sources.headers;
        RequestRecord request = projection == null ? null : projection.currentState;
        // The projectionStatus object appears only while a request record exists, and the sender
        // fields are empty when no sender endpoint is known.
        if (request != null) {
            ProjectionSession senderProjection = (ProjectionSession) handler.sources.headers;
            ReceiverEndpoint sender = senderProjection == null
                    ? null : senderProjection.currentRequest;
            out.append(",\"projectionStatus\":{\"requestId\":\"");
            CastHelpers.appendSanitized(request.requestId, "\",\"status\":\"", out);
            // The state is written by its enum constant name.
            out.append(DebugHttpHandler.escapeJson(request.state.name()));
            out.append("\",\"reason\":\"");
            CastHelpers.appendSanitized(request.reason, "\",\"message\":\"", out);
            CastHelpers.appendSanitized(request.hint, "\",\"senderId\":\"", out);
            CastHelpers.appendSanitized(sender == null ? "" : sender.deviceId, "\",\"senderName\":\"", out);
            CastHelpers.appendSanitized(sender == null ? "" : sender.deviceName, "\",\"mediaType\":\"", out);
            CastHelpers.appendSanitized(sender == null ? "" : sender.pairingCode, "\",\"transport\":\"", out);
            CastHelpers.appendSanitized(sender == null ? "" : sender.transport, "\"}", out);
        }
        if (sessionSnapshot.length() > 0) {
            out.append(",\"runtime\":");
            out.append(sessionSnapshot);
        }
        // The newline makes the body a single line ending in "\n".
        out.append("}\n");
        if (firstCallback) {
            handler.clockSource.debug("remote-diagnostics", "state-stage",
                    "stage=complete elapsedMs=" + DebugHttpHandler.elapsedRealtimeSince(elapsedStarted));
        }
        String body = out.toString();
        // The sequence is read after the body is built, so it reflects any increment made while
        // the JSON was being put together.
        long sequence = ((DiagnosticResponseCache) this.state).droppedCount.get();
        return new DiagnosticSnapshot(httpPort, body, sequence, updatedAt, createdAt);
    }

    /**
     * Clears the shared slot only if it still holds this exact entry, compared by identity. It
     * returns false as soon as another value is seen, and true once this call has cleared it; when
     * both current and the slot are null it also returns true.
     */
    public boolean releaseIfCurrent(PendingResult current) {
        AtomicReference ref;
        ref = (AtomicReference) owner;
        while (!ref.compareAndSet(current, null)) {
            if (ref.get() != current) return false;
        }
        return true;
    }

    @Override
    public synchronized void clear() {
        ((LinkedHashMap<String, Long>) state).clear();
    }

    /**
     * Reads the mute state from the stored application Context; a missing context or AudioManager,
     * or any Throwable, gives the caller's fallback, and a throw is also logged when a CastLog was
     * given.
     */
    public boolean readMuted(boolean fallback) {
        Context appContext = (Context) owner;
        if (appContext == null) {
            return fallback;
        }
        try {
            AudioManager manager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            if (manager == null) {
                return fallback;
            }
            // From API 23 on, the helper decides; on older APIs a music stream volume of 0 counts
            // as muted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return AudioTrackUtil.isStreamMuted(manager);
            }
            @SuppressWarnings("deprecation")
            int streamVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
            return streamVolume == 0;
        } catch (Throwable error) {
            CastLog activeLog = (CastLog) state;
            if (activeLog != null) {
                activeLog.warn("dlna", "read-device-mute-failed",
                        error.getClass().getSimpleName() + ": " + error.getMessage());
            }
            return fallback;
        }
    }

    /**
     * Returns the music stream volume as a rounded percentage of its maximum, or the fallback
     * under the same conditions as readMuted.
     */
    public int readVolumePercent(int fallback) {
        Context appContext = (Context) owner;
        if (appContext == null) {
            return fallback;
        }
        try {
            AudioManager manager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            if (manager == null) {
                return fallback;
            }
            int maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // A maximum of 0 or less returns the fallback, which also avoids dividing by zero.
            if (maxVolume <= 0) {
                return fallback;
            }
            // The reported volume is clamped into 0..max first; with max 15 and volume 7 the
            // result is 7/15*100 = 46.67, rounded to 47.
            int streamVolume = Math.max(0, Math.min(maxVolume, manager.getStreamVolume(AudioManager.STREAM_MUSIC)));
            return Math.round((float) streamVolume / maxVolume * 100.0F);
        } catch (Throwable error) {
            CastLog activeLog = (CastLog) state;
            if (activeLog != null) {
                activeLog.warn("dlna", "read-device-volume-failed",
                        error.getClass().getSimpleName() + ": " + error.getMessage());
            }
            return fallback;
        }
    }

    /**
     * Reads owner as the DeviceEndpoint list from the sorting constructor and returns the
     * description URLs in that sorted order, as a list callers cannot modify.
     */
    public List getEndpoints() {
        ArrayList<String> values;
        values = new ArrayList<String>();
        for (DeviceEndpoint endpoint : (List<DeviceEndpoint>) owner) {
            values.add(endpoint.descriptionUrl);
        }
        return Collections.unmodifiableList(values);
    }

    /**
     * Records the render result on this pending entry, then decides under the service lock whether
     * a newer pending entry, or none at all, means a different canvas must be shown. If so, and
     * the render session's current frame is primed and still current, it claims that frame and
     * publishes the target canvas at the frame's position.
     */
    public void reconcileImageCanvas(StandaloneClock source) {
        CastExtensionService service = (CastExtensionService) state;
        PendingResult entry;
        CanvasState targetState = null;
        entry = (PendingResult) owner;
        // The result is stored before the lock is taken, so it is set even when the method returns
        // early.
        entry.setResult(source);
        Object object;
        object = service.lock;
        synchronized (object) {
            // Only another, newer pending entry (or none) decides the canvas to restore.
            if (((AtomicReference) service.eventListenerRef.owner).get() != entry) {
                PendingResult latest = (PendingResult) ((AtomicReference) service.eventListenerRef.owner).get();
                // With no pending entry left, the host's active frame source is restored;
                // otherwise the newer entry's secondary group is.
                ImageGroup targetGroup = latest == null ? service.canvasHost.activeFrameSource() : latest.secondary;
                if (targetGroup != null) targetState = targetGroup.toSnapshot();
            }
        }
        // When this entry is still the latest one, targetState stays null and nothing is
        // republished.
        if (targetState == null) return;
        PlaybackSession renderSession = service.renderer;
        if (renderSession == null) return;
        try {
            Delegate holder = renderSession.mediaSessionHolder;
            LoaderParams frame = ((SessionEndpoint) holder.host).current();
            // A frame that is not yet primed, or has been replaced, is not republished.
            if (!frame.primed || !((SessionEndpoint) holder.host).isCurrent(frame)) return;
            holder.claim(frame);
            holder.publish(frame, targetState, frame.positionUs, null);
        } catch (RuntimeException exception) {
            // A runtime failure is only logged, tagged with this entry's timestamp as the
            // generation.
            service.logger.warn("dlna-cast-extension", "image-canvas-reconcile-failed", "generation=" + entry.timestamp + " error=" + exception.getClass().getSimpleName());
        }
    }

    /**
     * The first argument goes into owner and the second into state, the reverse of the
     * two-argument constructor, so callers must pass the owner value first.
     */
    public SessionDiagnostics(Object kind, Object sessionId, boolean generation) {
        this.owner = kind;
        this.state = sessionId;
    }

    public SessionDiagnostics(int mode) {
        // Mode 10 keeps an expiry map with its clock; any other mode holds an atomic reference and counter.
        switch (mode) {
            case 10:
                this.owner = new ControlService(18);
                this.state = new LinkedHashMap<String, Long>();
                break;
            default:
                this.owner = new AtomicReference();
                this.state = new AtomicLong();
                break;
        }
    }

    /**
     * A null uuid becomes "" and a negative port becomes 0. The endpoints are copied, so later
     * changes to the caller's list do not show here, sorted with KeyComparator(1) and kept
     * unmodifiable, and state gets a label such as "uuid=u;port=0;endpoints=x,y" for uuid "u",
     * port -5 and endpoint labels x and y. Each element must be non-null, since label() is called
     * on it.
     */
    public SessionDiagnostics(String uuid, int port, List endpoints) {
        if (uuid == null) uuid = "";
        port = Math.max(0, port);
        ArrayList<DeviceEndpoint> sort = new ArrayList<DeviceEndpoint>(endpoints == null ? Collections.emptyList() : endpoints);
        Collections.sort(sort, new KeyComparator(1));
        this.owner = Collections.unmodifiableList(sort);
        StringBuilder builder = new StringBuilder();
        builder.append("uuid=");
        builder.append(uuid);
        builder.append(";port=");
        builder.append(port);
        builder.append(";endpoints=");
        for (int i = 0; i < ((List) owner).size(); ++i) {
            if (i > 0) builder.append(',');
            builder.append(((DeviceEndpoint) ((List) owner).get(i)).label());
        }
        this.state = builder.toString();
    }

    /**
     * The bytes are encoded once, with the UTF_8 charset from DlnaHttpServer; a null kind throws
     * NullPointerException.
     */
    public SessionDiagnostics(String kind) {
        this.owner = kind;
        this.state = kind.getBytes(DlnaHttpServer.UTF_8);
    }

    public SessionDiagnostics(Context context, CastLog activeLog) {
        super();
        // Only the application context is kept, so a shorter-lived context passed in is not
        // retained; a null context is allowed and makes both volume readers return their fallback.
        this.owner = context == null ? null : context.getApplicationContext();
        this.state = activeLog;
    }
}
