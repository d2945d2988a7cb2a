/*
 * Routes calls made on dynamic proxies to one of four behaviours picked by dispatchKind:
 * player-listener events (0), analytics events (1), frame-render events (2), and the split-audio
 * player's listener (any other value). For kinds 0 to 2, owner is a ClockSync whose session is the
 * LegacyExoPlayer, and session is the LoadSlot the proxy was built for. Each callback is first
 * checked with ReceiverSupport.isPositionReached on sessionId and the player's currentSessionId,
 * and with slots.isReady on the slot. Handled callbacks are matched by method name and read their
 * arguments by position. They then update fields on the shared player, log, and change slot or
 * load state. The render path updates its counters under the player's stateLock and writes its log
 * lines only after leaving that lock.
 */
package com.pelvilia.receiver.player.exolegacy;

import android.os.SystemClock;

import app.capability.MediaType;
import app.capability.VideoFormat;
import player.legacy.LegacyPlayerUtils;
import receiver.support.ReceiverSupport;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/** Dynamic-proxy dispatcher for ExoPlayer listener, analytics, frame-render and split-audio callbacks. */
public final class EventDispatchHandler implements InvocationHandler {
    /**
     * Picks the branch in invoke. Kinds 0, 1 and 2 cast owner to ClockSync and session to
     * LoadSlot; any other value casts owner to SplitAudioPlayer.
     */
    public final int dispatchKind;
    public final Object owner;
    /**
     * Checked against the player's currentSessionId for kinds 0 to 2. For the split-audio kind it
     * must equal SplitAudioPlayer.releaseCount exactly.
     */
    public final long sessionId;
    /**
     * A LoadSlot for kinds 0 to 2. For the split-audio kind it is compared by identity with the
     * SplitAudioPlayer's current player.
     */
    public final Object session;

    public EventDispatchHandler(final Object owner, final long sessionId, final Object session, final int dispatchKind) {
        this.dispatchKind = dispatchKind;
        this.owner = owner;
        this.sessionId = sessionId;
        this.session = session;
    }

    /**
     * Every event callback returns null, so the proxied listener methods are treated as void. Only
     * java.lang.Object methods get a real return value.
     */
    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) {
        switch (dispatchKind) {
            case 0: {
            // equals, hashCode and toString on the proxy are answered by the clock sync instead of
            // being handled as events. They are answered before the slot check, so they still work
            // for a slot that is no longer ready.
            if (method.getDeclaringClass() == Object.class) {
                return ((ClockSync) owner).session.clockSync.proxyObjectMethod(proxy, method, args);
            }
            final ClockSync handler = (ClockSync) owner;
            final long currentSessionId = handler.session.currentSessionId;
            // This is a double negation: the body runs only when the isPositionReached check
            // passes and the slot is still ready. Otherwise the call falls through to return null.
            if (!(!ReceiverSupport.isPositionReached(sessionId, currentSessionId) || !handler.session.slots.isReady((LoadSlot) session))) {
                final LoadSlot slot = (LoadSlot) session;
                final Throwable error = LegacyPlayerUtils.findThrowable(args);
                // Any callback whose name contains "Error" and that carries a Throwable anywhere
                // in its arguments is logged. Only errors the player does not judge recoverable
                // reach onError.
                if (method.getName().contains("Error") && error != null) {
                    handler.session.logSlot(slot, "exo player-error callback=" + method.getName() + " rtsp=" + handler.session.rtsp + " message=" + LegacyPlayerUtils.describeError(error));
                    if (!handler.session.isRecoverableError(error)) handler.session.onError(slot, LegacyMediaUtils.toPlaybackError(error));
                }
                // The new state is stored and refreshState runs before the branches below, so they
                // read the updated playbackState.
                if ("onPlaybackStateChanged".equals(method.getName()) && args != null && args.length > 0 && args[0] instanceof Number) {
                    final int state = ((Number) args[0]).intValue();
                    handler.session.playbackState = state;
                    handler.session.refreshState();
                    handler.session.logSlot(slot, "exo playbackState=" + LegacyExoPlayer.playbackStateName(state) + " wantsPlay=" + handler.session.wantsPlay + " playWhenReady=" + handler.session.playWhenReady + " isPlaying=" + handler.session.isPlaying);
                    // Every state other than 3 clears the stall timer, so a stall timer survives
                    // only while the player reports state 3.
                    if (state != 3) handler.session.clearStallTimer();
                    if (state == 2) {
                        // In state 2, changeState(slot, 4) happens only if the state is not
                        // ignored for this slot, play is wanted and the slot has not yet been
                        // promoted. Listeners are notified in every case.
                        if (!handler.session.isStateIgnored(slot, handler.session.playbackState) && handler.session.wantsPlay && !handler.session.promoted) {
                            handler.session.changeState(slot, 4);
                        }
                        handler.session.notifyStateUpdated();
                    } else if (state == 3) {
                        if (!handler.session.isStateIgnored(slot, handler.session.playbackState)) {
                            // ReceiverSupport.selectPlaybackMode chooses the target state from
                            // wantsPlay, isPlaying and promoted.
                            handler.session.changeState(slot, ReceiverSupport.selectPlaybackMode(handler.session.wantsPlay, handler.session.isPlaying, handler.session.promoted));
                        }
                        handler.session.notifyStateUpdated();
                    } else if (state == 4) {
                        // State 4 stops the poll task, zeroes the retry count and clears both play
                        // intents before changeState(slot, 9). This branch does not call
                        // notifyStateUpdated directly.
                        handler.session.handler.removeCallbacks(handler.session.pollTask);
                        handler.session.retryCount = 0;
                        handler.session.wantsPlay = false;
                        handler.session.playWhenReady = false;
                        handler.session.changeState(slot, 9);
                    } else handler.session.notifyStateUpdated();
                }
                if ("onPlayWhenReadyChanged".equals(method.getName()) && args != null && args.length > 0 && args[0] instanceof Boolean) {
                    handler.session.playWhenReady = (Boolean) args[0];
                    // The optional second argument is only logged; when it is absent the reason
                    // prints as empty.
                    handler.session.logSlot(slot, "exo playWhenReady=" + handler.session.playWhenReady + " reason=" + (args.length > 1 ? String.valueOf(args[1]) : "") + " playbackState=" + LegacyExoPlayer.playbackStateName(handler.session.playbackState) + " isPlaying=" + handler.session.isPlaying);
                    handler.session.refreshState();
                }
                if ("onIsPlayingChanged".equals(method.getName()) && args != null && args.length > 0 && args[0] instanceof Boolean) {
                    // isPlaying is stored, the state refreshed and, on false, the stall timer
                    // cleared before logging, so the log line shows the new values.
                    final boolean playing = (Boolean) args[0];
                    handler.session.isPlaying = playing;
                    handler.session.refreshState();
                    if (!playing) handler.session.clearStallTimer();
                    handler.session.logSlot(slot, "exo isPlaying=" + playing + " wantsPlay=" + handler.session.wantsPlay + " playWhenReady=" + handler.session.playWhenReady + " playbackState=" + LegacyExoPlayer.playbackStateName(handler.session.playbackState));
                    if (!handler.session.isStateIgnored(slot, handler.session.playbackState)) {
                        // The first true value that arrives while play is wanted, nothing has
                        // failed, no start is pending and no promotion has happened sets promoted
                        // and marks "is-playing" on the startup tracker. While promoted stays set,
                        // later true values fall to the ignored-log branch.
                        if (playing && handler.session.wantsPlay && !handler.session.failed && !handler.session.promoted && !handler.session.pendingStart) {
                            handler.session.promoted = true;
                            handler.session.logSlot(slot, "exo first-playing");
                            handler.session.startupTracker.mark("is-playing");
                            handler.session.changeState(slot, 5);
                        } else if (playing) {
                            handler.session.logSlot(slot, "exo isPlaying ignored wantsPlay=" + handler.session.wantsPlay + " failed=" + handler.session.failed + " promoted=" + handler.session.promoted);
                        } else if (!handler.session.wantsPlay && handler.session.playbackState == 3) {
                            handler.session.changeState(slot, 6);
                        } else if (handler.session.wantsPlay && !handler.session.promoted && handler.session.playbackState == 2) {
                            handler.session.changeState(slot, 4);
                        }
                    }
                }
                if ("onRenderedFirstFrame".equals(method.getName())) {
                    // The "player-listener" tag separates this report from the analytics callback,
                    // which reports the same first frame tagged "analytics".
                    handler.session.onFirstFrame(slot, "player-listener");
                }
                if ("onPositionDiscontinuity".equals(method.getName())) {
                    handler.session.refreshState();
                    // refreshState runs on every position jump, but only audio media also records
                    // a slot event.
                    if (handler.session.mediaType == MediaType.AUDIO)
                        handler.session.markSlotEvent(slot, "exo-audio-position-discontinuity");
                }
                // The listener form reads the video size from the first argument; the analytics
                // form below reads the last argument instead.
                if ("onVideoSizeChanged".equals(method.getName()) && args != null && args.length > 0 && args[0] != null) {
                    handler.session.onVideoSize(slot, LegacyPlayerUtils.readVideoFormat(args[0]), "listener");
                    handler.session.slots.isReady(slot);
                    handler.session.notifyStateUpdated();
                }
            }
            return null;
        }
            // Analytics callbacks use the same session and readiness check as kind 0, written here
            // as an early return.
            case 1: {
            if (method.getDeclaringClass() == Object.class) {
                return ((ClockSync) owner).session.clockSync.proxyObjectMethod(proxy, method, args);
            }
            if ((!ReceiverSupport.isPositionReached(sessionId, ((ClockSync) owner).session.currentSessionId) || !((ClockSync) owner).session.slots.isReady((LoadSlot) session))) {
                return null;
            }
            // Stats recording is wrapped so that any Throwable from it cannot stop the state
            // handling that follows.
            try {
                if (((ClockSync) owner).session.isTracking((LoadSlot) session)) {
                    ((ClockSync) owner).session.statsFor((LoadSlot) session).recordEvent(method.getName(), args, SystemClock.elapsedRealtime());
                }
            } catch (Throwable ignored) {
            }
            if ("onRenderedFirstFrame".equals(method.getName())) {
                ((ClockSync) owner).session.onFirstFrame((LoadSlot) session, "analytics");
            }
            // Argument 2 is the load data, and its public int field dataType is read by
            // reflection. dataType 4 records stage 4 and dataType 1 records stage 5 on the stage
            // timeline, both stamped with elapsedRealtime. A reflection or runtime failure skips
            // only the stage record: the load is still reported and load state 4 is still set.
            if ("onLoadStarted".equals(method.getName())) {
                final LegacyExoPlayer player = ((ClockSync) owner).session;
                final LoadSlot slot = (LoadSlot) session;
                final Object loadData = LegacyPlayerUtils.getOrNull(2, args);
                if (player.slots.isReady(slot) && loadData != null) {
                    try {
                        final int dataType = loadData.getClass().getField("dataType").getInt(loadData);
                        final long elapsedRealtime = SystemClock.elapsedRealtime();
                        if (dataType == 4) {
                            player.stageTimeline.recordStage(slot.id, elapsedRealtime, 4);
                        } else if (dataType == 1) {
                            player.stageTimeline.recordStage(slot.id, elapsedRealtime, 5);
                        }
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                    }
                }
                ((ClockSync) owner).session.reportLoad((LoadSlot) session, "started", LegacyPlayerUtils.getOrNull(1, args), LegacyPlayerUtils.getOrNull(2, args), null, false);
                ((ClockSync) owner).session.setLoadState((LoadSlot) session, 4);
            }
            // A completed load is reported with no error and sets load state 5.
            if ("onLoadCompleted".equals(method.getName())) {
                ((ClockSync) owner).session.reportLoad((LoadSlot) session, "completed", LegacyPlayerUtils.getOrNull(1, args), LegacyPlayerUtils.getOrNull(2, args), null, false);
                ((ClockSync) owner).session.setLoadState((LoadSlot) session, 5);
            }
            // Cancelled and failed loads pass along the first Throwable found, and do not change
            // load state. The final flag is true for every cancel, and for errors only when
            // argument 4 is Boolean.TRUE.
            if ("onLoadCanceled".equals(method.getName()) || "onLoadError".equals(method.getName())) {
                ((ClockSync) owner).session.reportLoad((LoadSlot) session, method.getName(), LegacyPlayerUtils.getOrNull(1, args), LegacyPlayerUtils.getOrNull(2, args), LegacyPlayerUtils.findThrowable(args), "onLoadCanceled".equals(method.getName()) || Boolean.TRUE.equals(LegacyPlayerUtils.getOrNull(4, args)));
            }
            // Load states rise through this handler: 4 on start, 5 on completion, 6 on tracks, 7
            // on video format and 8 on decoder init.
            if ("onTracksChanged".equals(method.getName())) {
                ((ClockSync) owner).session.setLoadState((LoadSlot) session, 6);
            }
            // rotationDegrees is read from argument 1, with Integer.MIN_VALUE standing for a
            // missing field and printed as "unknown". The field is read twice: once for the test
            // and once for the text.
            if ("onVideoInputFormatChanged".equals(method.getName())) {
                ((ClockSync) owner).session.setLoadState((LoadSlot) session, 7);
                ((ClockSync) owner).session.logSlot((LoadSlot) session, "exo video-format=" + new StringBuilder().append(String.valueOf(LegacyPlayerUtils.getOrNull(1, args))).append(" inputRotationDegrees=").append(LegacyPlayerUtils.readIntField(Integer.MIN_VALUE, LegacyPlayerUtils.getOrNull(1, args), "rotationDegrees") == Integer.MIN_VALUE ? "unknown" : Integer.toString(LegacyPlayerUtils.readIntField(Integer.MIN_VALUE, LegacyPlayerUtils.getOrNull(1, args), "rotationDegrees"))).toString());
            }
            // The codec name and stage 7 are recorded only while the slot is ready. If the
            // arguments hold no String, the name stays empty.
            if ("onVideoDecoderInitialized".equals(method.getName())) {
                final LegacyExoPlayer player = ((ClockSync) owner).session;
                final LoadSlot slot = (LoadSlot) session;
                // The decoder name is the first String argument.
                String decoderName = "";
                if (args != null) {
                    for (Object arg : args) {
                        if (arg instanceof String) {
                            decoderName = (String) arg;
                            break;
                        }
                    }
                }
                if (player.slots.isReady(slot)) {
                    player.videoCodecName = decoderName == null ? "" : decoderName;
                    player.stageTimeline.recordStage(slot.id, SystemClock.elapsedRealtime(), 7);
                    player.logMessage("exo decoder-initialized codec=" + player.videoCodecName + " fallbackEnabled=" + player.codecFallbackEnabled + " priorCodecErrors=" + player.codecErrorCount);
                    player.setLoadState(slot, 8);
                    final String codecName = player.videoCodecName;
                    // With the low-latency profile on, the codec name is kept in lowLatencyCodec
                    // and matched by prefix against LowLatencyCodecs.codecPrefixes. An empty name
                    // never matches. A match sets lowLatencyApplied and calls
                    // applyLowLatencyProfile; a miss only logs applied=false.
                    if (player.lowLatencyProfile) {
                        final String codec = codecName != null ? codecName : "";
                        player.lowLatencyCodec = codec;
                        boolean matched = false;
                        if (codec.length() != 0) {
                            for (Object prefix : LowLatencyCodecs.codecPrefixes) {
                                // Each prefix is cast to String, so the prefix collection must
                                // hold only Strings or a ClassCastException leaves invoke.
                                if (codec.startsWith((String) prefix)) {
                                    matched = true;
                                    break;
                                }
                            }
                        }
                        if (matched) {
                            player.lowLatencyApplied = true;
                            player.logMessage("exo codec-low-latency-profile applied=true codec=" + player.lowLatencyCodec);
                            player.applyLowLatencyProfile();
                        } else {
                            player.logMessage("exo codec-low-latency-profile applied=false codec=" + player.lowLatencyCodec);
                        }
                    }
                }
            }
            // Audio decoder init only logs. It uses the same first-String rule as the video branch
            // and records no stage or load state.
            if ("onAudioDecoderInitialized".equals(method.getName())) {
                String decoderName = "";
                if (args != null) {
                    for (Object arg : args) {
                        if (arg instanceof String) {
                            decoderName = (String) arg;
                            break;
                        }
                    }
                }
                ((ClockSync) owner).session.logSlot((LoadSlot) session, "exo audio-decoder initialized=" + decoderName);
            }
            if ("onAudioInputFormatChanged".equals(method.getName())) {
                ((ClockSync) owner).session.logSlot((LoadSlot) session, "exo audio-format=".concat(String.valueOf(args != null && args.length >= 2 ? args[1] : null)));
            }
            if ("onVideoCodecError".equals(method.getName())) {
                final LegacyExoPlayer player = ((ClockSync) owner).session;
                final Throwable error = LegacyPlayerUtils.findThrowable(args);
                // The counter is raised before logging, so the first codec error logs
                // codecErrorCount=1. Codec errors are only logged here and are never passed to
                // onError.
                player.codecErrorCount++;
                final StringBuilder message = new StringBuilder("exo decoder-error codec=").append(player.videoCodecName).append(" ");
                // The text starts with the 13-character placeholder "stage=unknown" so the loop
                // can overwrite it in place once a MediaCodec stage is found.
                final StringBuilder details = new StringBuilder("stage=unknown");
                Throwable current = error;
                boolean stageFound = false;
                // Walk at most six levels of the cause chain collecting codec diagnostics.
                for (int depth = 0; current != null && depth < 6; depth++) {
                    // Each level of the chain adds the codec name and MIME fields when it has a
                    // codecInfo field, then its diagnosticInfo, then its class name as cause0,
                    // cause1 and so on. A wrapper around one inner exception therefore gives
                    // cause0 and cause1 entries.
                    final Object codecInfo = ReceiverSupport.readField(current, "codecInfo");
                    if (codecInfo != null) {
                        ReceiverSupport.appendField(details, "selectedCodec", ReceiverSupport.readField(codecInfo, "name"));
                        ReceiverSupport.appendField(details, "selectedMime", ReceiverSupport.readField(codecInfo, "codecMimeType"));
                        ReceiverSupport.appendField(details, "requestedMime", ReceiverSupport.readField(codecInfo, "mimeType"));
                    }
                    ReceiverSupport.appendField(details, "diagnosticInfo", ReceiverSupport.readField(current, "diagnosticInfo"));
                    ReceiverSupport.appendField(details, "cause" + depth, current.getClass().getSimpleName());
                    // Only the first matching level sets the stage. Up to 12 top stack frames are
                    // searched for a MediaCodec configure or start call, native variants included.
                    if (!stageFound) {
                        final StackTraceElement[] stackTrace = current.getStackTrace();
                        for (int frame = 0; frame < stackTrace.length && frame < 12; frame++) {
                            if ("android.media.MediaCodec".equals(stackTrace[frame].getClassName())) {
                                final String methodName = stackTrace[frame].getMethodName();
                                if ("native_configure".equals(methodName) || "configure".equals(methodName)
                                        || "start".equals(methodName) || "native_start".equals(methodName)) {
                                    // Replaces the leading "stage=unknown" (13 characters).
                                    details.replace(0, 13, methodName.contains("configure") ? "stage=configure" : "stage=start");
                                    stageFound = true;
                                    break;
                                }
                            }
                        }
                    }
                    final Throwable cause = current.getCause();
                    // The walk stops on a throwable that is its own cause; the depth limit of six
                    // bounds any other chain.
                    if (cause == current) {
                        break;
                    }
                    current = cause;
                }
                player.logMessage(message.append(details.toString()).append(" fallbackEnabled=").append(player.codecFallbackEnabled)
                        .append(" codecErrorCount=").append(player.codecErrorCount).append(" message=")
                        .append(LegacyPlayerUtils.describeError(error)).toString());
                // Under the low-latency profile a second line marks the error as recoverable. No
                // player state changes in this branch.
                if (player.lowLatencyProfile) {
                    player.logMessage("exo codec-low-latency-profile codec-error recoverable=true message="
                            .concat(LegacyPlayerUtils.describeError(error)));
                }
            }
            if ("onAudioUnderrun".equals(method.getName())) {
                final ClockSync clockSync = ((ClockSync) owner).session.clockSync;
                final LegacyExoPlayer player = clockSync.session;
                // Underruns are counted only when tracking is on and the session is live, RTSP and
                // transportKind 2. Argument 3 is taken as the gap and clamped at zero. Count and
                // maximum are updated under stateLock, so gaps of 40 then 15 leave a count of 2
                // and a maximum of 40.
                if (player.audioUnderrunTracking && player.liveMode && player.rtsp && player.transportKind == 2) {
                    final long gapMs = Math.max(0L, LegacyPlayerUtils.getLongAt(3, args));
                    synchronized (clockSync.session.stateLock) {
                        final LegacyExoPlayer locked = clockSync.session;
                        locked.audioUnderrunCount += 1L;
                        locked.maxUnderrunGapMs = Math.max(locked.maxUnderrunGapMs, gapMs);
                    }
                }
            }
            if ("onVideoSizeChanged".equals(method.getName())) {
                // The video size is the last argument here, unlike the listener form, which uses
                // the first.
                Object videoSizeArg = args != null && args.length != 0 ? args[args.length - 1] : null;
                if (videoSizeArg != null) {
                    VideoFormat videoSize = LegacyPlayerUtils.readVideoFormat(videoSizeArg);
                    ((ClockSync) owner).session.onVideoSize((LoadSlot) session, videoSize, "analytics");
                    ((ClockSync) owner).session.slots.isReady((LoadSlot) session);
                    ((ClockSync) owner).session.notifyStateUpdated();
                }
            }
            return null;
        }
            case 2:
                return handleRenderGate(proxy, method, args);
            // The split-audio listener answers Object methods itself, by proxy identity and a
            // fixed toString, rather than through a clock sync.
            default: {
                if (method.getDeclaringClass() == Object.class) {
                    if ("hashCode".equals(method.getName())) {
                        return Integer.valueOf(System.identityHashCode(proxy));
                    }
                    if ("equals".equals(method.getName())) {
                        // equals compares the proxy by identity with the first argument; a null
                        // args array compares against null.
                        return Boolean.valueOf(proxy == (args == null ? null : args[0]));
                    }
                    return "LegacySplitAudioPlayer.Listener";
                }
                final SplitAudioPlayer handler = (SplitAudioPlayer) owner;
                // The callback is dropped when sessionId no longer equals releaseCount, or when a
                // current player exists and is not the one this proxy was made for. A null player
                // alone does not drop it.
                if (sessionId != handler.releaseCount || handler.player != null && session != handler.player) {
                    return null;
                }
                // The branches are else-if, so each call handles at most one event. Both state
                // events store the value and then log through logState.
                if ("onPlaybackStateChanged".equals(method.getName()) && args != null && args.length > 0 && args[0] instanceof Number) {
                    handler.state = ((Number) args[0]).intValue();
                    SplitAudioPlayer.logState(handler);
                } else if ("onIsPlayingChanged".equals(method.getName()) && args != null && args.length > 0 && args[0] instanceof Boolean) {
                    handler.playing = (Boolean) args[0];
                    SplitAudioPlayer.logState(handler);
                } else if ("onPlayerError".equals(method.getName()) && args != null && args.length > 0 && args[0] instanceof Throwable) {
                    final LegacyExoPlayer player = handler.owner.session;
                    final Throwable error = (Throwable) args[0];
                    player.stopSplitAudio();
                    player.logMessage("exo split-audio terminal-error message=".concat(LegacyPlayerUtils.describeError(error)));
                    player.failPlayback(LegacyMediaUtils.toPlaybackError(error));
                }
                return null;
            }
        }
    }

    /** Frame-render callback: tracks RTSP recovery and reopens the media-period rebuild gate after stable rendering. */
    private Object handleRenderGate(final Object proxy, final Method method, final Object[] args) {
        if (method.getDeclaringClass() == Object.class) {
            return ((ClockSync) owner).session.clockSync.proxyObjectMethod(proxy, method, args);
        }
        if (ReceiverSupport.isPositionReached(sessionId, ((ClockSync) owner).session.currentSessionId)
                && ((ClockSync) owner).session.slots.isReady((LoadSlot) session)
                && "onVideoFrameAboutToBeRendered".equals(method.getName())) {
            ((ClockSync) owner).session.analyticsListener.onVideoFrameAboutToBeRendered(((LoadSlot) session).id, LegacyPlayerUtils.getLongAt(0, args), LegacyPlayerUtils.getLongAt(1, args));
            // The frame has already been forwarded to analyticsListener with arguments 0 and 1;
            // the tracking below is extra.
            final LegacyExoPlayer session = ((ClockSync) owner).session;
            // Recovery and stability tracking runs only when isRtspTcpTransport accepts the
            // transport, and then only for rtsp players whose first argument is not negative.
            if (LegacyPlayerUtils.isRtspTcpTransport(session.transportKind, MediaType.RTSP, session.tcpTransport)) {
                final ClockSync clockSync = ((ClockSync) owner).session.clockSync;
                final long elapsedRealtimeUs = LegacyPlayerUtils.getLongAt(0, args);
                final LegacyExoPlayer player = clockSync.session;
                if (player.rtsp && elapsedRealtimeUs >= 0L) {
                    long mediaSourceGeneration = 0L;
                    boolean sourceRecovered = false;
                    boolean gateReopened = false;
                    // Counters are read and written under stateLock. Each outcome is kept in a
                    // local so its log line is written after the lock is released.
                    synchronized (player.stateLock) {
                        player.renderedFrameCount += 1L;
                        player.lastRenderMs = SystemClock.elapsedRealtime();
                        // While recovering in the "recovered" state, the first rendered frame
                        // opens the window and every frame is counted. Once at least 1000 ms have
                        // passed and at least 10 frames have rendered, recovery ends in "normal"
                        // and the counters reset. For frames every 100 ms, the 11th frame reaches
                        // 1000 ms and meets both tests.
                        if ("recovered".equals(player.recoveryState) && player.recovering) {
                            if (player.recoveredSinceMs <= 0L) {
                                player.recoveredSinceMs = player.lastRenderMs;
                            }
                            player.recoveredFrameCount++;
                            final String recoveryState = player.recoveryState;
                            final boolean recovering = player.recovering;
                            final long since = player.recoveredSinceMs;
                            final long now = player.lastRenderMs;
                            final int frameCount = player.recoveredFrameCount;
                            if (recovering && "recovered".equals(recoveryState) && since > 0L && now - since >= 1000L && frameCount >= 10) {
                                player.recovering = false;
                                player.recoveryState = "normal";
                                player.recoveryReason = "stable-render-after-rebuild";
                                player.recoveredSinceMs = 0L;
                                player.recoveredFrameCount = 0;
                                sourceRecovered = true;
                            }
                        }
                        // Frames count toward the stability watch only when the stable generation
                        // is nonzero and matches the render generation, render is stable, play is
                        // wanted and the surface is valid. If those checks fail while renderStable
                        // is true, the watch is reset.
                        if (player.stableWatch) {
                            final long stableGeneration = player.stableSourceGeneration;
                            final long currentRenderSourceGeneration = player.renderSourceGeneration;
                            final boolean renderStable = player.renderStable;
                            final boolean wantsPlay = player.wantsPlay;
                            final boolean surfaceValid = LegacyPlayerUtils.isSurfaceValid(player.surface);
                            if (stableGeneration > 0L && stableGeneration == currentRenderSourceGeneration && renderStable && wantsPlay && surfaceValid) {
                                final long lastCheck = player.lastStableCheck;
                                final long now = player.lastRenderMs;
                                // A gap of more than 500 ms between frames restarts the stability window.
                                if (lastCheck > 0L && now - lastCheck > 500L) {
                                    player.resetStableWatch();
                                }
                                // The window start is taken from the first counted frame while
                                // stableStart is unset.
                                if (player.stableStart <= 0L) {
                                    player.stableStart = player.lastRenderMs;
                                }
                                final long checkTime = player.lastStableCheck = player.lastRenderMs;
                                final int checkCount = ++player.stableCheckCount;
                                final long stableStart = player.stableStart;
                                // The gate reopens only after 10000 ms and at least 60 counted
                                // frames. At 30 frames per second the 60 frames come within about
                                // two seconds, so the ten-second span is what decides.
                                // rebuildMediaPeriod runs inside the lock, and the generation is
                                // captured for the log.
                                if (stableStart > 0L && checkTime - stableStart >= 10000L && checkCount >= 60) {
                                    mediaSourceGeneration = player.stableSourceGeneration;
                                    player.rebuildMediaPeriod();
                                    gateReopened = true;
                                }
                            } else if (player.renderStable) {
                                player.resetStableWatch();
                            }
                        }
                    }
                    if (sourceRecovered) {
                        player.logMessage("rtsp source-recovered reason=stable-render-after-rebuild");
                    }
                    if (gateReopened) {
                        player.logMessage("rtsp media-period-rebuild-gate reopened reason=stable-render mediaSourceGeneration=" + mediaSourceGeneration);
                    }
                }
            }
        }
        return null;
    }

}
