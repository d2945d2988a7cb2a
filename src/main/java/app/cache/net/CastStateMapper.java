/*
 * Translates receiver and session data into the values the cast layer reports. applyConfig pushes
 * a SessionConfig and listeners onto a CastReceiver, and decideStop picks a StopDecision from a
 * stop request's reason, source and media. buildStatus condenses an endpoint and a ReceiverState
 * into a CastStatus. resolveAvailability walks an ordered chain of checks to build a
 * ReceiverReadiness wrapped in a PlaybackEvent. The class has no mutable fields; each method works
 * only on its arguments.
 */
package app.cache.net;

import app.cast.CastLiveSession;
import app.cast.CastReceiver;
import app.cast.ReadinessState;
import app.cast.ReceiverEndpoint;
import app.cast.ReceiverSettings;
import app.cast.ReceiverReadiness;
import app.capability.MediaType;
import app.capability.SourceOptions;
import app.playback.ComponentHolder;
import app.player.ui.PlayerView;
import com.pelvilia.receiver.airplay.AirPlayStatusCodes;

import java.util.Locale;

/** Maps receiver and session state to readiness, stop and status values. */
public final class CastStateMapper {
    public static final CastStateMapper INSTANCE = new CastStateMapper();

    /**
     * The plain setters run first without locking; the settings swap then runs under the
     * receiver's monitor, so the released check, the copy and the replacement happen as one step.
     */
    public static void applyConfig(CastReceiver remote, SessionConfig reference, RtspEventHandler requested, CastLiveSession req, RuntimeSessionBridge uiState, RuntimeSessionBridge renderState) {
        remote.setDeviceName(reference.name);
        remote.setDiscoveryVisibility(reference.concurrency);
        remote.setVideoQualityEnhancement(reference.cacheEnabled);
        remote.setPreferredRoute(reference.scanLimit);
        SourceOptions transport = reference.transport;
        PlayerView target;
        SourceOptions applied;
        synchronized (remote) {
            // Fails before any settings are copied if the receiver has been released; the four
            // setters above have already run by then.
            remote.checkNotReleased();
            // The live settings object is not edited; a copy is changed, and a new
            // ReceiverSettings built from it is installed.
            ReceiverSettings options = remote.settings.copy();
            // A null transport falls back to SourceOptions.DISABLED.
            options.playerOptions = transport == null ? SourceOptions.DISABLED : transport;
            ReceiverSettings updated = remote.settings = new ReceiverSettings(options);
            // The view and the installed options are captured inside the lock, so
            // applyBrandConfig, which runs outside it, gets the pair as of this swap.
            target = remote.videoView;
            applied = updated.playerOptions;
        }
        // Session, event sink, scaling mode and state listener are wired after the brand config,
        // and the state listener is set last.
        remote.applyBrandConfig(target, applied);
        remote.setLiveSession(req);
        remote.setEventSink(uiState);
        remote.setScalingMode(renderState);
        remote.setStateListener(requested);
    }

    /**
     * Checks run in order and the first match wins. store and source are cast to String, and
     * source must be non-null when the reason is SENDER_STOP. The arguments fill code, delay,
     * sendStop, closeSession, keepSender and reason.
     */
    public StopDecision decideStop(ComponentHolder close) {
        String stopTask = (String) close.store;
        // A receiver exit closes the session at once (code 5, no delay) and is the only case with
        // keepSender false.
        if ("RECEIVER_EXIT".equals(stopTask)) {
            return new StopDecision(5, 0L, false, true, false, stopTask);
        }
        // A sender stop from a non-empty source other than third-party-dlna, with anchor camera,
        // screen or window, stops at once with code 3 and keeps the sender.
        if ("SENDER_STOP".equals(stopTask) && ((String) close.source).length() > 0 && !"third-party-dlna".equals(close.source)
            && ("camera".equals(close.anchor) || "screen".equals(close.anchor) || "window".equals(close.anchor))) {
            return new StopDecision(3, 0L, false, false, true, stopTask);
        }
        // Remaining requests wait before stopping: images wait 1600 ms and send a stop (code 1),
        // and anything else waits 1200 ms without sending one (code 2).
        if (close.owner == MediaType.IMAGE) return new StopDecision(1, 1600L, true, false, true, stopTask);
        return new StopDecision(2, 1200L, false, false, true, stopTask);
    }

    /**
     * Returns null for a missing or invalid endpoint or a null state. ready needs endpoint
     * revision 1, nonce "video" and phase 15; terminal also needs overlay code 1.
     */
    public static CastStatus buildStatus(ReceiverEndpoint task, ReceiverState enqueueMirror) {
        if (task == null || !task.isValid() || enqueueMirror == null) return null;
        boolean ready = task.revision == 1 && "video".equals(task.nonce) && task.isValid() && enqueueMirror.phase == 15;
        boolean terminal = ready && enqueueMirror.overlay.code == 1;
        // When ready, playing equals terminal, so a ready session with another overlay code
        // reports not playing; otherwise playing is true only in phases 14, 15 and 17.
        boolean playing = ready ? terminal : enqueueMirror.phase == 14 || enqueueMirror.phase == 15 || enqueueMirror.phase == 17;
        // Example: phase 9 when not ready fails every test and gives "active"; phase 15 gives
        // "terminated" when not ready, and "active" when ready but not terminal.
        String drained = ready && !terminal
            ? "active"
            : enqueueMirror.phase == 0 || enqueueMirror.phase == 1
                ? "starting"
                : enqueueMirror.phase == 16
                    ? "recovering"
                    : enqueueMirror.phase == 14
                        || enqueueMirror.phase == 15
                        || enqueueMirror.phase == 17
                            ? "terminated"
                            : enqueueMirror.phase == 2
                                || enqueueMirror.phase == 3
                                || enqueueMirror.phase == 4
                                || enqueueMirror.phase == 5
                                || enqueueMirror.phase == 6
                                || enqueueMirror.phase == 7
                                    ? "starting"
                                    : "active";
        // The playback state code is only looked up when no terminal stage decides the value.
        int playbackCode = enqueueMirror.phase == 15 || enqueueMirror.phase == 14 || enqueueMirror.phase == 17 || enqueueMirror.playerState == 0
            ? 0
            : AirPlayStatusCodes.stateCode(enqueueMirror.playerState);
        // Phases 15, 14 and 17 fix the value; otherwise the looked-up code decides, and a player
        // state of 0 yields code 0 and so "unknown".
        String completed = enqueueMirror.phase == 15
            ? "ended"
            : enqueueMirror.phase == 14
                ? "stopped"
                : enqueueMirror.phase == 17
                    ? "failed"
                    : (playbackCode == 1 ? "preparing" :
                        playbackCode == 3 ? "buffering" :
                            playbackCode == 4 ? "playing" :
                                playbackCode == 5 ? "paused" :
                                    playbackCode == 7 ? "stopped" :
                                        playbackCode == 8 ? "ended" :
                                            playbackCode == 9 ? "failed" : "unknown");
        // Only phases 16 and 17 change health from "healthy".
        String available = enqueueMirror.phase == 16 ? "recovering" : (enqueueMirror.phase == 17 ? "failed" : "healthy");
        // Takes the first non-empty of title, message and statusTag, and falls back to stageName,
        // which throws for any phase outside 1 to 17.
        String requested = enqueueMirror.title.length() > 0
            ? enqueueMirror.title
            : (enqueueMirror.message.length() > 0 ? enqueueMirror.message : (enqueueMirror.statusTag.length() > 0 ? enqueueMirror.statusTag : stageName(enqueueMirror.phase)));
        // Example: not ready, phase 14 and an empty title give terminalReason's
        // "stopped_by_receiver"; a ready terminal session always reports
        // "playback_presentation_closed".
        String host = terminal ? "playback_presentation_closed" : (playing ? terminalReason(enqueueMirror.phase, enqueueMirror.title) : "");
        // An error message is produced only in phase 17, and it defaults to "PLAYBACK_FAILED" when
        // the state carries none.
        String before = enqueueMirror.phase == 17 ? (enqueueMirror.message.length() > 0 ? enqueueMirror.message : "PLAYBACK_FAILED") : "";
        // Arguments are positional: appId, connectTimeoutMillis, generation and readTimeoutMillis
        // fill sessionId, positionMs, receivedMs and bufferedMs; nonce becomes mediaType, and
        // playing becomes completedNormally.
        return new CastStatus(task.appId, task.connectTimeoutMillis, enqueueMirror.generation, task.readTimeoutMillis, task.nonce, drained, completed, available, requested, playing, host, before);
    }

    /** Name of a playback stage; stages outside 1..17 are rejected. */
    private static String stageName(int stage) {
        switch (stage) {
            case 1:
                return "IDLE";
            case 2:
                return "PROTOCOL_RECEIVED";
            case 3:
                return "UI_REQUESTING";
            case 4:
                return "UI_VISIBLE";
            case 5:
                return "MEDIA_PREPARING";
            case 6:
                return "WAITING_PLAY";
            case 7:
                return "BUFFERING_BEFORE_FIRST_FRAME";
            case 8:
                return "FIRST_FRAME_RENDERED";
            case 9:
                return "PLAYING";
            case 10:
                return "PAUSED";
            case 11:
                return "BUFFERING_AFTER_FIRST_FRAME";
            case 12:
                return "SEEKING";
            case 13:
                return "SESSION_STOP_GRACE";
            case 14:
                return "STOPPED";
            case 15:
                return "COMPLETED";
            case 16:
                return "ERROR_RECOVERING";
            case 17:
                return "ERROR_BLOCKING";
            default:
                throw new NullPointerException();
        }
    }

    /** Reason reported for a session that has reached a terminal stage. */
    private static String terminalReason(int stage, String caption) {
        // A non-empty caption wins over the stage: "stopped" and "completed", in any case, map to
        // fixed reasons, and any other caption comes back lowercased, so "Interrupted" gives
        // "interrupted".
        if (caption.length() > 0) {
            // Locale.ROOT keeps the case mapping independent of the device locale, which matters
            // for letters such as the Turkish dotted i.
            String upper = caption.toUpperCase(Locale.ROOT);
            if ("STOPPED".equals(upper)) {
                return "stopped_by_receiver";
            }
            if ("COMPLETED".equals(upper)) {
                return "ended_normally";
            }
            return caption.toLowerCase(Locale.ROOT);
        }
        // With no caption, stage 15 ends normally, stage 17 is a failure, and every other stage
        // counts as stopped by the receiver.
        if (stage == 15) {
            return "ended_normally";
        }
        return stage == 17 ? "playback_failed" : "stopped_by_receiver";
    }

    /**
     * Checks run top to bottom, and the first that holds picks the readiness; settings must be
     * non-null. The first three checks (service off, no mediaInfo or HTTP not running, no network)
     * each require the app to be opened before any launch flag is looked at.
     */
    public static PlaybackEvent resolveAvailability(SessionInput network) {
        // Equivalent to autoStart && verbose; by the time it is read, autoStart is already true,
        // so only verbose decides.
        boolean mirrored = network.settings.autoStart && (network.settings.verbose && network.settings.autoStart);
        boolean running = network.mediaInfo != null && network.mediaInfo.httpRunning;
        ReceiverReadiness cast;
        if (!network.settings.autoStart) cast = ReceiverReadiness.openAppRequired("投屏服务未启用");
        else if (!running) cast = ReceiverReadiness.openAppRequired("投屏服务未就绪");
        else if (!network.networkAvailable) cast = ReceiverReadiness.openAppRequired("当前网络不可用");
        else if (network.launchRequested && network.autoLaunchAllowed) cast = ReceiverReadiness.readyForeground();
        else if (network.launchRequested) cast = new ReceiverReadiness(ReadinessState.READY_FOREGROUND, true, true, false, false, "AUTO_LAUNCH", "可自动准备播放界面");
        else if (network.settings.legacyMode || network.settings.logLevel < 29)
            cast = new ReceiverReadiness(ReadinessState.READY_BACKGROUND_AUTO_LAUNCH, true, true, false, false, "AUTO_LAUNCH", "可自动打开接收端播放界面");
        else if (network.settings.muted)
            cast = new ReceiverReadiness(ReadinessState.READY_BACKGROUND_OVERLAY, false, true, false, true, "OVERLAY_CONFIRM", "电视上会弹出确认");
        else if (mirrored)
            cast = new ReceiverReadiness(ReadinessState.READY_BACKGROUND_NOTIFY_ONLY, false, true, false, true, "OPEN_APP_REQUIRED", "请在电视上打开示例应用");
        else cast = ReceiverReadiness.openAppRequired("接收端暂不可用");

        // The chosen readiness is bundled with the raw inputs, and autoStart is copied out of the
        // settings.
        return new PlaybackEvent(
            network.session,
            cast,
            network.mediaInfo,
            network.launchRequested,
            network.autoLaunchAllowed,
            network.overlayAllowed,
            network.networkAvailable,
            network.alreadyConnected,
            network.settings.autoStart,
            network.playerInfo,
            network.sessionEvent,
            network.sessionState);
    }
}
