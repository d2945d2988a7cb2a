/*
 * Connects the player UI and playback layer to the CastReceiver that owns them. Each callback
 * reads or changes the receiver's player session: display-sync snapshots from the current adapter,
 * exit, play/pause, and player and speed switches that either change the route or set speed in
 * place. Status snapshots are relayed to the main thread, and user messages and image logs are
 * routed to the receiver's logger. Key-frame requests go through the receiver's live feedback
 * controller and its CastLiveSession.
 */
package app.cast;

import android.os.Handler;
import app.cache.net.DlnaSession;
import app.cache.net.RtspEventHandler;
import app.capability.MediaSource2;
import app.capability.PlaybackControls;
import app.capability.PlaybackSession;
import app.capability.PlayerAdapter;
import app.capability.SessionFlags;
import app.capability.TimeWindow;
import app.cast.timer.DispatchTask;
import app.cast.timer.SyncWindow;
import app.cast.timer.TimingProvider;
import app.image.ImageLogger;
import app.legal.ManifestIndex;
import app.log.LogText;
import app.player.ui.ControlListener;
import app.player.ui.PlayerUiCallbacks;
import app.player.ui.StatusListener;
import app.task.OverlayMessage;
import cast.extension.PlayerHandle;
import cast.route.SettingsSnapshot;

/** 播放层回调实现：显示同步、状态上报、用户消息和日志桥接 */
public final class PlaybackCallbacks implements TimingProvider, StatusListener, ImageLogger, PlayerUiCallbacks, ControlListener, PlaybackControls {
    public final CastReceiver playerHost;

    public PlaybackCallbacks(CastReceiver receiver) {
        this.playerHost = receiver;
    }

    @Override
    public SyncWindow getDisplaySyncSnapshot() {
        PlaybackSession playbackSession = playerHost.playerSession;
        PlayerAdapter currentAdapter;
        synchronized (playbackSession) {
            currentAdapter = playbackSession.adapter;
        }
        TimeWindow errorState = currentAdapter == null ? TimeWindow.EMPTY : currentAdapter.getErrorState();
        return new SyncWindow(
                playerHost.playerSession.mediaGeneration,
                errorState.startMs,
                errorState.endMs,
                errorState.live
        );
    }

    /**
     * Exit order matters: the route is reset, then the current media and generation are captured
     * before stopping, so the exit event and the remote stop refer to the media being left. A
     * failing local stop is only logged, so the remote runtime is still stopped, or its media
     * facts cleared when no runtime exists. Event 8 is dispatched last, with the state after
     * stopping.
     */
    public void exitPlayback() {
        long generation;
        DlnaSession activeSession;
        CastReceiver receiver = playerHost;
        receiver.resetRoute();
        MediaSource2 item = receiver.playerSession.getCurrentMedia();
        generation = receiver.playerSession.mediaGeneration;
        synchronized (receiver) {
            activeSession = receiver.activeMedia;
        }
        receiver.stateSink.onEvent(
                "APP",
                "PlaybackOverlayView",
                item,
                "RECEIVER_EXIT"
        );
        try {
            receiver.playerSession.stop(
                    false,
                    null,
                    -1L,
                    -1L
            );
        } catch (IllegalStateException exception) {
            receiver.logger.warn("core", "exit-playback", exception.getMessage());
        }
        if (activeSession != null) {
            PlayerHandle playerHandle = activeSession.currentRuntime();
            if (playerHandle != null) {
                playerHandle.stop(
                        generation,
                        "RECEIVER_EXIT"
                );
            } else {
                PlaybackSession service = activeSession.service.playbackSession;
                if (service != null) {
                    service.clearMediaFacts(
                            generation,
                            "RECEIVER_EXIT"
                    );
                }
            }
        }
        receiver.dispatchPlaybackEvent(new ManifestIndex(
                8,
                receiver.playerSession.getAdapterKind(),
                receiver.playerSession.mediaGeneration,
                receiver.playerSession.getCurrentMedia()
        ));
    }

    /**
     * State and telemetry are updated for every snapshot. The listener is notified only when
     * the snapshot's totalCount differs from the last value seen.
     */
    public void onStatusUpdate(LiveFeedbackSnapshot snapshot) {
        long totalCount;
        CastReceiver receiver = playerHost;
        receiver.runtimeState = snapshot;
        receiver.updateTelemetry(snapshot);
        totalCount = snapshot.totalCount;
        if (totalCount == receiver.lastTotalCount) {
            return;
        }
        // Updated before the listener checks, so a repeated count is skipped even when no listener
        // is set.
        receiver.lastTotalCount = totalCount;
        RtspEventHandler listener;
        synchronized (receiver) {
            listener = receiver.eventListener;
        }
        // Calls on the main thread return here without posting; calls from other threads post a
        // DispatchTask to the main handler.
        if (listener == null || CastReceiver.isMainThread()) {
            return;
        }
        Handler handler = receiver.mainHandler;
        if (handler != null) {
            handler.post(new DispatchTask(listener, snapshot));
        }
    }

    /**
     * Switches to the given player type, treating 0 and 4 as 3. Moving to type 5 at 1.5x gives a
     * snapshot with target 5 and scale 1.0.
     */
    public void switchPlayer(int playerType) {
        SettingsSnapshot settingsSnapshot;
        CastReceiver receiver = playerHost;
        receiver.routeSelector();
        PlaybackSession playbackSession = receiver.playerSession;
        float currentSpeed = playbackSession.getAdapterSpeed();
        int targetPlayer = playerType;
        if (targetPlayer == 0 || targetPlayer == 4) {
            targetPlayer = 3;
        }
        // 系统播放器只承载单倍速，切换时自动恢复到 1.0
        if (targetPlayer == 5 && Math.abs(currentSpeed - 1.0f) > 0.001f) {
            settingsSnapshot = new SettingsSnapshot(
                    2,
                    5,
                    1.0f,
                    "已切到系统播放器，倍速恢复 1.0x"
            );
        } else {
            StringBuilder label = new StringBuilder();
            if (targetPlayer == 0) {
                label.append("");
            } else {
                label.append("已切到");
                label.append(targetPlayer == 3 || targetPlayer == 4 ? "Exo播放器" : "系统播放器");
            }
            settingsSnapshot = new SettingsSnapshot(2, targetPlayer, currentSpeed, label.toString());
        }
        boolean restoreSpeed;
        try {
            // True only when the player now runs at a speed other than 1.0 and the new scale is
            // 1.0, as in the 1.5x-to-type-5 case, so the receiver's speed is reset as well.
            restoreSpeed = Math.abs(playbackSession.getAdapterSpeed() - 1.0f) > 0.001f
                    && Math.abs(settingsSnapshot.scale - 1.0f) <= 0.001f;
            // A different target type goes through switchRoute with a failure message; the same
            // type keeps the adapter, applies the scale and shows the label.
            if (settingsSnapshot.maxCount != playbackSession.getAdapterKind()) {
                receiver.switchRoute(
                        settingsSnapshot.maxCount,
                        settingsSnapshot.scale,
                        settingsSnapshot.label,
                        "切换播放器失败，已保留当前播放器",
                        restoreSpeed
                );
            } else {
                playbackSession.setSpeed(settingsSnapshot.scale);
                if (restoreSpeed) {
                    receiver.applySpeed(1.0f);
                }
                receiver.showMessage(
                        OverlayMessage.create("message", settingsSnapshot.label),
                        SessionFlags.EMPTY
                );
            }
        } catch (RuntimeException exception) {
            // A runtime failure on either path keeps the current player, shows the failure message
            // and logs the cause.
            receiver.showMessage(
                    OverlayMessage.create(
                            "route_switch_failed_restored",
                            "切换播放器失败，已保留当前播放器"
                    ),
                    SessionFlags.EMPTY
            );
            receiver.logger.warn("core", "route", exception.getMessage());
        }
    }

    public int getHudModeSnapshot(int mode) {
        // Returns 4 when the live config mode code is not 2 or no adapter is attached; otherwise
        // returns the adapter's track index for the mode.
        if (playerHost.playerSession.liveConfig.modeCode() != 2) {
            return 4;
        }
        PlaybackSession playbackSession = playerHost.playerSession;
        PlayerAdapter playbackAdapter;
        synchronized (playbackSession) {
            playbackAdapter = playbackSession.adapter;
        }
        return playbackAdapter == null
                ? 4 : playbackAdapter.getTrackIndex(mode);
    }

    /**
     * Applies a speed on the current player, except that a type 5 player asked for a speed other
     * than 1.0 is moved to route 3 at that speed. In the snapshot, minCount 3 marks that route
     * switch and maxCount holds the target type.
     */
    public void setPlaybackSpeed(float speed) {
        SettingsSnapshot settingsSnapshot;
        CastReceiver receiver = playerHost;
        receiver.routeSelector();
        PlaybackSession playbackSession = receiver.playerSession;
        int adapterKind = playbackSession.getAdapterKind();
        int routeType = adapterKind;
        if (routeType == 0 || routeType == 4) {
            routeType = 3;
        }
        // 系统播放器不支持任意倍速
        if (routeType == 5
                && Math.abs(speed - 1.0f) > 0.001f) {
            settingsSnapshot = new SettingsSnapshot(3, 3,
                    speed,
                    "系统不支持倍速，已切到 Exo");
        } else {
            StringBuilder label = new StringBuilder();
            label.append("倍速已切到 ");
            // Whole speeds print with one decimal and others as given: 2.0 gives 2.0x and 1.5
            // gives 1.5x.
            String speedText = Math.abs(speed - Math.round(speed)) < 0.001f
                    ? String.valueOf((int) speed) + ".0x"
                    : String.valueOf(speed) + "x";
            label.append(speedText);
            settingsSnapshot = new SettingsSnapshot(1, 0,
                    speed, label.toString());
        }
        try {
            float targetSpeed = settingsSnapshot.scale;
            if (settingsSnapshot.minCount == 3) {
                receiver.switchRoute(settingsSnapshot.maxCount, targetSpeed, settingsSnapshot.label,
                        "倍速切换失败，已保留当前播放器", true);
                return;
            }
            playbackSession.setSpeed(targetSpeed);
            receiver.applySpeed(targetSpeed);
            receiver.showMessage(OverlayMessage.create("message", settingsSnapshot.label), SessionFlags.EMPTY);
        } catch (RuntimeException exception) {
            // On failure the session falls back to 1.0 and the user is told speed is unsupported.
            playbackSession.setSpeed(1.0f);
            receiver.showMessage(
                    OverlayMessage.create(
                            "speed_unsupported_normal_speed",
                            "不支持倍速，已恢复 1.0x"
                    ),
                    SessionFlags.EMPTY
            );
            String detail = exception.getMessage();
            receiver.logger.warn("core", "speed", detail);
        }
    }

    @Override
    public void logError(String event, String message, Throwable throwable) {
        playerHost.logger.warn("image", event, LogText.withCause(message, throwable));
    }

    public void togglePlayPause() {
        CastReceiver receiver = playerHost;
        PlaybackSession playbackSession = receiver.playerSession;
        if (playbackSession.getCurrentMedia() == null) {
            receiver.showMessage(
                    OverlayMessage.create("message", "当前没有可播放内容"),
                    SessionFlags.EMPTY
            );
            return;
        }
        // With media present, state 5 pauses; any other state calls play.
        if (playbackSession.getPlaybackState() == 5) {
            playbackSession.pause();
            return;
        }
        playbackSession.play(null, false);
    }

    public void showUserMessage(OverlayMessage message) {
        CastReceiver receiver = playerHost;
        // Only logs the message description; the enhancement fallback key also notifies the
        // receiver.
        String safeMessage = CastReceiver.describeMessage(message);
        receiver.logger.debug("core-ui", "user-visible-message", safeMessage + " source=ui-overlay");
        if ("video_quality_enhancement_fallback_normal".equals((String) message.key)) {
            receiver.notifyEnhancementFallback("ui-overlay-fallback");
        }
    }

    @Override
    public void logInfo(String event, String message) {
        playerHost.logger.debug("image", event, message);
    }


    /**
     * Sends a key-frame request of the given RTCP type (1 PLI, 2 FIR) over the live transport of
     * the feedback controller. Returns 1 scheduled, 2 throttled, 3 failed, 0 with no transport.
     */
    public int sendRtcpRequest(int type) {
        // Transport and request id are read under the controller's monitor. For type 1 the id
        // looks like rtcp-<sessionId>-1-<nowMillis>, and the reason is the lowercase name from
        // RtcpRequestTypes.
        LiveFeedbackController controller = playerHost.healthMonitor;
        CastLiveSession transport;
        String requestId;
        synchronized (controller) {
            transport = controller.transport;
            requestId = "rtcp-" + controller.sessionId + "-" + type + "-" + controller.clock.nowMillis();
        }
        if (transport == null) {
            return 0;
        }
        try {
            PoolSize ack = transport.requestKeyframe(requestId,
                    app.rtcp.RtcpRequestTypes.nameOf(type).toLowerCase(java.util.Locale.ROOT), null);
            // An ack size of 4 is reported as 0; an IOException from a disconnected or interrupted
            // session maps to 3.
            return ack.size == 4 ? 0 : ack.size;
        } catch (java.io.IOException e) {
            return 3;
        }
    }
}
