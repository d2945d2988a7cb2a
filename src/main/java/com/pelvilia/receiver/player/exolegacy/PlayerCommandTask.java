/*
 * Runs one of two posted jobs, chosen by the constructor: a named transport command (play, pause
 * or stop) on a LegacyExoPlayer, or the failure of an image decode on an ImageRenderer. For a
 * command, executeCommand resolves the active load slot and re-attaches listeners. It then passes
 * the method name to the media source and mirrors it on the split-audio delegate, and on stop it
 * resets the player's playback fields. Failures are logged and reported, except for a stop that
 * already cancelled its slot, which still completes. For a decode failure, finishDecode maps the
 * error to a code and category. It updates the session under its lock only if the load still
 * matches, then notifies listeners outside the lock.
 */
package com.pelvilia.receiver.player.exolegacy;

import cast.extension.CastHelpers;
import errors.PlaybackError;
import app.legal.ManifestIndex;
import app.image.DecodeCancelledException;
import app.image.HttpStatusException;
import app.image.ImageRenderer;
import receiver.support.ReceiverSupport;
import app.capability.ErrorCategory;
import app.capability.MediaType;
import app.capability.PlaybackTiming;
import app.capability.PlaybackSession;
import app.capability.SessionConfig2;
import app.capability.VideoFormat;
import player.legacy.LegacyPlayerUtils;

import java.io.IOException;
import java.io.Serializable;
import java.net.SocketTimeoutException;

/**
 * Posted player command or image decode failure.
 */
public final class PlayerCommandTask implements Runnable {
    /**
     * 0 comes from the player constructor and 1 from the renderer constructor; run sends any
     * non-zero kind to the decode path.
     */
    public final int kind;
    /**
     * Holds a LegacyExoPlayer for kind 0 and an ImageRenderer for kind 1, and each path casts it
     * accordingly.
     */
    public final Object target;
    /**
     * Holds the command name for kind 0 and the Throwable for kind 1.
     */
    public final Serializable payload;
    /**
     * For kind 0 this is the play state applied after pause or stop, or passed to completeStop;
     * for kind 1 it is the decode generation checked against the renderer.
     */
    public final int state;

    public PlayerCommandTask(final LegacyExoPlayer player, final String method, final int state) {
        this.kind = 0;
        this.target = player;
        this.payload = method;
        this.state = state;
    }
    public PlayerCommandTask(final ImageRenderer renderer, final int generation, final Throwable error) {
        this.kind = 1;
        this.target = renderer;
        this.state = generation;
        this.payload = error;
    }

    /** Execute one player command. */
    private void executeCommand() {
        // The slot the queue reports ready comes first, and only play falls back to the queue's
        // current slot. Pause or stop with no ready slot therefore run with activeLoad null, which
        // skips listener re-attachment and slot cancellation.
        final LoadSlot slot = ((LegacyExoPlayer) target).loadQueue.currentReady();
        final LoadSlot activeLoad = slot != null ? slot
                : "play".equals((String) payload) ? (LoadSlot) ((LegacyExoPlayer) target).loadQueue.current : null;
        // Set only when stop moves the active slot to state 2; it decides how stop exits on both
        // the normal and the exception path.
        boolean loadCancelled = false;
        try {
            // After a playback failure every command except stop is dropped, so stop is the only
            // command that gets past this point.
            if (((LegacyExoPlayer) target).playbackFailed && !"stop".equals((String) payload)) {
                ((LegacyExoPlayer) target).logMessage("exo command skipped method=" + (String) payload
                        + " reason=playbackFailed");
                return;
            }
            // Thrown inside the try, so the catch logs it and reports a command error instead of
            // letting it propagate.
            if (((LegacyExoPlayer) target).mediaSource == null) {
                throw new IllegalStateException("ExoPlayer command requires a prepared media source: "
                        + (String) payload);
            }
            // Only pause and stop bump the command counter, and they do it before the method
            // reaches the media source.
            if ("pause".equals((String) payload) || "stop".equals((String) payload)) {
                ((LegacyExoPlayer) target).commandCounter.incrementAndGet();
            }
            // Re-attach listeners when the active slot or its media changed.
            if (activeLoad != null) {
                final LegacyExoPlayer player = (LegacyExoPlayer) target;
                final ClockSync clock = player.clockSync;
                final MediaType declaredMediaType = player.mediaType;
                final LegacyExoPlayer currentPlayer = clock.session;
                // Listeners are attached when the clock's session points at another slot or has no
                // media; when both match, the existing attachment is kept.
                if (currentPlayer.currentSlot != activeLoad || currentPlayer.currentMedia == null) {
                    clock.attachListeners(activeLoad, declaredMediaType);
                }
            }
            ((LegacyExoPlayer) target).logMessage("exo command begin method=" + (String) payload
                    + " rtsp=" + ((LegacyExoPlayer) target).rtsp
                    + " surfaceValid=" + LegacyPlayerUtils.isSurfaceValid(((LegacyExoPlayer) target).surface)
                    + " playbackState=" + LegacyExoPlayer.playbackStateName(((LegacyExoPlayer) target).playbackState));
            // Play resets its per-play state and hands activeLoad with 3 to playSlot before the
            // command reaches the media source below.
            if ("play".equals((String) payload)) {
                ((LegacyExoPlayer) target).resetForPlay();
                ((LegacyExoPlayer) target).playSlot(activeLoad, 3);
                ((LegacyExoPlayer) target).finishPlayStart();
            } else if ("pause".equals((String) payload) || "stop".equals((String) payload)) {
                ((LegacyExoPlayer) target).recoveryClock.scheduleMediaPeriodRecovery(
                        ((LegacyExoPlayer) target).commandPositionMs, (String) payload, true);
                ((LegacyExoPlayer) target).paused = false;
                ((LegacyExoPlayer) target).resumeRequested = false;
                ((LegacyExoPlayer) target).pendingSeekMs = 0L;
                ((LegacyExoPlayer) target).promoted = false;
                ((LegacyExoPlayer) target).suspended = false;
                ((LegacyExoPlayer) target).resetPendingState();
            }
            // A stop with an active slot marks the stop as requested and tries to move the slot to
            // state 2, keeping the outcome in loadCancelled.
            if ("stop".equals((String) payload) && activeLoad != null) {
                ((LegacyExoPlayer) target).stopRequested = true;
                ((LegacyExoPlayer) target).stopPending = false;
                loadCancelled = ((LegacyExoPlayer) target).loadQueue.trySetState(activeLoad, 2);
            }
            // The command name is used as the method to call on the media source, and any
            // exception from it lands in the catch.
            LegacyPlayerUtils.invokeNoArgMethod(((LegacyExoPlayer) target).mediaSource, (String) payload);
            // State is refreshed after play and pause only, because stop resets the state fields
            // further down.
            if (!"stop".equals((String) payload)) {
                ((LegacyExoPlayer) target).refreshPlaybackState();
            }
            if (((LegacyExoPlayer) target).splitAudio && "play".equals((String) payload)) {
                // Split audio starts only once the video has shown its first frame.
                ((LegacyExoPlayer) target).awaitingVideoFrame = true;
                ((LegacyExoPlayer) target).videoFrameReady = false;
                ((LegacyExoPlayer) target).logMessage("exo split-audio waiting-for-video-first-frame");
                // If a start is already pending, split audio starts at once instead of waiting for
                // the first frame.
                if (((LegacyExoPlayer) target).pendingStart) {
                    LegacyExoPlayer.startSplitAudio((LegacyExoPlayer) target);
                }
            } else {
                // Every other case, including play without split audio, forwards the command to
                // the split-audio delegate when one exists.
                final SplitAudioPlayer splitPlayer = ((LegacyExoPlayer) target).splitAudioPlayer;
                final Object delegate = splitPlayer.player;
                if (delegate != null) {
                    SplitAudioPlayer.invokeNoArg(delegate, (String) payload);
                }
            }
            ((LegacyExoPlayer) target).logMessage("exo command invoked method=" + (String) payload
                    + " rtsp=" + ((LegacyExoPlayer) target).rtsp);
            // Stop tears down output, clears the failure flag, removes the poll, buffer and
            // catch-up runnables, and cancels sync-clock checks. It also releases the surface and
            // media and returns format, labels and readiness flags to their defaults, so the next
            // play starts clean.
            if ("stop".equals((String) payload)) {
                ((LegacyExoPlayer) target).stopOutput();
                ((LegacyExoPlayer) target).awaitingVideoFrame = false;
                ((LegacyExoPlayer) target).videoFrameReady = false;
                // Keep the last RTSP stats across stop.
                final SessionConfig2 sessionConfig = ((LegacyExoPlayer) target).buildSessionConfig();
                final ClockSync syncClock = ((LegacyExoPlayer) target).syncClock;
                // Stats are stored under the owner's statsLock, and only when a config was built
                // and is enabled.
                synchronized (syncClock.session.statsLock) {
                    if (sessionConfig != null && sessionConfig.enabled) {
                        final LegacyExoPlayer owner = syncClock.session;
                        owner.retainedStats = sessionConfig;
                        owner.statsRetained = true;
                    }
                }
                ((LegacyExoPlayer) target).playbackFailed = false;
                ((LegacyExoPlayer) target).handler.removeCallbacks(((LegacyExoPlayer) target).pollRunnable);
                ((LegacyExoPlayer) target).handler.removeCallbacks(((LegacyExoPlayer) target).bufferRunnable);
                ((LegacyExoPlayer) target).handler.removeCallbacks(((LegacyExoPlayer) target).catchupRunnable);
                ((LegacyExoPlayer) target).running.set(false);
                ((LegacyExoPlayer) target).timing = PlaybackTiming.EMPTY;
                ((LegacyExoPlayer) target).syncClock.cancelScheduledChecks();
                ((LegacyExoPlayer) target).syncClock.cancelPendingCatchupTask();
                ((LegacyExoPlayer) target).releaseSurface();
                ((LegacyExoPlayer) target).retries = 0;
                ((LegacyExoPlayer) target).videoFormat = VideoFormat.DEFAULT;
                ((LegacyExoPlayer) target).promoted = false;
                ((LegacyExoPlayer) target).pendingStart = false;
                ((LegacyExoPlayer) target).started = false;
                ((LegacyExoPlayer) target).suspended = false;
                ((LegacyExoPlayer) target).pendingRequest = null;
                ((LegacyExoPlayer) target).splitAudio = false;
                ((LegacyExoPlayer) target).currentLabel = "";
                ((LegacyExoPlayer) target).rtsp = false;
                ((LegacyExoPlayer) target).liveStream = false;
                ((LegacyExoPlayer) target).cleanupDone = false;
                ((LegacyExoPlayer) target).frameBuffer.clear();
                ((LegacyExoPlayer) target).ready = false;
                ((LegacyExoPlayer) target).sourceReady = false;
                ((LegacyExoPlayer) target).pendingSeekMs = 0L;
                ((LegacyExoPlayer) target).audioReady = false;
                ((LegacyExoPlayer) target).videoReady = false;
                ((LegacyExoPlayer) target).textReady = false;
                ((LegacyExoPlayer) target).metadataReady = false;
                ((LegacyExoPlayer) target).drmReady = false;
                ((LegacyExoPlayer) target).syncClock.resetCounters();
                ((LegacyExoPlayer) target).releaseMedia();
                ((LegacyExoPlayer) target).logMessage("exo stop cleanup rtspPackets=" + sessionConfig.minWaitMs
                        + " rtspTransport=" + sessionConfig.name
                        + " firstPacketMs=" + sessionConfig.timeoutMs);
            }
            // Once play has reached the media source, playback starts, the video size is applied,
            // and the sync clock is reset with a catch-up check scheduled; only then is the play
            // state derived.
            if ("play".equals((String) payload)) {
                ((LegacyExoPlayer) target).startPlayback();
                ((LegacyExoPlayer) target).applyVideoSize();
                ((LegacyExoPlayer) target).syncClock.resetSessionClock();
                ((LegacyExoPlayer) target).syncClock.scheduleCatchupCheck();
                // With looping timing the play state follows the raw playback state.
                final int playState;
                // With looping timing, playbackState 2 gives playState 4, 3 defers to
                // selectPlaybackMode, and any other value gives 0, which is then not applied.
                if (((LegacyExoPlayer) target).timing.loops) {
                    final int playbackState = ((LegacyExoPlayer) target).playbackState;
                    if (playbackState == 2) {
                        playState = 4;
                    } else if (playbackState == 3) {
                        playState = ReceiverSupport.selectPlaybackMode(true, ((LegacyExoPlayer) target).isPlaying,
                                ((LegacyExoPlayer) target).promoted);
                    } else {
                        playState = 0;
                    }
                } else {
                    // Without looping timing the mode comes from selectPlaybackMode whatever the
                    // playbackState is.
                    playState = ReceiverSupport.selectPlaybackMode(true, ((LegacyExoPlayer) target).isPlaying,
                            ((LegacyExoPlayer) target).promoted);
                }
                ((LegacyExoPlayer) target).logMessage("exo play state=" + CastHelpers.playbackStateLabel(playState)
                        + " promoted=" + ((LegacyExoPlayer) target).promoted
                        + " isPlaying=" + ((LegacyExoPlayer) target).isPlaying
                        + " playbackState=" + LegacyExoPlayer.playbackStateName(((LegacyExoPlayer) target).playbackState));
                if (playState != 0) {
                    ((LegacyExoPlayer) target).applyPlayState(playState);
                }
            }
            // If the command left the player failed, the requested state is not applied.
            if (((LegacyExoPlayer) target).playbackFailed) {
                return;
            }
            // Play has already applied its own derived state, so the caller's state is never used
            // for play.
            if ("play".equals((String) payload)) {
                return;
            }
            // Pause stops output only after the media source itself has been paused.
            if ("pause".equals((String) payload)) {
                ((LegacyExoPlayer) target).stopOutput();
                ((LegacyExoPlayer) target).awaitingVideoFrame = false;
                ((LegacyExoPlayer) target).videoFrameReady = false;
            }
            // A stop that cancelled its slot is finished by completeStop with the requested state;
            // any other pause or stop applies that state directly.
            if ("stop".equals((String) payload) && loadCancelled) {
                ((LegacyExoPlayer) target).completeStop(activeLoad, state);
                return;
            }
            ((LegacyExoPlayer) target).applyPlayState(state);
        } catch (Throwable e) {
            // A stop that already cancelled the active load still completes.
            if ("stop".equals((String) payload) && loadCancelled) {
                ((LegacyExoPlayer) target).completeStop(activeLoad, state);
                return;
            }
            ((LegacyExoPlayer) target).logMessage("exo command failed method=" + (String) payload
                    + " message=" + LegacyPlayerUtils.describeError(e));
            ((LegacyExoPlayer) target).reportError(
                    LegacyMediaUtils.buildCommandError((String) payload, e));
        }
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                executeCommand();
                break;
            default:
                finishDecode();
                break;
        }
    }

    /** Report a failed image decode while it is still the current one. */
    private void finishDecode() {
        final ImageRenderer renderer = (ImageRenderer) target;
        final int generation = state;
        final Throwable error = (Throwable) payload;
        // A newer generation makes this failure stale, and a cancelled decode is not treated as an
        // error; both return without touching the renderer.
        if (!renderer.isCurrentGeneration(generation)) {
            return;
        }
        if (error instanceof DecodeCancelledException) {
            return;
        }
        // The renderer is marked released and its prefetch dropped from here on, even if the
        // session later ignores the error.
        renderer.released = true;
        renderer.prefetchPending = false;
        // Only an IllegalArgumentException turns its message into the code. For example, the
        // message IMAGE_INVALID_SIZE gives that code and "Image source size is invalid.", while an
        // IOException gives IMAGE_RENDER_FAILED.
        String code = error instanceof IllegalArgumentException
                ? error.getMessage()
                : "IMAGE_RENDER_FAILED";
        // A null or empty message also falls back to IMAGE_RENDER_FAILED, so code is never null in
        // the checks below.
        if (code == null || code.length() == 0) {
            code = "IMAGE_RENDER_FAILED";
        }
        String message;
        if ("IMAGE_UNSUPPORTED_FORMAT".equals(code)) {
            message = "Only JPEG and PNG images are supported by the receiver.";
        } else if ("IMAGE_DECODE_FAILED".equals(code)) {
            message = "Image decode returned no bitmap.";
        } else if ("IMAGE_INVALID_SIZE".equals(code)) {
            message = "Image source size is invalid.";
        } else if ("IMAGE_SOURCE_TOO_LARGE".equals(code)) {
            message = "Image source is too large.";
        } else if ("IMAGE_RENDER_FAILED".equals(code)) {
            message = "Image render failed.";
        } else {
            // Any other argument message keeps its own code but gets this generic text.
            message = "Image error.";
        }
        final String detail;
        // The detail always ends with the exception's simple class name, followed by its message
        // when it has one, e.g. "Image source is too large. cause=IllegalArgumentException:
        // IMAGE_SOURCE_TOO_LARGE".
        if (error.getMessage() == null || error.getMessage().length() == 0) {
            detail = message + " cause=" + error.getClass().getSimpleName();
        } else {
            detail = message + " cause=" + error.getClass().getSimpleName()
                    + ": " + error.getMessage();
        }
        renderer.logError("render-error", "code=" + code + " message=" + detail, error);
        final PlaybackError runtime;
        // HTTP 404 or 410 becomes a SOURCE error with code MEDIA_SOURCE_UNAVAILABLE. The timeout
        // test must come before the IOException test, because a socket timeout is itself an
        // IOException; remaining IOExceptions are NETWORK and everything else DECODE, keeping the
        // derived code.
        if (error instanceof HttpStatusException
                && (((HttpStatusException) error).statusCode == 404
                || ((HttpStatusException) error).statusCode == 410)) {
            runtime = new PlaybackError(ErrorCategory.SOURCE, "MEDIA_SOURCE_UNAVAILABLE", detail, error, 1);
        } else if (error instanceof SocketTimeoutException) {
            runtime = new PlaybackError(ErrorCategory.NETWORK, "IMAGE_LOAD_TIMEOUT", detail, error, 1);
        } else {
            runtime = new PlaybackError(error instanceof IOException ? ErrorCategory.NETWORK : ErrorCategory.DECODE,
                    code, detail, error, 1);
        }
        // The error is built and logged even for a cancelled renderer, but it is delivered only
        // when the renderer is not cancelled and has a session.
        if (!renderer.isNotCancelled()) {
            return;
        }
        final PlaybackSession session = renderer.session;
        if (session == null) {
            return;
        }
        final long loadId = renderer.requestId;
        VideoFormat format;
        ManifestIndex event;
        // Checks and updates happen under the session lock, and the notifications run after it is
        // released, using the format and event captured inside.
        synchronized (session) {
            // Ignore errors from a stale load or a session that is no longer showing an image.
            if (!session.playbackMode.isReady() || loadId > 0L && loadId != session.mediaGeneration) {
                return;
            }
            if (session.stopGracePending) {
                return;
            }
            if (!PlaybackSession.isImageMedia(session.currentMedia)) {
                return;
            }
            // Resets the video size to the default, drops the pending image, counts the error and
            // moves to stage 10, building the state event for that stage.
            format = session.videoSize = VideoFormat.DEFAULT;
            session.clearPendingImage();
            session.errorCount += 1L;
            session.playbackStage = 10;
            event = session.createStateEvent(10);
            session.logStatus("image error " + runtime.code);
        }
        // Listeners see the size first, then the error, then the state change, and finally a full
        // state publish.
        session.notifyVideoSize(format);
        session.notifyError(event, runtime);
        session.notifyStateChanged(event);
        session.publishState();
    }
}
