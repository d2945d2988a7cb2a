/*
 * Prepares the legacy ExoPlayer for one load slot as a Runnable. It proceeds only if the ready
 * gate is available and the slot is still current and in state 0. It then copies the request's
 * position and options onto the player, clears recovery, first-frame and reporting flags, and
 * decides whether the existing ExoPlayer must be released before ensurePlayer. Next it sets up
 * load tracking and the transport monitor, applies the volume and configures the media source.
 * Only if the slot is still current afterwards does it attach the surface, invoke prepare,
 * optionally dispatch play and schedule periodic checks. Any throwable is logged and passed to
 * failPrepare.
 */
package com.pelvilia.receiver.player.exolegacy;

import app.cache.media.CodecFactory;
import app.capability.BufferPolicy;
import app.capability.ErrorCategory;
import capability.LoadProgress;
import app.capability.MediaSource2;
import app.capability.MediaSourceUtils;
import app.capability.MediaType;
import app.capability.PlaybackOptions;
import app.capability.PlaybackPosition;
import app.capability.PlaybackRequest;
import app.capability.VideoFormat;
import cast.extension.CastHelpers;
import errors.PlaybackError;
import player.legacy.LegacyPlayerUtils;
import receiver.support.ReceiverSupport;
import app.failure.PlaybackFailure;

import android.os.Build;
import android.os.SystemClock;
import android.view.Surface;

import java.util.Locale;

public final class PrepareTask implements Runnable {
    public final LegacyExoPlayer player;
    public final CodecFactory readyGate;
    /**
     * Start position handed to configureMediaSource, clamped at zero.
     */
    public final long positionMs;
    /**
     * Request whose source URI is configured. Once prepare returns, it becomes the player's
     * preparedRequest and is compared with the next request for continuity reuse.
     */
    public final PlaybackRequest mediaClock;
    public final Surface surface;
    public final long startPositionMs;
    public final LoadSlot request;
    public final PlaybackPosition profile;
    public final PlaybackOptions config;
    public final MediaSource2 mediaInfo;
    public final boolean playWhenReady;

    public PrepareTask(LegacyExoPlayer player, CodecFactory readyGate, LoadSlot request, PlaybackPosition profile, PlaybackOptions config, MediaSource2 mediaInfo, Surface surface, long positionMs, long startPositionMs, PlaybackRequest mediaClock, boolean playWhenReady2) {
        this.player = player;
        this.readyGate = readyGate;
        this.request = request;
        this.profile = profile;
        this.config = config;
        this.mediaInfo = mediaInfo;
        this.surface = surface;
        this.positionMs = positionMs;
        this.startPositionMs = startPositionMs;
        this.mediaClock = mediaClock;
        this.playWhenReady = playWhenReady2;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (!this.readyGate.isAvailable()) {
            return;
        }
        SlotSequencer sequencer = this.player.slotSequencer;
        LoadSlot slot = this.request;

        int gateOpen = 0;
        // Currency and state are read together under the sequencer's lock; a slot that is no
        // longer current or has left state 0 is dropped silently.
        synchronized (sequencer) {
            if (sequencer.isCurrent(slot) && slot.state == 0) {
                gateOpen = 1;
            }
        }
        if (gateOpen == 0) {
            return;
        }

        // Position and options are assigned even when null.
        this.player.playbackPosition = this.profile;
        this.player.playbackOptions = this.config;
        // With no options, the previous buffer policy, latency mode and options surface
        // stay in place.
        if (this.config != null) {
            this.player.bufferPolicy = this.config.bufferPolicy;
            // latencyMode and bufferProfile are both taken from the buffer policy's mode.
            this.player.latencyMode = this.player.bufferPolicy.mode;
            this.player.bufferProfile = this.config.bufferPolicy.mode;
            this.player.optionsSurface = this.surface;
        }
        this.player.prepareCounter.incrementAndGet();
        String str = "";
        if (this.mediaInfo != null) {
            str = this.mediaInfo.uri;
        }
        try {
            boolean isRtsp = str != null && str.toLowerCase(Locale.ROOT).startsWith("rtsp://");
            boolean isHttpMpegTs = LegacyMediaUtils.classifyContentType(this.mediaInfo) == 3;
            int transportMode = LegacyMediaUtils.resolveLiveTransportMode(this.mediaInfo);
            if (isHttpMpegTs) {
                StringBuilder append = new StringBuilder().append("http-mpeg-ts buffer-profile=").append(ReceiverConstants.profileName(transportMode)).append(" durationMs=");
                long j = (this.mediaInfo == null ? 0L : this.mediaInfo.endMs);
                this.player.log(append.append(j).toString());
            }
            this.player.bufferingDurationMs = 0L;
            boolean isHttps = str != null && str.regionMatches(true, 0, "https://", 0, 8);
            if (isHttps) {
                // On API level 20 and below, a TLS socket factory is installed before any HTTPS
                // load.
                if (Build.VERSION.SDK_INT <= 20) {
                    LegacyMediaUtils.installLegacyTlsSocketFactory(Build.VERSION.SDK_INT);
                    this.player.log("exo legacy TLS 1.2 compat sdk=" + Build.VERSION.SDK_INT + " installed=" + LegacyMediaUtils.isTlsPatchInstalled() + " failure=" + LegacyMediaUtils.getTlsPatchError());
                }
            }
            this.player.log("exo prepare begin uri=" + str + " rtsp=" + isRtsp + " surfaceValid=" + LegacyPlayerUtils.isSurfaceValid(this.surface) + " positionMs=" + Math.max(0, this.positionMs) + " mode=" + CastHelpers.latencyModeName(this.player.latencyMode));
            // forceRebuild is read and cleared at once, so this prepare consumes it even if the
            // prepare later fails.
            boolean forceRebuild = this.player.forceRebuild;
            this.player.forceRebuild = false;
            this.player.decoderFallbackAttempts = 0;
            this.player.decoderFallbackReason = "";
            // lastUriRetried is reset only when the URI changes, so preparing the same URI again
            // keeps its retry flag.
            if (!str.equals(this.player.lastUri)) {
                this.player.lastUri = str;
                this.player.lastUriRetried = false;
            }
            this.player.recoveryAttempted = false;
            this.player.recoveryPending = false;
            this.player.recoveryReason = "";
            this.player.handler.removeCallbacks(this.player.recoveryRunnable);
            this.player.renderedFirstFrame = false;
            this.player.firstFrameRealtimeMs = 0L;
            this.player.videoSizeReported = false;
            this.player.firstFrameReported = false;
            this.player.readyReported = false;
            this.player.endedReported = false;
            // expectsVideo stays true for VIDEO, HLS, RTSP, UNKNOWN or missing media info; for
            // example, AUDIO makes it false.
            boolean expectsVideo = true;
            if (this.mediaInfo != null) {
                MediaType sourceType = this.mediaInfo.type;
                if (sourceType != MediaType.VIDEO && sourceType != MediaType.HLS && sourceType != MediaType.RTSP && sourceType != MediaType.UNKNOWN) {
                    expectsVideo = false;
                }
            }
            this.player.expectsVideo = expectsVideo;
            LegacyExoPlayer.resetOutputState(this.player);
            this.player.playbackState = 1;
            this.player.playing = false;
            this.player.loading = false;
            this.player.resetPlaybackStats();
            this.player.videoFormat = VideoFormat.DEFAULT;
            this.player.handler.removeCallbacks(this.player.progressRunnable);
            this.player.liveCatchup.cancelScheduledChecks();
            this.player.liveCatchup.cancelPendingCatchupTask();
            this.player.mediaClockSync.scheduleMediaPeriodRecovery(this.player.recoveryGeneration, "prepare", true);
            // A different surface object bumps outputGeneration. For example, configured 3 and
            // output 3 become output 4, which makes outputConfigured false and triggers the
            // output-generation rebuild below.
            if (this.player.surface != this.surface) {
                this.player.outputGeneration = 1L + this.player.outputGeneration;
            }
            this.player.surface = this.surface;
            this.player.startPositionMs = Math.max(0L, this.startPositionMs);
            this.player.lastPositionMs = 0L;
            this.player.pendingSeekMs = -1L;
            this.mediaClock.validate();
            this.player.clearPendingErrors();
            MediaType mediaType = this.mediaInfo == null ? MediaType.UNKNOWN : this.mediaInfo.type;
            boolean legacyMp4Workaround = LegacyMediaUtils.isLegacyMp4Workaround(this.mediaClock, Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.DEVICE);
            // Preparation continues for audio, for no surface, or for a valid surface; a released
            // surface falls through to the throw at the end and into the failure path.
            if (MediaType.AUDIO == mediaType || this.surface == null || this.surface.isValid()) {
                if (isRtsp) {
                    this.player.liveCatchup.resetTransportState();
                }
                MediaType previousType = this.player.currentMediaType;
                boolean domainChange = false;
                // A domain change means only a move from non-audio to audio; a first prepare, with
                // no previous type, never counts as one.
                if (previousType != null) {
                    MediaType nextType = mediaType != null ? mediaType : MediaType.UNKNOWN;
                    domainChange = previousType != MediaType.AUDIO && nextType == MediaType.AUDIO;
                }
                boolean hasPlayer = this.player.exoPlayer != null;
                boolean reuseAllowed = this.player.continuityReuseAllowed;
                PlaybackRequest previousRequest = this.player.preparedRequest;
                boolean surfaceUnchanged = this.player.surface == this.surface && LegacyPlayerUtils.isSurfaceValid(this.surface);
                boolean outputConfigured = this.player.configuredOutputGeneration == this.player.outputGeneration;
                BufferPolicy preparedPolicy = this.player.preparedBufferPolicy;
                BufferPolicy currentPolicy = this.player.bufferPolicy;
                boolean compatible = LegacyExoPlayer.isCompatibleConfig(this.player, mediaType, transportMode, legacyMp4Workaround);
                boolean continuityReuse = false;
                // Continuity reuse needs an existing player, reuse permission, no forced rebuild
                // and a previous request. It also needs video to video on the same valid surface
                // with its output configured, RELAXED policies on both sides, a compatible config,
                // and quality-enhancement eligibility between the two sources.
                if (hasPlayer && reuseAllowed && !forceRebuild && previousRequest != null) {
                    previousRequest.validate();
                    this.mediaClock.validate();
                    if (previousType == MediaType.VIDEO && mediaType == MediaType.VIDEO && surfaceUnchanged && outputConfigured && preparedPolicy == BufferPolicy.RELAXED && currentPolicy == BufferPolicy.RELAXED && compatible) {
                        continuityReuse = MediaSourceUtils.isQualityEnhancementEligible(previousRequest.source.source, 9, true, this.mediaClock.source.source);
                    }
                }
                boolean hasPlayerNow = this.player.exoPlayer != null;
                // Continuity reuse suppresses a rebuild for the terminal state.
                boolean terminal = this.player.inTerminalState && !continuityReuse;
                String reasonText = "none";

                // 1 means no rebuild. Otherwise, with an existing player, a domain change (2)
                // takes priority over the terminal state (3), which takes priority over a stale
                // output generation (4).
                int reason = 1;

                if (hasPlayerNow) {
                    if (domainChange) {
                        reasonText = "media-domain-change";
                        reason = 2;
                    } else if (terminal) {
                        reasonText = "terminal-state";
                        reason = 3;
                    } else if (this.player.configuredOutputGeneration != this.player.outputGeneration) {
                        reasonText = "output-generation";
                        reason = 4;
                    }
                }
                String rebuildReason;
                if (reason != 1) {
                    StringBuilder append2 = new StringBuilder().append("exo rebuild reason=").append(reasonText).append(" from=");

                    Object from = this.player.currentMediaType;
                    // The message is built before releasePlayer, so it logs the generations as
                    // they were before the release.
                    rebuildReason = append2.append(from == null ? "none" : from).append(" to=").append(mediaType).append(" playerGeneration=").append(this.player.playerGeneration).append(" configuredOutputGeneration=").append(this.player.configuredOutputGeneration).append(" outputGeneration=").append(this.player.outputGeneration).toString();
                    this.player.releasePlayer();
                } else {
                    rebuildReason = "";
                }
                LegacyExoPlayer legacyExoPlayer2 = this.player;
                StringBuilder append3 = new StringBuilder().append("exo.ensure_player.begin reused=");
                // reused reflects whether a player still exists after any release above.
                boolean reused = this.player.exoPlayer != null;
                legacyExoPlayer2.log(append3.append(reused).append(" mode=").append(CastHelpers.latencyModeName(this.player.latencyMode)).append(" codecProfileFeature=false").toString());
                this.player.ensurePlayer(transportMode, mediaType, legacyMp4Workaround);
                // These prefix checks are case-sensitive. A non-HTTP URI clears the load tracker,
                // while an HTTP one records this slot's id and a LoadProgress that starts at
                // startPositionMs, with the current realtime used for both time fields.
                if (!str.startsWith("http://") && !str.startsWith("https://")) {
                    LoadTracker tracker = this.player.loadTracker;
                    tracker.progress = LoadProgress.EMPTY;
                    tracker.slotId = 0L;
                } else {
                    LoadTracker tracker = this.player.loadTracker;
                    long slotId = this.request.id;
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    tracker.slotId = slotId;
                    tracker.progress = new LoadProgress(2, this.startPositionMs, elapsedRealtime, elapsedRealtime);
                }
                // Content types 3 and 2 start the transport monitor for this slot id; any other
                // type stops it.
                if (isHttpMpegTs || LegacyMediaUtils.classifyContentType(this.mediaInfo) == 2) {
                    this.player.transportMonitor.start(this.request.id, SystemClock.elapsedRealtime());
                } else {
                    this.player.transportMonitor.stop();
                }
                this.player.currentMediaType = mediaType;
                // Throwing here sends a volume failure through the prepare-failure path.
                if (!this.player.applyVolume()) {
                    throw new IllegalStateException("ExoPlayer could not apply the requested volume.");
                }

                this.player.log(new StringBuilder("exo.ensure_player.end active=").append(this.player.exoPlayer != null).append(" mode=").append(CastHelpers.latencyModeName(this.player.latencyMode)).append(" decoderFallbackConfigured=").append(this.player.decoderFallbackConfigured).append(" codecProfileConfigured=").append(this.player.codecProfileConfigured).toString());
                this.player.sessionReporter.flush();
                this.player.log("exo.configure_media.begin uri=" + str + " rtsp=" + isRtsp + " hls=" + str.toLowerCase(Locale.ROOT).contains(".m3u8"));
                long max = Math.max(0L, this.positionMs);

                this.mediaClock.validate();

                // The URI comes from the request's source, not from mediaInfo.
                this.player.configureMediaSource(this.mediaClock.source.source.uri, max, this.request);
                this.player.sessionReporter.reportMediaConfigured(this.request, mediaType);
                // The slot is checked again after configuration. If another slot became current
                // meanwhile, the surface is not attached, prepare is not invoked, and only the
                // session reporter is flushed.
                if (this.player.slotSequencer.isCurrent(this.request)) {
                    if (continuityReuse) {
                        this.player.logForSlot(this.request, "exo.terminal-continuity-reuse playerGeneration=" + this.player.playerGeneration + " outputGeneration=" + this.player.outputGeneration);
                    }
                    if (rebuildReason.length() > 0) {
                        this.player.logForSlot(this.request, rebuildReason);
                    }
                    this.player.log("exo.configure_media.end rtsp=" + this.player.rtsp + " hls=" + this.player.hls + " httpMpegTs=" + this.player.httpMpegTs + (this.player.httpMpegTs ? " tsExtractorMode=multi-pmt tsExtractorFlags=detect-access-units,allow-non-idr-keyframes" : ""));
                    this.player.attachSurface(this.surface, "prepare");
                    // Recording the generation now means the next prepare on the same surface does
                    // not rebuild for output-generation.
                    this.player.configuredOutputGeneration = this.player.outputGeneration;
                    this.player.inTerminalState = false;
                    // Continuity reuse permission is one-shot; it is cleared here before prepare.
                    this.player.continuityReuseAllowed = false;
                    this.player.log("exo.prepare.invoke rtsp=" + this.player.rtsp + " surfaceValid=" + LegacyPlayerUtils.isSurfaceValid(this.surface));
                    LegacyPlayerUtils.invokeNoArgMethod(this.player.exoPlayer, "prepare");
                    this.player.preparedRequest = this.mediaClock;
                    this.player.log("exo.prepare.returned rtsp=" + this.player.rtsp);
                    if (this.playWhenReady) {
                        // Play is dispatched only after prepare has returned.
                        this.player.dispatchCommand("play", 5, null);
                    }
                    this.player.publishState();
                    this.player.scheduleProgressUpdates();
                    this.player.scheduleStallWatchdog();
                    return;
                }
                this.player.sessionReporter.flush();
                return;
            }
            throw new IllegalStateException("Video surface has been released before ExoPlayer prepare.");
        } catch (Throwable prepareFailure) {
            this.player.logForSlot(this.request, "exo prepare failed message=" + LegacyPlayerUtils.describeError(prepareFailure));
            this.mediaClock.validate();
            PlaybackFailure mappedError = LegacyPlayerUtils.mapPlaybackError(prepareFailure);
            // The mapped error is used unless it is the generic LEGACY_EXO_PLAYBACK_FAILED; in
            // that case, a prepare-specific PLAYER_INTERNAL error is reported instead.
            LegacyExoPlayer.failPrepare(this.player, this.request, !"LEGACY_EXO_PLAYBACK_FAILED".equals(mappedError.code) ? LegacyMediaUtils.buildExoPlaybackError(mappedError, prepareFailure) : new PlaybackError(ErrorCategory.PLAYER_INTERNAL, "LEGACY_EXO_PREPARE_FAILED", "ExoPlayer 2.19.1 prepare failed.", prepareFailure, 1));

        }
    }
}
