/*
 * Runs one of several timed checks for a session built on a legacy ExoPlayer, picked by the kind
 * value given at construction and dispatched in run. Each check reads and changes fields of the
 * shared session directly, and the player is driven only through reflection helpers. The state
 * poll re-posts itself on the session handler until the player goes away, fails, ends or runs out
 * of poll budget, and the split-audio check re-posts the session's supervisor each second.
 * Failures become PlaybackError reports on the session, except in the polling paths, where caught
 * throwables are dropped.
 */
package com.pelvilia.receiver.player.exolegacy;

import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.google.android.exoplayer2.source.rtsp.RtcpFeedbackReason;

import app.capability.ErrorCategory;
import app.capability.MediaSourceBuilder;
import app.capability.MediaType;
import app.capability.VideoFormat;
import errors.PlaybackError;
import player.legacy.LegacyPlayerUtils;

public final class Coordinator implements Runnable {
    /**
     * Selects the branch in run: 0 state poll, 1 player-error poll, 2 pending refresh, 3
     * split-audio sync, 4 debounced video size, 5 RTSP first-packet timeout, 6 transport-ready
     * timeout; any other value runs the codec low-latency fallback.
     */
    public final int kind;
    public final LegacyExoPlayer session;

    public Coordinator(LegacyExoPlayer legacyExoPlayer, int kind) {
        this.kind = kind;
        this.session = legacyExoPlayer;
    }

    /**
     * Keeps a separate audio player in step with the video player by comparing positions and
     * nudging the audio speed, and stops split audio with an error if the audio player reports an
     * error or fails to get going.
     */
    private final void checkAudioSync() {
        LegacyExoPlayer exoPlayer = this.session;
        SplitAudioPlayer player = exoPlayer.splitAudioPlayer;
        // When split audio is off, play is not wanted, the session failed or no video player
        // exists, supervision ends here: nothing is re-posted, so the one-second loop stops until
        // something posts it again.
        if (!(exoPlayer.splitAudioActive && exoPlayer.wantsPlay && !exoPlayer.failed && exoPlayer.player != null)) {
            exoPlayer.log("exo split-audio supervisor stopped active=" + exoPlayer.splitAudioActive + " wantsPlay=" + exoPlayer.wantsPlay + " failed=" + exoPlayer.failed + " player=" + (exoPlayer.player != null));
            return;
        }
        try {
            // The audio player's own error is read reflectively; a failure of that probe is
            // ignored and treated as no error.
            Object audioPlayer = player.player;
            Throwable throwable = null;
            if (audioPlayer != null) {
                try {
                    Object object = SplitAudioPlayer.invokeNoArg(audioPlayer, "getPlayerError");
                    if (object instanceof Throwable) {
                        throwable = (Throwable) object;
                    }
                }
                catch (Throwable ignored) {
                }
            }
            if (throwable != null) {
                exoPlayer.stopSplitAudio();
                exoPlayer.reportError(LegacyMediaUtils.toPlaybackError(throwable));
                return;
            }
            long now = SystemClock.elapsedRealtime();
            int audioState = player.state;
            boolean audioPlaying = player.playing;
            long audioPositionMs = player.getPositionMs();
            Object object = LegacyPlayerUtils.invokeNoArgMethod(exoPlayer.player, "getCurrentPosition");
            // A non-numeric result gives -1, which the drift step below treats as an unknown
            // position.
            long videoPositionMs = object instanceof Number ? ((Number)object).longValue() : -1L;
            // Raw drift is audio minus video and falls to 0 when either position is unknown; for
            // example audio 1500 ms and video 1380 ms give 120.
            long rawDriftMs = audioPositionMs >= 0L && videoPositionMs >= 0L ? audioPositionMs - videoPositionMs : 0L;
            // Long.MIN_VALUE marks the baseline as unset; it is captured once, on the first tick
            // where audio is playing and both positions are known, so any fixed offset between the
            // two players at that moment is not corrected.
            if (exoPlayer.syncBaselineDriftMs == Long.MIN_VALUE && audioPlaying && audioPositionMs >= 0L && videoPositionMs >= 0L) {
                exoPlayer.syncBaselineDriftMs = rawDriftMs;
                exoPlayer.log("exo split-audio sync-baseline rawDriftMs=" + rawDriftMs);
            }
            // Drift is measured against the baseline and stays 0 until one exists; with baseline
            // 120 and raw 30, driftMs is -90.
            long driftMs = exoPlayer.syncBaselineDriftMs == Long.MIN_VALUE ? 0L : rawDriftMs - exoPlayer.syncBaselineDriftMs;
            // Nudge the audio speed so the audio track catches up with or waits for the video.
            float speed = exoPlayer.baseAudioSpeed;
            // Drift of 80 ms or more either way changes the speed by 2 percent from the base,
            // never compounding: with base 1.0 and driftMs -90 the speed becomes 1.02, with +90 it
            // becomes 0.98, and within the band it returns to the base.
            if (driftMs <= -80L) {
                speed *= 1.02f;
            } else if (driftMs >= 80L) {
                speed *= 0.98f;
            }
            // The reflective speed call is made only when the new speed differs from the last
            // applied one by at least 0.001, so steady ticks cost no player call.
            if (Math.abs(speed - exoPlayer.appliedAudioSpeed) >= 0.001f && player.player != null) {
                SplitAudioPlayer.invokeMethod(player.player, "setPlaybackSpeed", new Class[]{Float.TYPE}, new Object[]{Float.valueOf(speed)});
            }
            if (Math.abs(speed - exoPlayer.appliedAudioSpeed) >= 0.001f) {
                exoPlayer.appliedAudioSpeed = speed;
                exoPlayer.log("exo split-audio sync-correction driftMs=" + driftMs + " speed=" + speed);
            }
            // The health line is logged on the first tick and then on every fifth, so ticks 1, 5,
            // 10 and so on.
            int ticks = ++exoPlayer.syncTickCount;
            if (ticks == 1 || ticks % 5 == 0) {
                exoPlayer.log("exo split-audio health state=" + LegacyExoPlayer.playbackStateName(audioState) + " playing=" + audioPlaying + " videoPositionMs=" + videoPositionMs + " audioPositionMs=" + audioPositionMs + " rawDriftMs=" + rawDriftMs + " driftMs=" + driftMs + " speed=" + exoPlayer.appliedAudioSpeed);
            }
            // Once 5000 ms have passed since split audio started, an audio player still not in
            // state 3 (ready in ExoPlayer) and not playing is treated as failed; a start time of 0
            // disables this check.
            if (exoPlayer.splitAudioStartMs > 0L && now - exoPlayer.splitAudioStartMs >= 5000L && audioState != 3) {
                if (!audioPlaying) {
                    exoPlayer.stopSplitAudio();
                    exoPlayer.reportError(LegacyMediaUtils.toPlaybackError(new IllegalStateException("Split audio player did not become ready within 5000 ms")));
                    return;
                }
            }
            // Re-posting happens only on the normal path, so each early return above ends the
            // loop.
            exoPlayer.handler.postDelayed(exoPlayer.splitAudioSupervisor, 1000L);
        }
        catch (Throwable throwable) {
            exoPlayer.stopSplitAudio();
            exoPlayer.reportError(LegacyMediaUtils.toPlaybackError(throwable));
        }
    }

    /**
     * Starts first-packet recovery when an RTSP session with a pending source has seen neither
     * transport readiness nor a first packet, and the session has not failed; in every other case
     * it does nothing.
     */
    private final void checkTransportReady() {
        ClockSync clockSync = this.session.clockSync;
        boolean rtsp = clockSync.owner.rtsp;
        boolean sourcePending = clockSync.owner.hasRtspSource();
        boolean failed = clockSync.owner.failed;
        boolean transportReady = clockSync.owner.transportReady;
        boolean firstPacketSeen = clockSync.owner.firstPacketSeen;
        if (!rtsp || !sourcePending || failed || transportReady || firstPacketSeen) {
            return;
        }
        // Elapsed time is only for the log: 0 when no start time was recorded, and clamped so it
        // never goes negative.
        long elapsedMs = clockSync.owner.rtspStartMs > 0L ? Math.max(0L, SystemClock.elapsedRealtime() - clockSync.owner.rtspStartMs) : 0L;
        clockSync.owner.log("rtsp transport-ready-timeout elapsedMs=" + elapsedMs + " uri=" + clockSync.owner.uri);
        clockSync.owner.clockSync.handleFirstPacketRecovery("transport-ready-timeout");
    }

    @Override
    public final void run() {
        LegacyExoPlayer legacyExoPlayer;
        int pollsLeft;
        int type = this.kind;
        switch (type) {
            default: {
                legacyExoPlayer = this.session;
                ClockSync clockSync = legacyExoPlayer.clockSync;
                boolean hasUri = legacyExoPlayer.uri.length() > 0;
                boolean wantsPlay = legacyExoPlayer.wantsPlay;
                boolean firstFrameRendered = legacyExoPlayer.firstFrameRendered;
                // The fallback runs only for RTSP playback using the codec low-latency profile in
                // mode 2, with a URI, play wanted, no first frame rendered yet and no earlier
                // fallback.
                boolean skip = !(legacyExoPlayer.codecLowLatency && !legacyExoPlayer.lowLatencyFallbackDone && legacyExoPlayer.rtsp && legacyExoPlayer.codecProfileMode == 2 && hasUri && wantsPlay && !firstFrameRendered);
                if (skip) {
                    return;
                }
                // The done flag is set before the rebuild is tried, so a failed rebuild is not
                // retried on a later timeout.
                legacyExoPlayer.lowLatencyFallbackDone = true;
                // Cancels the pending first-frame timeout so it cannot fire against the player
                // being torn down.
                legacyExoPlayer.handler.removeCallbacks(legacyExoPlayer.firstFrameTimeout);
                // The URI and surface are captured before the player is released so the rebuilt
                // player can load the same stream and draw to the same surface.
                String mediaUri = legacyExoPlayer.uri;
                Surface surface = legacyExoPlayer.surface;
                legacyExoPlayer.log("exo codec-low-latency-profile fallback reason=first-frame-timeout codec=" + legacyExoPlayer.codecName + " uri=" + mediaUri);
                try {
                    legacyExoPlayer.releasePlayer();
                    MediaType mediaType = MediaType.RTSP;
                    // Reconfigures for RTSP before a new player is created; the flags reset below
                    // give the new player a clean start state.
                    legacyExoPlayer.configurePlayer(1, mediaType, false);
                    legacyExoPlayer.mediaType = mediaType;
                    legacyExoPlayer.failed = false;
                    legacyExoPlayer.firstPlaying = false;
                    legacyExoPlayer.ended = false;
                    legacyExoPlayer.firstFrameReported = false;
                    // Stops the state poll from declaring first-playing on its own for the rebuilt
                    // player.
                    legacyExoPlayer.pollFirstPlayingSuppressed = true;
                    // Nothing more happens when player creation fails or no item is current and
                    // ready; the flags above stay reset.
                    if (legacyExoPlayer.createPlayer()) {
                        LoadSlot video = legacyExoPlayer.itemTracker.currentReady();
                        if (video != null) {
                            MediaSourceBuilder mediaSourceBuilder = new MediaSourceBuilder();
                            mediaSourceBuilder.uri = mediaUri;
                            legacyExoPlayer.setMediaItem(mediaSourceBuilder.build(), 0L, video);
                            ClockSync sourceSync = legacyExoPlayer.sourceClockSync;
                            // The source is prepared again only when the prepared item differs
                            // from the current one or no source is held.
                            if (sourceSync.owner.preparedItem != video || sourceSync.owner.preparedSource == null) {
                                sourceSync.prepare(video, mediaType);
                            }
                            // Order here: attach the surface, prepare, attach listeners, play,
                            // then restart the supervisors, the state poll and the transport
                            // timeouts.
                            legacyExoPlayer.attachSurface(surface, "codec low-latency fallback");
                            LegacyPlayerUtils.invokeNoArgMethod(legacyExoPlayer.player, "prepare");
                            legacyExoPlayer.attachListeners();
                            LegacyPlayerUtils.invokeNoArgMethod(legacyExoPlayer.player, "play");
                            legacyExoPlayer.startSupervisors();
                            legacyExoPlayer.startPolling();
                            clockSync.scheduleTransportTimeouts();
                            clockSync.scheduleTransportTimeouts();
                        }
                    }
                }
                catch (Throwable throwable) {
                    // Any failure during the rebuild marks the session failed and reports the
                    // error.
                    legacyExoPlayer.failed = true;
                    legacyExoPlayer.log("exo codec-low-latency-profile fallback failed reason=".concat(LegacyPlayerUtils.describeError(throwable)));
                    legacyExoPlayer.reportError(LegacyMediaUtils.toPlaybackError(throwable));
                }
                return;
            }
            case 0x5: {
                String message;
                ClockSync clockSync = this.session.clockSync;
                boolean rtsp = clockSync.owner.rtsp;
                boolean firstPacketSeen = clockSync.owner.firstPacketSeen;
                boolean wantsPlay = clockSync.owner.wantsPlay;
                boolean sourceReady = clockSync.owner.rtspSource != null;
                // The timeout is ignored, with a log line, unless this is RTSP, play is wanted, an
                // RTSP source exists and no packet has arrived.
                if (!rtsp || firstPacketSeen || !wantsPlay || !sourceReady) {
                    message = "rtsp first-packet-timeout skipped rtsp=" + (clockSync.owner.rtsp ? "true" : "false") + " firstPacketSeen=" + (clockSync.owner.firstPacketSeen ? "true" : "false") + " wantsPlay=" + (clockSync.owner.wantsPlay ? "true" : "false") + " sourceReady=" + (clockSync.owner.rtspSource != null ? "true" : "false");
                    clockSync.owner.log(message);
                    return;
                }
                // A keyframe was already requested on an earlier timeout, so this second timeout
                // goes straight to recovery.
                if (clockSync.owner.keyFrameRequested) {
                    clockSync.owner.clockSync.handleFirstPacketRecovery("second-timeout");
                    return;
                }
                try {
                    // The feedback reason defaults to 2 and is replaced by the
                    // FIRST_PACKET_TIMEOUT constant when that field can be read and holds a
                    // number.
                    int reason = 2;
                    try {
                        Object value = RtcpFeedbackReason.class.getField("FIRST_PACKET_TIMEOUT").get(null);
                        if (value instanceof Number) {
                            reason = ((Number) value).intValue();
                        }
                    }
                    catch (Throwable ignored) {
                    }
                    // requestKeyFrame is called reflectively on the RTSP source; its result is
                    // logged as returned.
                    Object requested = LegacyPlayerUtils.invokeMethodWithArg(clockSync.owner.rtspSource, "requestKeyFrame", int.class, reason);
                    long elapsedMs = clockSync.owner.rtspStartMs > 0L ? Math.max(0L, SystemClock.elapsedRealtime() - clockSync.owner.rtspStartMs) : 0L;
                    clockSync.owner.log("rtsp first-packet-timeout elapsedMs=" + elapsedMs + " requestKeyFrame=" + requested);
                    // Only a Boolean true counts as accepted; the flag is then set and the
                    // timeouts scheduled again, so the next expiry takes the second-timeout path.
                    if (Boolean.TRUE.equals(requested)) {
                        LegacyExoPlayer owner = clockSync.owner;
                        owner.keyFrameRequested = true;
                        owner.clockSync.scheduleTransportTimeouts();
                        return;
                    }
                    // Any other result, including null or false, sends the session into recovery.
                    clockSync.owner.clockSync.handleFirstPacketRecovery("feedback-unavailable");
                    return;
                }
                catch (Throwable throwable) {
                    // A throw from the keyframe request is logged and handled like a refused
                    // request, with a different recovery label.
                    clockSync.owner.log("rtsp first-packet-timeout requestKeyFrame=false reason=".concat(LegacyPlayerUtils.describeError(throwable)));
                    clockSync.owner.clockSync.handleFirstPacketRecovery("feedback-error");
                    return;
                }
            }
            case 0x4: {
                // Runs only when a video-size change is still pending, so a debounced task firing
                // after it was handled does nothing.
                if (!this.session.videoSizeChangePending) {
                    return;
                }
                // The update label is "unknown-debounced" when no reason was stored; otherwise the
                // stored reason and the "-debounced" suffix are joined by a helper.
                String reason = this.session.videoSizeChangeReason.length() == 0 ? "unknown-debounced" : ReceiverConstants.appendTwoAndGet(this.session.videoSizeChangeReason, "-debounced", new StringBuilder());
                // The pending state is cleared before the update, so a change raised during the
                // update starts a new debounce.
                this.session.videoSizeChangePending = false;
                this.session.videoSizeChangeReason = "";
                legacyExoPlayer = this.session;
                legacyExoPlayer.updateVideoSize(legacyExoPlayer.itemTracker.currentReady(), VideoFormat.DEFAULT, reason, true);
                return;
            }
            case 0x3: {
                this.checkAudioSync();
                return;
            }
            case 0x6: {
                this.checkTransportReady();
                return;
            }
            case 0x1: {
                // Runs once per post and never re-posts itself; any throw while probing is
                // dropped.
                if (this.session.player != null && !this.session.failed) {
                    try {
                        Object audioPlayer = this.session.splitAudioPlayer.player;
                        Throwable splitError = null;
                        if (audioPlayer != null) {
                            try {
                                Object error = SplitAudioPlayer.invokeNoArg(audioPlayer, "getPlayerError");
                                if (error instanceof Throwable) {
                                    splitError = (Throwable) error;
                                }
                            }
                            catch (Throwable ignored) {
                            }
                        }
                        // An error from the split audio player takes precedence and is reported
                        // directly, without a recovery attempt.
                        if (splitError != null) {
                            this.session.log("exo split-audio player-error message=".concat(LegacyPlayerUtils.describeError(splitError)));
                            this.session.reportError(LegacyMediaUtils.toPlaybackError(splitError));
                        } else {
                            Object error = LegacyPlayerUtils.invokeNoArgMethod(this.session.player, "getPlayerError");
                            if (error instanceof Throwable) {
                                Throwable playerError = (Throwable) error;
                                this.session.log("exo player-error polled message=".concat(LegacyPlayerUtils.describeError(playerError)));
                                // A main-player error is first offered to the session's recovery
                                // handler and reported only when that declines it.
                                if (!this.session.handleRecoverableError(playerError)) {
                                    this.session.reportError(LegacyMediaUtils.toPlaybackError(playerError));
                                }
                            }
                        }
                    }
                    catch (Throwable ignored) {
                    }
                }
                return;
            }
            case 0x2: {
                // The pending flag is cleared before applying, so a refresh asked for during or
                // after the apply can set it again.
                this.session.refreshPending.set(false);
                this.session.applyPendingRefresh();
                return;
            }
            case 0x0: {
                legacyExoPlayer = this.session;
                Object player = legacyExoPlayer.player;
                boolean hasPlayer = player != null;
                boolean failed = legacyExoPlayer.failed;
                pollsLeft = legacyExoPlayer.pollBudget;
                boolean ended = legacyExoPlayer.ended;
                Coordinator poller = legacyExoPlayer.statePoller;
                Handler handler = legacyExoPlayer.handler;
                // Polling stops when there is no player, the session failed, the budget is used up
                // or playback ended; the budget is zeroed so later checks see polling as stopped.
                if (!hasPlayer || failed || pollsLeft <= 0 || ended) {
                    handler.removeCallbacks(poller);
                    legacyExoPlayer.pollBudget = 0;
                    return;
                }

                SlotSequencer tracker = legacyExoPlayer.itemTracker;
                if (player != null) {
                    try {
                        // The video size is probed on every poll and passed on only when a size is
                        // present; probe failures are ignored.
                        VideoFormat videoFormat = LegacyPlayerUtils.readVideoFormat(LegacyPlayerUtils.invokeNoArgMethod(player, "getVideoSize"));
                        if (videoFormat.hasVideoSize()) {
                            legacyExoPlayer.onVideoSize(tracker.currentReady(), videoFormat, "poll");
                            tracker.isReady(tracker.currentReady());
                        }
                    }
                    catch (Throwable ignored) {
                    }
                }
                // The player is read again because the size handling above runs session code
                // before this point.
                Object currentPlayer = legacyExoPlayer.player;
                if (currentPlayer != null && !legacyExoPlayer.failed) {
                    sample:
                    try {
                        Object object = LegacyPlayerUtils.invokeNoArgMethod(currentPlayer, "getPlaybackState");
                        // A non-numeric state reads as 0 and a non-numeric position as 0 ms.
                        int state = object instanceof Number ? ((Number) object).intValue() : 0;
                        boolean isPlaying = LegacyPlayerUtils.asBoolean(LegacyPlayerUtils.invokeNoArgMethod(legacyExoPlayer.player, "isPlaying"));
                        boolean playWhenReady = LegacyPlayerUtils.asBoolean(LegacyPlayerUtils.invokeNoArgMethod(legacyExoPlayer.player, "getPlayWhenReady"));
                        object = LegacyPlayerUtils.invokeNoArgMethod(legacyExoPlayer.player, "getCurrentPosition");
                        long positionMs = object instanceof Number ? ((Number) object).longValue() : 0L;
                        legacyExoPlayer.lastPlaybackState = state;
                        legacyExoPlayer.lastIsPlaying = isPlaying;
                        legacyExoPlayer.lastPlayWhenReady = playWhenReady;
                        // The session's state handler gets the first chance at the state; when it
                        // reports handled, the poll skips its own first-playing and buffering
                        // steps.
                        boolean handled = legacyExoPlayer.handlePlaybackState(tracker.currentReady(), state);
                        long now = SystemClock.elapsedRealtime();
                        LoadSlot item = tracker.currentReady();
                        StageTracker stages = legacyExoPlayer.stageTracker;
                        // For HLS, a slow-startup line is logged at most once per item, after
                        // 15000 ms of waiting with play wanted, a valid surface and no first
                        // playing.
                        if (legacyExoPlayer.hls && item != null) {
                            long id = item.id;
                            if (legacyExoPlayer.lastSlowStartupItemId != id) {
                                boolean wantsPlay = legacyExoPlayer.wantsPlay;
                                boolean failedNow = legacyExoPlayer.failed;
                                boolean firstPlaying = legacyExoPlayer.firstPlaying;
                                boolean surfaceValid = LegacyPlayerUtils.isSurfaceValid(legacyExoPlayer.surface);
                                long started = legacyExoPlayer.playStartMs;
                                boolean waiting = wantsPlay && !failedNow && !firstPlaying && surfaceValid && started > 0L && now >= started;
                                if (waiting && now - started >= 15000L) {
                                    legacyExoPlayer.lastSlowStartupItemId = id;
                                    legacyExoPlayer.logForItem(item, "hls slow-startup stage=" + ReceiverConstants.milestoneName(stages.stateFor(id)) + " elapsedMs=" + (now - legacyExoPlayer.playStartMs));
                                }
                            }
                        }
                        if (legacyExoPlayer.wantsPlay && !legacyExoPlayer.firstPlaying) {
                            long lastSample = legacyExoPlayer.lastStateSampleMs;
                            // While waiting for first playing, a state sample is logged at most
                            // every 500 ms; a last-sample time of 0 or less logs at once.
                            if (lastSample <= 0L || now - lastSample >= 500L) {
                                legacyExoPlayer.lastStateSampleMs = now;
                                long started = legacyExoPlayer.playStartMs;
                                long sincePlayMs = started > 0L ? Math.max(0L, now - started) : 0L;
                                legacyExoPlayer.log("exo state-sample reason=poll playbackState=" + LegacyExoPlayer.playbackStateName(state) + " playWhenReady=" + playWhenReady + " isPlaying=" + isPlaying + " positionMs=" + positionMs + " elapsedSincePlayMs=" + sincePlayMs + " rtsp=" + legacyExoPlayer.rtsp + " hls=" + legacyExoPlayer.hls + " surfaceValid=" + LegacyPlayerUtils.isSurfaceValid(legacyExoPlayer.surface) + " videoSize=" + legacyExoPlayer.videoSize.width + "x" + legacyExoPlayer.videoSize.height);
                            }
                        }
                        if (!handled) {
                            boolean wantsPlay = legacyExoPlayer.wantsPlay;
                            boolean failedNow = legacyExoPlayer.failed;
                            boolean firstPlaying = legacyExoPlayer.firstPlaying;
                            VideoFormat size = legacyExoPlayer.videoSize;
                            boolean suppressed = legacyExoPlayer.pollFirstPlayingSuppressed;
                            // First playing is declared when the player is playing, the position
                            // has moved past 0, or state is 3 with a known video size; for example
                            // isPlaying false, position 0 and state 2 does not qualify.
                            if (wantsPlay && !failedNow && !firstPlaying && !suppressed && (isPlaying || positionMs > 0L || state == 3 && size != null && size.hasVideoSize())) {
                                legacyExoPlayer.firstPlaying = true;
                                legacyExoPlayer.log("exo first-playing source=poll playbackState=" + LegacyExoPlayer.playbackStateName(state) + " isPlaying=" + isPlaying + " positionMs=" + positionMs);
                                legacyExoPlayer.clockSync.onFirstPlaying("sample-poll");
                                legacyExoPlayer.notifyState(5);
                                // Leaving the sample block skips the timeout checks and goes
                                // straight to budget and rescheduling.
                                break sample;
                            }
                        }
                        IllegalStateException exception = null;
                        long elapsedMs = 0L;
                        boolean rtspTimeout = false;
                        // The startup-timeout block is left early unless a timeout applies;
                        // reaching its end builds the timeout exception.
                        startup: {
                            boolean hls = legacyExoPlayer.hls;
                            if (hls) {
                                boolean wantsPlay = legacyExoPlayer.wantsPlay;
                                boolean failedNow = legacyExoPlayer.failed;
                                boolean firstPlaying = legacyExoPlayer.firstPlaying;
                                boolean surfaceValid = LegacyPlayerUtils.isSurfaceValid(legacyExoPlayer.surface);
                                long started = legacyExoPlayer.playStartMs;
                                boolean waiting = wantsPlay && !failedNow && !firstPlaying && surfaceValid && started > 0L && now >= started;
                                // HLS gets a 45000 ms window from play start before timing out.
                                if (!waiting || now - started < 45000L) {
                                    break startup;
                                }
                            } else {
                                boolean wantsPlay = legacyExoPlayer.wantsPlay;
                                boolean failedNow = legacyExoPlayer.failed;
                                boolean firstPlaying = legacyExoPlayer.firstPlaying;
                                boolean streaming = legacyExoPlayer.rtsp || hls || legacyExoPlayer.httpMpegTs;
                                long started = legacyExoPlayer.playStartMs;
                                VideoFormat size = legacyExoPlayer.videoSize;
                                boolean surfaceValid = LegacyPlayerUtils.isSurfaceValid(legacyExoPlayer.surface);
                                // Other streams (RTSP or HTTP MPEG-TS) time out after 15000 ms,
                                // but only with a valid surface, no video size yet and a state of
                                // 1, 2 or 3; a known video size means frames are arriving, so no
                                // timeout.
                                if (!wantsPlay || failedNow || firstPlaying || !streaming || !surfaceValid || started <= 0L || now - started < 15000L) {
                                    break startup;
                                }
                                if (size != null && size.hasVideoSize()) {
                                    break startup;
                                }
                                if (state != 1 && state != 2 && state != 3) {
                                    break startup;
                                }
                            }
                            elapsedMs = now - legacyExoPlayer.playStartMs;
                            legacyExoPlayer.log("exo startup-timeout reason=poll playbackState=" + LegacyExoPlayer.playbackStateName(state) + " playWhenReady=" + playWhenReady + " isPlaying=" + isPlaying + " elapsedMs=" + elapsedMs + " rtsp=" + legacyExoPlayer.rtsp + " hls=" + legacyExoPlayer.hls + " httpMpegTs=" + legacyExoPlayer.httpMpegTs + " surfaceValid=" + LegacyPlayerUtils.isSurfaceValid(legacyExoPlayer.surface) + " videoSize=" + legacyExoPlayer.videoSize.width + "x" + legacyExoPlayer.videoSize.height);
                            exception = new IllegalStateException("ExoPlayer startup timeout without first frame");
                            // Only RTSP timeouts are checked below for the stalled-output case.
                            rtspTimeout = legacyExoPlayer.rtsp;
                        }
                        if (exception == null) {
                            // Without a timeout, state 2 while still waiting for first playing
                            // raises state 4 on the session, unless the session's handler already
                            // took the state.
                            if (!handled && state == 2) {
                                boolean wantsPlay = legacyExoPlayer.wantsPlay;
                                boolean firstPlaying = legacyExoPlayer.firstPlaying;
                                if (wantsPlay && !firstPlaying) {
                                    legacyExoPlayer.notifyState(4);
                                }
                            }
                            break sample;
                        }
                        // ROUTE_UNAVAILABLE is the default category, used for a stalled RTSP
                        // output and for HLS that reached a late stage.
                        ErrorCategory errorCategory = ErrorCategory.ROUTE_UNAVAILABLE;
                        if (rtspTimeout) {
                            long mediaData = legacyExoPlayer.lastMediaDataMs;
                            long videoData = legacyExoPlayer.lastVideoDataMs;
                            long audioData = legacyExoPlayer.lastAudioDataMs;
                            VideoFormat size = legacyExoPlayer.videoSize;
                            // Media arrived but nothing was rendered: report a stalled video output.
                            if (mediaData > 0L && (videoData > 0L || audioData > 0L || size != null && size.hasVideoSize())) {
                                legacyExoPlayer.reportError(new PlaybackError(errorCategory, "LEGACY_EXO_RTSP_VIDEO_OUTPUT_STALLED", "ExoPlayer RTSP video output stalled after media data was received.", exception, 2));
                                break sample;
                            }
                        }
                        if (legacyExoPlayer.hls) {
                            long id = tracker.currentReady() == null ? 0L : tracker.currentReady().id;
                            int stage = stages.stateFor(id);
                            // A stage ranked 7 or higher counts as late and is reported as a route
                            // problem; an earlier or zero stage points at the source instead.
                            boolean lateStage = stage != 0 && AirPlayStatusCodes.rank(stage) >= 7;
                            PlaybackError appInfo = new PlaybackError(lateStage ? errorCategory : ErrorCategory.SOURCE, "LEGACY_EXO_STARTUP_TIMEOUT", "HLS did not present a first frame within the bounded startup window; stage=".concat(ReceiverConstants.milestoneName(stage)), exception, 1);
                            legacyExoPlayer.reportError(appInfo);
                        } else if (legacyExoPlayer.httpMpegTs) {
                            int stage = stages.stateFor(tracker.currentReady() == null ? 0L : tracker.currentReady().id);
                            legacyExoPlayer.log("http-mpeg-ts startup-timeout stage=" + ReceiverConstants.milestoneName(stage) + " elapsedMs=" + elapsedMs);
                            // HTTP MPEG-TS errors are built from the stage reached, so the report
                            // reflects how far startup got.
                            legacyExoPlayer.reportError(LegacyMediaUtils.startupTimeoutError(stage, exception));
                        } else {
                            legacyExoPlayer.reportError(LegacyMediaUtils.toPlaybackError(exception));
                        }
                    }
                    catch (Throwable ignored) {
                    }
                }
                // Each run uses one unit of budget: with a budget of 3 the poll runs three times
                // and then stops on its own.
                pollsLeft = --legacyExoPlayer.pollBudget;
                boolean stillHasPlayer = legacyExoPlayer.player != null;
                boolean failedNow = legacyExoPlayer.failed;
                boolean endedNow = legacyExoPlayer.ended;
                if (stillHasPlayer && !failedNow && pollsLeft > 0 && !endedNow) {
                    // Fast polling at 100 ms applies only before the fast-poll deadline and while
                    // waiting for first playing; otherwise polls are 1000 ms apart.
                    boolean fastPoll = legacyExoPlayer.fastPollUntilMs > 0L && SystemClock.elapsedRealtime() < legacyExoPlayer.fastPollUntilMs && legacyExoPlayer.wantsPlay && !legacyExoPlayer.firstPlaying;
                    handler.postDelayed(poller, fastPoll ? 100L : 1000L);
                } else {
                    // When polling ends, the pending post is removed and the budget zeroed,
                    // matching the early stop above.
                    handler.removeCallbacks(poller);
                    legacyExoPlayer.pollBudget = 0;
                }
                return;
            }
        }
    }
}
