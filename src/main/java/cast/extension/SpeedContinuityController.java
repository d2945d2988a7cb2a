/*
 * Carries a playback speed over from one DLNA media item to the next adjacent replacement, limited
 * by a time window. onPrepareNext and onSourceChanged track the pending and current media and
 * their generation. The resolve methods pick the speed for new media from the explicit request and
 * any active preference, and onManifest reacts to player events to confirm, reopen or drop the
 * inherited speed. Player errors, exits and unexpected sources reset all of it. The shared fields
 * are guarded by this object's monitor, and times are monotonic milliseconds taken from
 * System.nanoTime.
 */
package cast.extension;

import app.cache.net.MediaSpan;
import app.capability.CanvasState;
import app.capability.MediaSource2;
import app.capability.MediaType;
import app.capability.PlaybackDecision;
import app.capability.PlaybackSession;
import app.capability.PlayerListener;
import app.capability.MediaStats;
import app.capability.SeekResult;
import app.capability.SessionConfig2;
import app.capability.VideoFormat;
import app.capability.ViewportConfig;
import app.cast.CastLog;
import app.legal.ManifestIndex;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import snapshot.InfoSnapshot;
import errors.PlaybackError;
import receiver.support.ReceiverSupport;

public final class SpeedContinuityController implements PlayerListener {
    public final ControlService clock;
    public final PlaybackSession player;
    public final CastLog logger;
    private static final float DEFAULT_SPEED = 1.0f;
    public long windowMs;
    public MediaSource2 pendingMedia;
    public MediaSource2 currentMedia;
    public long currentGeneration;
    /**
     * Speed to inherit while the preference is active; clearing the preference resets it to 1.0.
     */
    public float preferredSpeed = DEFAULT_SPEED;
    public boolean windowActive;
    /**
     * inheritedGeneration and inheritedPlaying record the generation whose playback confirmed the
     * inherited speed; while inheritedPlaying is true the window has no deadline.
     */
    public long inheritedGeneration;
    public boolean inheritedPlaying;
    public boolean awaitingLiveConfirm;
    /**
     * A value of -1 in windowOpenedMs and windowDeadlineMs means no timer is running.
     */
    public long windowOpenedMs = -1L;
    public long windowDeadlineMs = -1L;
    /**
     * Generation whose resolved speed was inherited and still waits for a playing event (mode 5)
     * to confirm it; 0 means none.
     */
    public long pendingSpeedGeneration;
    public SpeedContinuityController(PlaybackSession player, CastLog logger, long windowMs) {
        this.player = player;
        this.logger = logger;
        this.clock = new ControlService(7);
        // The allowed range is 0 to 300000 ms. A value of 0 disables inheritance, because
        // openWindow then clears the preference and windowUsable stays false.
        if (windowMs < 0 || windowMs > 300000L) {
            throw new IllegalArgumentException("DLNA speed continuity window is out of range.");
        }
        this.windowMs = windowMs;
    }

    public synchronized void onPrepareNext(MediaSource2 nextMedia) {
        expireWindowIfNeeded();
        // The window reopens only when the carrier of the inherited speed is the current
        // generation, so the next item can inherit the speed within windowMs.
        if (inheritedPlaying && inheritedGeneration == currentGeneration) {
            openWindow("adjacent-dlna-replacement");
        }
        pendingMedia = nextMedia;
    }

    public synchronized void onSourceChanged(long generation, MediaSource2 media) {
        pendingMedia = null;
        currentMedia = media;
        // Negative generations are stored as 0. Any speed still awaiting confirmation belonged to
        // the old source, so pendingSpeedGeneration is dropped.
        currentGeneration = Math.max(0L, generation);
        pendingSpeedGeneration = 0L;
        // Null media fails isVideoOrHls first, so media.uri is read only for video or HLS; host
        // scope 3 also ends the preference.
        if (!isVideoOrHls(media)
                || ReceiverSupport.classifyUrlHost(media.uri) == 3) {
            clearPreference("non-eligible-dlna-media");
        }
    }

    public synchronized float resolveSpeedFor(MediaSource2 media) {
        // Resolves with no request generation, so the media always counts as current and no
        // carrier generation is marked.
        return resolveSpeed(media, 0L, PlaybackSpeed.parse(null), false);
    }

    public synchronized float resolveSpeedForGeneration(MediaSource2 media, long requestGeneration,
                                                        PlaybackSpeed explicitSpeed) {
        // When the speed is inherited, requestGeneration is marked as the carrier so that a later
        // mode 5 event for it can confirm the inheritance.
        return resolveSpeed(media, requestGeneration, explicitSpeed, true);
    }

    /**
     * Not synchronized itself; the two resolve wrappers call it while holding the monitor.
     */
    public float resolveSpeed(MediaSource2 media, long requestGeneration,
                               PlaybackSpeed explicitSpeed, boolean assignCarrierGeneration) {
        expireWindowIfNeeded();
        if (explicitSpeed == null) {
            explicitSpeed = PlaybackSpeed.parse(null);
        }
        float requested = explicitSpeed.speed;
        boolean specified = explicitSpeed.specified;
        // A non-positive request generation always counts as matching; a positive one must equal
        // the current generation and refer to the same URI.
        boolean requestMatchesCurrent = requestGeneration <= 0L
                || (requestGeneration == currentGeneration && isSameMedia(media, currentMedia));
        // A matching positive generation uses the player's live snapshot; otherwise the decision
        // comes from the media's declared duration.
        PlaybackDecision decision = requestGeneration > 0L && requestMatchesCurrent
                ? player.getPlaybackDecision()
                : PlaybackDecision.decide(media == null ? 0L : media.durationMs, media);
        float requestedSpeed = requested;
        boolean requestSpecified = specified;
        // Requests for stale generations, non-video media, or HLS that the decision routes to a
        // remote source keep the explicit speed or 1.0 and leave the preference untouched.
        if (!requestMatchesCurrent || !isVideoOrHls(media)
                || (media.type != MediaType.VIDEO && decision != null && decision.useRemoteSource)) {
            return requestSpecified ? requestedSpeed : DEFAULT_SPEED;
        }
        String uri = media.uri;
        int scope = ReceiverSupport.classifyUrlHost(uri);
        if (scope == 3) {
            clearPreference("unsupported-uri");
            return requestSpecified ? requestedSpeed : DEFAULT_SPEED;
        }
        // The window is usable while the carrier is still playing, which has no deadline, or
        // otherwise until the deadline passes.
        boolean windowUsable = windowActive && windowMs != 0L && (inheritedPlaying
                || (windowDeadlineMs >= 0L && System.nanoTime() / 1000000L <= windowDeadlineMs));
        float effectiveSpeed;
        boolean inherited;
        String reason;
        // Scope 2, logged as LOCAL_NETWORK, inherits only when no speed was given; any explicit
        // speed wins and ends the preference.
        if (scope == 2) {
            if (!requestSpecified) {
                effectiveSpeed = windowUsable ? preferredSpeed : DEFAULT_SPEED;
                inherited = windowUsable;
                reason = windowUsable ? "local-missing-inherited" : "local-missing-default";
            } else {
                effectiveSpeed = requestedSpeed;
                inherited = false;
                reason = "local-explicit-speed";
                clearPreference("local-explicit-speed");
            }
        } else if (!requestSpecified || Math.abs(requestedSpeed - DEFAULT_SPEED) <= 0.001f) {
            effectiveSpeed = windowUsable ? preferredSpeed : (requestSpecified ? requestedSpeed : DEFAULT_SPEED);
            inherited = windowUsable;
            reason = windowUsable
                    ? (requestSpecified ? "online-explicit-normal-ignored" : "online-missing-inherited")
                    : (requestSpecified ? "online-explicit-no-preference" : "online-missing-default");
        } else {
            effectiveSpeed = requestedSpeed;
            inherited = false;
            reason = "online-explicit-non-normal-speed";
            clearPreference("online-explicit-non-normal-speed");
        }
        // Only inherited speeds from resolveSpeedForGeneration with a positive generation are left
        // awaiting confirmation.
        if (assignCarrierGeneration && inherited && requestGeneration > 0L) {
            pendingSpeedGeneration = requestGeneration;
        }
        CastLog speedLogger = logger;
        String speedLogReason;
        if (scope == 1) {
            speedLogReason = "ONLINE";
        } else if (scope == 2) {
            speedLogReason = "LOCAL_NETWORK";
        } else if (scope == 3) {
            speedLogReason = "OTHER";
        } else {
            speedLogReason = "null";
        }
        long remainingWindowMs;
        if (!windowActive) {
            remainingWindowMs = 0L;
        } else if (inheritedPlaying) {
            remainingWindowMs = windowMs;
        } else if (windowDeadlineMs < 0L) {
            remainingWindowMs = 0L;
        } else {
            remainingWindowMs = Math.max(0L, windowDeadlineMs - System.nanoTime() / 1000000L);
        }
        // The URI is logged only as a hex hash of its text.
        speedLogger.debug("dlna-speed-continuity", "speed-resolved",
                new StringBuilder()
                        .append("scope=").append(speedLogReason)
                        .append(" specified=").append(specified)
                        .append(" requested=").append(DlnaUtils.formatFloat(requested))
                        .append(" effective=").append(DlnaUtils.formatFloat(effectiveSpeed))
                        .append(" inherited=").append(inherited)
                        .append(" generation=").append(requestGeneration)
                        .append(" remainingWindowMs=")
                        .append(remainingWindowMs)
                        .append(" uriHash=")
                        .append(Integer.toHexString((uri == null ? "" : uri).hashCode()))
                        .append(" reason=")
                        .append(reason)
                        .toString());
        return effectiveSpeed;
    }

    public synchronized void onReceiverExit() {
        resetWithReason("receiver-exit");
    }

    /**
     * Unlike resetWithReason, this keeps the current media and generation.
     */
    public synchronized void clearForExit(String reason) {
        pendingMedia = null;
        clearPreference(reason);
    }

    public void expireWindowIfNeeded() {
        // Only a timed window that a playing carrier is not holding open can expire.
        if (!windowActive || inheritedPlaying || windowDeadlineMs < 0L) {
            return;
        }
        if (System.nanoTime() / 1000000L > windowDeadlineMs) {
            clearPreference("window-expired");
        }
    }

    /**
     * Restarts the timer only for a preference that is already active and a nonzero window;
     * otherwise the preference is cleared with the reason suffixed by -disabled.
     */
    public void openWindow(String reason) {
        inheritedPlaying = false;
        awaitingLiveConfirm = false;
        pendingSpeedGeneration = 0L;
        if (!windowActive || windowMs == 0L) {
            clearPreference(reason + "-disabled");
            return;
        }
        windowOpenedMs = System.nanoTime() / 1000000L;
        // For example, a window opened at 10000 ms with windowMs 5000 stays usable through 15000
        // ms.
        windowDeadlineMs = windowOpenedMs + windowMs;
        logger.debug("dlna-speed-continuity", "window-opened",
                new StringBuilder()
                        .append("reason=").append(reason)
                        .append(" speed=").append(DlnaUtils.formatFloat(preferredSpeed))
                        .append(" deadlineMs=").append(windowDeadlineMs)
                        .append(" windowMs=").append(windowMs)
                        .toString());
    }

    /**
     * Returns every preference field to its idle value. The log line appears only when a
     * preference was active, so repeated clears produce no log output.
     */
    public void clearPreference(String reason) {
        boolean wasActive = windowActive;
        preferredSpeed = DEFAULT_SPEED;
        windowActive = false;
        inheritedGeneration = 0L;
        inheritedPlaying = false;
        awaitingLiveConfirm = false;
        windowOpenedMs = -1L;
        windowDeadlineMs = -1L;
        pendingSpeedGeneration = 0L;
        if (wasActive) {
            logger.debug("dlna-speed-continuity", "preference-cleared",
                    ReceiverConstants.concatTwo("reason=", reason));
        }
    }

    /**
     * Besides the preference, this forgets the pending and current media and the generation, so
     * later events for the old source are ignored.
     */
    public void resetWithReason(String reason) {
        clearPreference(reason);
        pendingMedia = null;
        currentMedia = null;
        currentGeneration = 0L;
    }

    public static boolean isVideoOrHls(MediaSource2 media) {
        return media != null && (media.type == MediaType.VIDEO || media.type == MediaType.HLS);
    }

    /**
     * The same instance or equal URIs count as the same media, with a null URI compared as empty;
     * null against non-null counts as different.
     */
    public static boolean isSameMedia(MediaSource2 first, MediaSource2 second) {
        if (first == second) return true;
        if (first == null || second == null) return false;
        return firstNonEmpty(first.uri).equals(firstNonEmpty(second.uri));
    }


    @Override public boolean acceptManifest(ManifestIndex event, PlaybackError context) { return CastHelpers.canHandleEvent(this, event, context); }
    @Override public void onManifestInfo(ManifestIndex event, PlaybackError context) {
        CastHelpers.dispatchIfActive(this, event, context);
    }
    @Override public void onManifestAttempt(ManifestIndex event, ViewportConfig snapshot, CanvasState decision) {
        CastHelpers.dispatchIfEnabled(this, event, snapshot);
    }
    @Override public void onPlaybackStateChanged(int state) {}
    @Override public void onAttempt(ViewportConfig format) {}
    @Override public void onTarget(VideoFormat size) {}
    @Override public void onSeekResult(SeekResult position) {}
    @Override public void onSpan(MediaSpan flags) {}
    @Override public void onChannel(SessionConfig2 params) {}
    @Override public void onSearchMode(MediaStats cause) {}
    @Override public void onMetadata(InfoSnapshot type) {}

    @Override
    public synchronized void onAppInfoChanged(PlaybackError message) {
        resetWithReason("player-error");
    }

    @Override
    public synchronized void onSource(MediaSource2 media) {
        // A source matching the media announced through onPrepareNext is expected; any other
        // source came from another path and resets the state.
        if (isSameMedia(media, pendingMedia)) return;
        resetWithReason("cross-protocol-prepare");
    }

    @Override
    public boolean accept(PlaybackError event) {
        return false;
    }

    // Event type 5 confirms the carrier is playing; 8 and 9 reopen the continuity window.
    @Override
    public void onManifest(ManifestIndex event) {
        if (event == null) return;
        boolean shouldResetSpeed = false;
        synchronized (this) {
            // Modes 10 and 11 reset everything, with the reason built from the lower-cased player
            // state name.
            if (event.mode == 10 || event.mode == 11) {
                resetWithReason("player-" + CastHelpers.playerStateName(
                        event.mode).toLowerCase());
                return;
            }
            // Events from another generation or media are stale and are ignored.
            if (event.timestamp != currentGeneration
                    || !isSameMedia((MediaSource2) event.revision, currentMedia)) {
                return;
            }
            // The player snapshot is fetched only when a live check is pending or a mode 5 event
            // can confirm the inherited speed.
            boolean needsSnapshot = awaitingLiveConfirm || (event.mode == 5
                    && pendingSpeedGeneration == currentGeneration);
            PlaybackDecision snapshot = needsSnapshot ? player.getPlaybackDecision() : null;
            // While live confirmation is pending, a remote source means the HLS stream is live, so
            // the preference is dropped and the speed reset. Decision level 2 ends the wait, and
            // any other level keeps waiting.
            if (awaitingLiveConfirm && snapshot != null) {
                if (snapshot.useRemoteSource) {
                    clearPreference("inherited-hls-confirmed-live");
                    shouldResetSpeed = true;
                } else if (snapshot.decisionLevel == 2) {
                    awaitingLiveConfirm = false;
                }
            }
            if (!shouldResetSpeed && event.mode == 5
                    && pendingSpeedGeneration == currentGeneration && windowActive) {
                if (snapshot.useRemoteSource) {
                    clearPreference("inherited-hls-confirmed-live");
                    shouldResetSpeed = true;
                } else {
                // Confirming the carrier removes the deadline, so the inherited speed lasts for
                // this generation until a mode 8 or 9 event reopens a timed window. HLS at
                // decision level 1 still needs a later live check.
                inheritedGeneration = currentGeneration;
                inheritedPlaying = true;
                windowOpenedMs = -1L;
                windowDeadlineMs = -1L;
                pendingSpeedGeneration = 0L;
                awaitingLiveConfirm = currentMedia != null
                        && currentMedia.type == MediaType.HLS
                        && snapshot.decisionLevel == 1;
                logger.debug("dlna-speed-continuity", "inherited-carrier-playing",
                        new StringBuilder()
                                .append("speed=").append(DlnaUtils.formatFloat(preferredSpeed))
                                .append(" generation=").append(inheritedGeneration)
                                .toString());
                }
            } else if (!shouldResetSpeed
                    && (event.mode == 9
                    || event.mode == 8)
                    && inheritedPlaying && inheritedGeneration == currentGeneration) {
                openWindow("carrier-" + CastHelpers.playerStateName(
                        event.mode).toLowerCase());
            }
        }
        // setSpeed runs after the monitor is released, so the player call is not made while
        // holding this object's lock.
        if (shouldResetSpeed) player.setSpeed(DEFAULT_SPEED);
    }

    private static String firstNonEmpty(String value) {
        return value == null ? "" : value;
    }
}
