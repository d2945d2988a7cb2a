/*
 * Tracks one receiver playback session as a numbered phase together with the single operation
 * outcome tied to it, and updates both from player events, presentation and UI diagnostics facts,
 * route switches, stop requests, failures and image viewport reports. Each entry point holds the
 * object lock and first compares the caller's generation with the current state's through
 * guardGeneration. It then builds a new ReceiverState through copyState or buildState and ends
 * with publishSnapshot, which replaces the volatile Snapshot only when a tracked field changed.
 * beginSession, reached directly or through beginOutcome, draws each session's generation from
 * idCounter, so facts carrying an older generation are refused. Outcomes only move up by priority
 * through escalateOutcome, are closed by cancelOutcome or endOutcome, and once finished are kept
 * in a 32-entry history keyed by OperationKey.toKey().
 */
package app.cache.net;

import app.capability.CanvasState;
import app.capability.MediaSource2;
import app.capability.MediaSourceUtils;
import app.capability.MediaType;
import app.capability.PlaybackSnapshot2;
import app.capability.SessionFlags;
import app.capability.ViewportConfig;
import app.capability.WindowState;
import app.cast.FlagState;
import app.cast.OperationKey;
import app.cast.OperationResult;
import app.cast.SenderHandle;
import app.diagnostics.MediaDiagnostics;
import app.playback.RuntimeEnums;
import app.player.ui.PlaybackControlHolder;
import cast.extension.CastHelpers;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import receiver.support.ReceiverSupport;

public final class PlaybackFactTracker {
    /**
     * Shared by session generations and by the ids that recordRejectedOutcome gives rejected
     * outcomes, so consecutive sessions can skip numbers; it only ever grows.
     */
    public long idCounter;
    /**
     * Set by onRouteSwitchStarted and cleared by the switch's completion or failure, a stop, a
     * protocol rejection, a failure, a new session or player events 3, 5 and 6. While it is set,
     * onPlaybackFact drops events 1, 7, 8 and 9 and refuses 10 and 11.
     */
    public boolean routeSwitching;
    public StopDecision stopDecision;
    /**
     * The media generation bound by the first player fact with event 2 or by a failure fact; 0
     * means unbound, and beginSession and onMediaSourceChanged reset it.
     */
    public long mediaGeneration;
    /**
     * Presentation identity counters. Within one media source acceptPresentationIdentity and
     * acceptDiagnosticsIdentity only let them rise, so a fact numbered below them is refused as
     * stale.
     */
    public long adapterGeneration;
    public long renderAttempt;
    public long surfaceId;
    /**
     * The render attempt and surface last seen on screen; acceptUiDiagnostics treats the state as
     * presented only while these equal renderAttempt and surfaceId.
     */
    public long presentedRenderAttempt;
    public long presentedSurfaceId;
    public boolean presentationConfirmed;
    /**
     * Set by onRouteSwitchStarted. The next presentation fact must then carry both an adapter and
     * a render attempt, and diagnostics cannot mark anything presented until such a fact is
     * accepted.
     */
    public boolean awaitingPresentationIdentity;
    /**
     * Set when the completion deadline passes in phase 15; from then on buildState gives phase 15
     * the default overlay.
     */
    public boolean completionExitExpired;
    /**
     * These keep the old video frame or image as the overlay while phases 2 to 7 load. buildState
     * reads them, so they must be set before a state is built.
     */
    public boolean retainVideoFrame;
    public boolean retainImage;
    /**
     * The single outcome of the current session, or null. Its timestamp holds the generation it
     * belongs to.
     */
    public OperationResult currentOutcome;
    /**
     * Incremented by stop requests, session clears, invalidation and the first counted final
     * failure of each outcome.
     */
    public long revision;
    /**
     * Stops publishOutcome from counting one outcome's failure twice; beginOutcome resets it.
     */
    public boolean failureCounted;
    public ReceiverState state = ReceiverState.EMPTY;
    /**
     * Why the last fact was refused. Most refusals write it, and beginSession and
     * onMediaSourceChanged clear it.
     */
    public String rejectReason = "";
    public final TransitionRules transitionRules = new TransitionRules();
    /**
     * Never 0 after applyConfig, which maps 0 to 1.
     */
    public int displayMode = 1;
    public HoldSetting holdSetting = HoldSetting.DEFAULT;
    public SenderHandle senderHandle = SenderHandle.INACTIVE;
    /**
     * Both maps share keys and LinkedHashMap insertion order, and they lose their oldest entries
     * together once past 32. Putting a key that is already present keeps its old position.
     */
    public final LinkedHashMap flagsByKey = new LinkedHashMap<>();
    public final LinkedHashMap outcomesByKey = new LinkedHashMap<>();
    /**
     * Volatile, so readers outside the lock see a whole Snapshot; this class replaces it and never
     * changes it in place.
     */
    public volatile Snapshot snapshot = new Snapshot(state, null, OperationResult.NOT_FOUND, 0L, 0L, 0L, 0L, 0L, false, "");

    /**
     * UNKNOWN counts as video-like, and buildState maps missing media to UNKNOWN, so a state with
     * no media follows the video overlay rules.
     */
    public static boolean isVideoLikeType(MediaType type) {
        if (type == null) {
            return false;
        }
        return type == MediaType.VIDEO || type == MediaType.HLS || type == MediaType.RTSP || type == MediaType.UNKNOWN;
    }

    public static String firstNonEmpty(String value, String fallback) {
        if (value != null && value.length() != 0) {
            return value;
        }
        return fallback;
    }

    /**
     * Statuses 8, 9 and 10 are left alone by cancelOutcome, markEndedNormally and clearSession,
     * and publishOutcome counts them as failures unless the reason is "ended_normally".
     */
    public static boolean isFinalOutcome(int status) {
        return status == 8 || status == 9 || status == 10;
    }

    /**
     * Phases 13, 14, 15 and 17 block diagnostics, route switch events, preparation, and failure
     * and presentation facts; phase 16 does not.
     */
    public static boolean isTerminalState(int phase) {
        return phase == 14 || phase == 15 || phase == 17 || phase == 13;
    }

    /**
     * The rank that keeps an outcome from falling back: 1 ranks 0, 2 ranks 1, 3 ranks 2, 4 and 5
     * share rank 3, and every other status ranks 4. For example, an outcome at 4 may move to 5 (3
     * ≥ 3), but one at 6 may not move to 5 (3 < 4).
     */
    public static int outcomePriority(int status) {
        if (status == 1) {
            return 0;
        }
        if (status == 2) {
            return 1;
        }
        if (status == 3) {
            return 2;
        }
        if (status != 4 && status != 5) {
            return 4;
        }
        return 3;
    }

    /** The receiver state as the last fact or diagnostic left it. */
    public final synchronized ReceiverState currentState() {
        return state;
    }

    /**
     * Applies a UI diagnostics report to the current generation and media. It passes the report
     * through the generation, terminal-phase, media and identity checks, decides whether the
     * current render attempt and surface count as presented, and rebuilds the state with a phase
     * that reflects this. Each refusal leaves the state as it was and publishes only the reject
     * reason.
     */
    public final synchronized ReceiverState acceptUiDiagnostics(long generation, PlaybackSnapshot2 diagnostics) {
        if (!guardGeneration(generation, "playback-ui-diagnostics")) {
            publishSnapshot();
            return this.state;
        }
        if (isTerminalState(this.state.phase)) {
            rejectReason = "playback-ui-diagnostics-terminal";
            publishSnapshot();
            return this.state;
        }
        if (!MediaDiagnostics.matchesMedia(this.state, diagnostics)) {
            rejectReason = "playback-ui-diagnostics-media";
            publishSnapshot();
            return this.state;
        }
        if (!acceptDiagnosticsIdentity(diagnostics)) {
            publishSnapshot();
            return this.state;
        }
        // Only a report whose render attempt or surface id is above 0 carries an identity, and
        // only such a report may replace presentationConfirmed with its frameConfirmed.
        boolean hasIdentity = diagnostics.renderAttempt > 0L || diagnostics.surfaceId > 0L;
        if (hasIdentity) {
            presentationConfirmed = diagnostics.frameConfirmed;
        }
        MediaSource2 media = this.state.media;
        boolean videoLike = media != null && media.type != null && isVideoLikeType(media.type);
        MediaSource2 currentMedia = this.state.media;
        boolean image = currentMedia != null && currentMedia.type == MediaType.IMAGE;
        long presentedAttempt = this.presentedRenderAttempt;
        boolean presented;
        // With no known attempt, the recorded presented attempt is compared with 1, which is how a
        // presentation with a missing attempt gets recorded. For example, renderAttempt 0 with
        // presentedRenderAttempt 1 and equal surfaces counts as presented.
        if (presentedAttempt > 0L) {
            long attempt = this.renderAttempt;
            presented = presentedAttempt == (attempt <= 0L ? Math.max(1L, attempt) : attempt)
                    && this.presentedSurfaceId == this.surfaceId;
        } else {
            presented = false;
        }
        if (videoLike && hasIdentity && !presentationConfirmed) {
            // A video frame is only trusted once the player confirmed it.
            retainVideoFrame = false;
            this.presentedRenderAttempt = 0L;
            this.presentedSurfaceId = 0L;
            presented = false;
        } else if (!image && diagnostics.presented && !awaitingPresentationIdentity) {
            long attempt = diagnostics.renderAttempt;
            this.presentedRenderAttempt = attempt <= 0L ? Math.max(1L, this.renderAttempt) : attempt;
            long surface = diagnostics.surfaceId;
            this.presentedSurfaceId = surface <= 0L ? this.surfaceId : surface;
            presented = true;
        }
        if (presented) {
            retainVideoFrame = false;
        }
        ReceiverState current = this.state;
        int phase = current.phase;
        // Phases 4 to 7 advance to 8 once presented; every other phase keeps its value.
        if (presented && (phase == 5 || phase == 7 || phase == 4 || phase == 6)) {
            phase = 8;
        }
        // Unpresented video is forced to 7, or to 16 when the player state is 10, even if it had
        // already moved past loading.
        if (videoLike && !presented) {
            if (current.playerState == 10) {
                phase = 16;
            } else {
                phase = 7;
            }
        }
        // Presented comes from the evaluation above for video, stays as it was for images, and
        // follows the report for other types.
        this.state = copyState(current.sessionId, current.generation, phase, current.media, current.playerState,
                current.route,
                phase == 2 || phase == 3 || phase == 4 || phase == 5 || phase == 6 || phase == 7 || phase == 16,
                videoLike ? presented : image ? current.presented : diagnostics.presented, diagnostics.tag,
                ReceiverSupport.titleFor(phase), ReceiverSupport.messageFor(phase));
        publishSnapshot();
        return this.state;
    }

    /**
     * Applies a player event to the current session. The event must carry the current generation
     * and the bound media generation, and it must pass the route-switch and transition rules; it
     * then sets the phase, player state and route. The outcome is updated from the event before
     * any of these transition checks.
     */
    public final synchronized ReceiverState onPlaybackFact(long generation, long factGeneration, int event, int route) {
        if (!guardGeneration(generation, "player-fact")) {
            publishSnapshot();
            return this.state;
        }
        // A fact generation of 0 skips this check. A positive one must equal the bound media
        // generation, and when none is bound only event 2 may bind it.
        if (factGeneration > 0L) {
            long boundGeneration = mediaGeneration;
            if (boundGeneration <= 0L) {
                if (event != 2) {
                    rejectReason = "player-fact-before-generation-bind";
                    publishSnapshot();
                    return this.state;
                }
                mediaGeneration = factGeneration;
            } else if (boundGeneration != factGeneration) {
                rejectReason = "player-fact-media-generation";
                publishSnapshot();
                return this.state;
            }
        }
        // A repeated event 10 in phase 17 changes nothing, not even the outcome.
        if (this.state.phase == 17 && event == 10) {
            publishSnapshot();
            return this.state;
        }
        // Runs before the transition checks, so even an event rejected below can escalate or
        // cancel the outcome.
        applyPlayerEvent(event, generation);
        StopDecision stop = this.stopDecision;
        boolean immediateStop;
        if (stop != null) {
            int mode = stop.code;
            immediateStop = mode == 3 || mode == 5;
        } else {
            immediateStop = false;
        }
        // After an immediate stop (stop codes 3 or 5) has reached phase 14, late events 1, 7, 8
        // and 9 are dropped without a reject reason.
        if (immediateStop && this.state.phase == 14 && (event == 8 || event == 1 || event == 9 || event == 7)) {
            publishSnapshot();
            return this.state;
        }
        boolean switching = this.routeSwitching;
        if (switching && (event == 8 || event == 1 || event == 9 || event == 7)) {
            publishSnapshot();
            return this.state;
        }
        // Events 3, 5 and 6 end the switch for later facts, but this fact is still judged by the
        // switching rules through the local copy.
        if (switching && (event == 3 || event == 5 || event == 6)) {
            this.routeSwitching = false;
        }
        // Phase 0 and event 0 are read as 1 only for the rejection rule; the stored player state
        // keeps the raw event.
        int currentPhase = this.state.phase;
        if (currentPhase == 0) {
            currentPhase = 1;
        }
        int normalizedEvent;
        if (event == 0) {
            normalizedEvent = 1;
        } else {
            normalizedEvent = event;
        }
        boolean rejected;
        // While switching, events 8 to 11 are refused. Otherwise phase 13 refuses every event, 14
        // accepts only 8 and 11, 15 only 4 and 9, 17 only 10, and phases 8 to 12 refuse 1, 2 and
        // 3. All other phases accept every event. For example, phase 9 with event 2 is rejected,
        // while phase 9 with event 4 passes.
        if (switching) {
            rejected = normalizedEvent == 8 || normalizedEvent == 9 || normalizedEvent == 10 || normalizedEvent == 11;
        } else {
            rejected = currentPhase == 13 || (currentPhase != 15 || normalizedEvent != 4) && (currentPhase != 14 && currentPhase != 15
                    ? currentPhase == 17 ? normalizedEvent != 10
                    : (currentPhase == 8 || currentPhase == 9 || currentPhase == 10 || currentPhase == 11 || currentPhase == 12)
                            && (normalizedEvent == 1 || normalizedEvent == 2 || normalizedEvent == 3)
                    : (currentPhase != 14 || normalizedEvent != 8 && normalizedEvent != 11)
                            && (currentPhase != 15 || normalizedEvent != 9));
        }
        if (rejected) {
            // Built by concatenation, so each rejection yields a new String object, and
            // publishSnapshot's identity check always counts it as a change.
            rejectReason = "player-fact-transition:" + RuntimeEnums.getPipelineStateName(this.state.phase) + "->"
                    + CastHelpers.playbackStateLabel(event);
            publishSnapshot();
            return this.state;
        }
        // Event 10 always leads to 16. Unpresented video given event 5 or 6 is held at 7, and a
        // presented state never stays at 7 but moves to 11.
        int phase = ReceiverSupport.stateForPlayerEvent(event);
        if (event == 10) {
            phase = 16;
        } else {
            MediaSource2 media = this.state.media;
            boolean videoLike = media != null && media.type != null && isVideoLikeType(media.type);
            if (videoLike && !this.state.presented && (event == 5 || event == 6)) {
                phase = 7;
            }
        }
        ReceiverState current = this.state;
        if (current.presented && phase == 7) {
            phase = 11;
        }
        // Entering 15 picks a hold setting from the display mode and the media, staying in 15
        // keeps it, and any other phase resets it to the default.
        if (phase == 15 && current.phase != 15) {
            holdSetting = ReceiverSupport.holdSettingFor(displayMode, current.media);
            completionExitExpired = false;
        } else if (phase != 15) {
            holdSetting = HoldSetting.DEFAULT;
            completionExitExpired = false;
        }
        // These events end any retained frame or image, so the next overlay built no longer shows
        // the old picture.
        if (event == 10 || event == 8 || event == 11 || event == 1 || event == 9) {
            retainVideoFrame = false;
            retainImage = false;
        }
        ReceiverState latest = this.state;
        this.state = copyState(latest.sessionId, latest.generation, phase, latest.media, event, route, latest.loadingShown,
                latest.presented, latest.statusTag, ReceiverSupport.titleFor(phase), ReceiverSupport.messageFor(phase));
        publishSnapshot();
        return this.state;
    }

    /**
     * Starts a session for this media when none exists yet (generation 0 or below), then passes
     * the fact to onPlaybackFact under that session's generation. Without a session or media, only
     * a snapshot is published.
     */
    public final synchronized ReceiverState onPlaybackFactForSource(int event, int route, long factGeneration,
            MediaSource2 media) {
        if (this.state.generation <= 0L && media != null) {
            beginSession(media);
        }
        long generation = this.state.generation;
        if (generation <= 0L) {
            publishSnapshot();
            return this.state;
        }
        return onPlaybackFact(generation, factGeneration, event, route);
    }

    /**
     * Replaces the session with a new generation in phase 2 for the given media. It first decides
     * from the outgoing state whether its video frame or image may stay on screen, then clears the
     * outgoing outcome and all per-session counters and flags.
     */
    public final synchronized ReceiverState beginSession(MediaSource2 media) {
        ReceiverState current = this.state;
        // Both retention choices read the outgoing state, so they must be made before the state is
        // rebuilt below.
        boolean retainFrame = MediaSourceUtils.isQualityEnhancementEligible(current.media, current.playerState, current.presented,
                media);
        ReceiverState previous = this.state;
        MediaSource2 previousMedia = previous.media;
        int previousPlayerState = previous.playerState;
        boolean keepImage;
        if (previous.presented) {
            keepImage = true;
            boolean previousImage = previousMedia != null && previousMedia.type == MediaType.IMAGE;
            if (previousImage) {
                boolean nextImage = media != null && media.type == MediaType.IMAGE;
                // Only a shown image replaced by another image keeps its picture on screen.
                if (!nextImage || previousPlayerState != 5 && previousPlayerState != 6 && previousPlayerState != 3) {
                    keepImage = false;
                }
            } else {
                keepImage = false;
            }
        } else {
            keepImage = false;
        }
        // Closes and drops the previous outcome and disables its sender handle before the new
        // generation is drawn.
        clearSession();
        // For example, idCounter 4 gives generation 5 and session id "rs-5".
        long generation = idCounter + 1L;
        idCounter = generation;
        String sessionId = "rs-" + generation;
        routeSwitching = false;
        rejectReason = "";
        this.stopDecision = null;
        mediaGeneration = 0L;
        adapterGeneration = 0L;
        renderAttempt = 0L;
        this.surfaceId = 0L;
        presentedRenderAttempt = 0L;
        presentedSurfaceId = 0L;
        presentationConfirmed = false;
        awaitingPresentationIdentity = false;
        holdSetting = HoldSetting.DEFAULT;
        completionExitExpired = false;
        // Set before buildState, which reads them to decide whether the old picture stays as the
        // phase-2 overlay.
        retainVideoFrame = retainFrame;
        retainImage = keepImage;
        // A fresh state in phase 2 with player state 1, route 0 and empty image fields; nothing is
        // copied from the old state.
        this.state = buildState(sessionId, generation, 2, media, 1, 0, false, "", "", "", "", 0, 0, "", false, "", 0, 0,
                0, 0, "", "", "");
        publishSnapshot();
        return this.state;
    }

    /**
     * Moves the session to phase 14 with the reason, or "PROTOCOL_REJECTED", as its title, and
     * raises the outcome to 8 with the reason or "receiverNotReady". The escalation runs before
     * the snapshot, so one snapshot carries both changes.
     */
    public final synchronized ReceiverState onProtocolRejected(long generation, String reason) {
        if (!guardGeneration(generation, "protocol-rejected")) {
            publishSnapshot();
            return this.state;
        }
        retainVideoFrame = false;
        retainImage = false;
        routeSwitching = false;
        ReceiverState current = this.state;
        this.state = copyState(current.sessionId, current.generation, 14, current.media, current.playerState,
                current.route, current.loadingShown, current.presented, current.statusTag,
                reason != null && reason.length() != 0 ? reason : "PROTOCOL_REJECTED", "");
        escalateOutcome(8, generation, firstNonEmpty(reason, "receiverNotReady"));
        publishSnapshot();
        return this.state;
    }

    /**
     * Finishes a route switch on the new route and keeps the phase, presentation and texts; it is
     * refused in terminal phases.
     */
    public final synchronized ReceiverState onRouteSwitchCompleted(int route, long generation) {
        if (!guardGeneration(generation, "route-switch-completed")) {
            publishSnapshot();
            return this.state;
        }
        if (isTerminalState(this.state.phase)) {
            rejectReason = "route-switch-completed-terminal";
            publishSnapshot();
            return this.state;
        }
        routeSwitching = false;
        ReceiverState current = this.state;
        this.state = copyState(current.sessionId, current.generation, current.phase, current.media,
                current.playerState, route, current.loadingShown, current.presented, current.statusTag, current.title,
                current.message);
        publishSnapshot();
        return this.state;
    }

    /**
     * Ends a failed switch in phase 16 on the given route with empty title and message, keeping
     * the presented flag.
     */
    public final synchronized ReceiverState onRouteSwitchFailed(int route, long generation) {
        if (!guardGeneration(generation, "route-switch-failed")) {
            publishSnapshot();
            return this.state;
        }
        if (isTerminalState(this.state.phase)) {
            rejectReason = "route-switch-failed-terminal";
            publishSnapshot();
            return this.state;
        }
        routeSwitching = false;
        ReceiverState current = this.state;
        this.state = copyState(current.sessionId, current.generation, 16, current.media, current.playerState, route,
                current.loadingShown, current.presented, current.statusTag, "", "");
        publishSnapshot();
        return this.state;
    }

    /**
     * Begins a route switch. Any retained picture is dropped, presentation identity is required
     * again, known counters step up, and the state falls back to loading, so only facts from the
     * new route can mark it presented.
     */
    public final synchronized ReceiverState onRouteSwitchStarted(long generation) {
        if (!guardGeneration(generation, "route-switch-started")) {
            publishSnapshot();
            return this.state;
        }
        if (isTerminalState(this.state.phase)) {
            rejectReason = "route-switch-started-terminal";
            publishSnapshot();
            return this.state;
        }
        retainVideoFrame = false;
        retainImage = false;
        routeSwitching = true;
        awaitingPresentationIdentity = true;
        // Only counters already known step up by one, so a late fact from the old route, numbered
        // below them, fails acceptPresentationIdentity. For example, attempt 3 becomes 4 and a
        // fact with attempt 3 is refused; a counter still at 0 stays unknown.
        long adapter = adapterGeneration;
        if (adapter > 0L) {
            adapterGeneration = adapter + 1L;
        }
        long attempt = this.renderAttempt;
        if (attempt > 0L) {
            this.renderAttempt = attempt + 1L;
        }
        presentedRenderAttempt = 0L;
        presentedSurfaceId = 0L;
        ReceiverState current = this.state;
        int playerState = current.playerState;
        // Falls to 5, or 16 when the player state is 10, unpresented. The "route-switch" tag shows
        // only if buildState chooses a loading overlay.
        int phase = playerState == 10 ? 16 : 5;
        this.state = copyState(current.sessionId, current.generation, phase, current.media, playerState, current.route,
                true, false, "route-switch", "", "");
        publishSnapshot();
        return this.state;
    }

    /**
     * Swaps the live session's media. The identity counters and the media-generation binding reset
     * so the new source's facts start fresh, while the phase and texts stay. A retained frame
     * survives only for a local-network source, and a retained image only when the new media is an
     * image. Without a session or media, only a snapshot is published.
     */
    public final synchronized ReceiverState onMediaSourceChanged(MediaSource2 media) {
        if (this.state.generation > 0L && media != null) {
            mediaGeneration = 0L;
            adapterGeneration = 0L;
            renderAttempt = 0L;
            surfaceId = 0L;
            presentedRenderAttempt = 0L;
            presentedSurfaceId = 0L;
            presentationConfirmed = false;
            awaitingPresentationIdentity = false;
            rejectReason = "";
            if (!MediaSourceUtils.isLocalNetworkSource(media)) {
                retainVideoFrame = false;
            }
            if (media.type != MediaType.IMAGE) {
                retainImage = false;
            }
            ReceiverState current = this.state;
            this.state = copyState(current.sessionId, current.generation, current.phase, media, current.playerState,
                    current.route, current.loadingShown, current.presented, current.statusTag, current.title,
                    current.message);
            publishSnapshot();
            return this.state;
        }
        publishSnapshot();
        return this.state;
    }

    /**
     * Ends a graceful stop, acting only in phase 13 of the current generation: it moves to phase
     * 14 with player state 8. The state is built afresh, so the image viewport fields are cleared,
     * and the stop reason, or "STOP_GRACE_EXPIRED", becomes the title.
     */
    public final synchronized void onStopGraceExpired(long generation) {
        if (!guardGeneration(generation, "stop-grace-expired")) {
            publishSnapshot();
            return;
        }
        if (this.state.phase != 13) {
            publishSnapshot();
            return;
        }
        retainVideoFrame = false;
        retainImage = false;
        StopDecision stop = this.stopDecision;
        String reason = stop != null && stop.reason.length() != 0 ? this.stopDecision.reason : "STOP_GRACE_EXPIRED";
        ReceiverState current = this.state;
        this.state = buildState(current.sessionId, current.generation, 14, current.media, 8, current.route, false, "",
                reason, "", "", 0, 0, "", false, "", 0, 0, 0, 0, "", "", "");
        publishSnapshot();
    }

    /**
     * Records the stop decision, which must not be null, and cancels the outcome with its reason
     * (default "userStopped"). Codes 3 and 5 stop at once in phase 14 with player state 8. Any
     * other code enters phase 13, where buildState takes the grace deadline from delayMs and the
     * overlay from keepSender until onStopGraceExpired ends the stop.
     */
    public final synchronized ReceiverState onStopRequested(long generation, StopDecision decision) {
        if (!guardGeneration(generation, "stop-requested")) {
            publishSnapshot();
            return this.state;
        }
        revision += 1L;
        retainVideoFrame = false;
        retainImage = false;
        routeSwitching = false;
        this.stopDecision = decision;
        cancelOutcome(generation, firstNonEmpty(decision.reason, "userStopped"));
        int mode = decision.code;
        if (mode == 3 || mode == 5) {
            ReceiverState current = this.state;
            this.state = copyState(current.sessionId, current.generation, 14, current.media, 8, current.route, false,
                    false, "", decision.reason.length() == 0 ? "STOPPED" : decision.reason, "");
        } else {
            ReceiverState current = this.state;
            String sessionId = current.sessionId;
            String title = ReceiverSupport.titleFor(13);
            String message = ReceiverSupport.messageFor(13);
            this.state = copyState(sessionId, current.generation, 13, current.media, current.playerState,
                    current.route, current.loadingShown, current.presented, current.statusTag, title, message);
        }
        publishSnapshot();
        return this.state;
    }

    /**
     * True only for the handle object held now, when its flags are absent or sendable and the
     * handle is ready or force is given.
     */
    public final synchronized boolean isActiveHandle(SenderHandle handle, boolean force) {
        if (handle != null && handle == senderHandle) {
            FlagState flags = handle.flags;
            if ((flags == null || flags.sendable) && (force || handle.isReady())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for the current positive generation while no outcome claims it.
     */
    public final synchronized boolean isUnclaimedGeneration(long generation) {
        return generation > 0L && generation == state.generation && currentOutcome == null;
    }

    /**
     * Relies on the caller's lock; inside this class it is only reached from synchronized methods.
     */
    public final void publishSnapshot() {
        Snapshot published = this.snapshot;
        OperationResult outcome = this.currentOutcome;
        // A missing outcome is published as NOT_FOUND, so snapshot readers never see null.
        OperationResult visibleOutcome = outcome == null ? OperationResult.NOT_FOUND : outcome;
        ReceiverState publishedState = published.state;
        ReceiverState current = this.state;
        // Identity comparison on purpose: a new snapshot is only made when something was replaced.
        if (publishedState == current && published.stopDecision == stopDecision && published.outcome == visibleOutcome
                && published.adapterGeneration == adapterGeneration && published.renderAttempt == renderAttempt
                && published.surfaceId == surfaceId && published.presentedRenderAttempt == presentedRenderAttempt
                && published.presentedSurfaceId == presentedSurfaceId
                && published.presentationConfirmed == presentationConfirmed
                && published.rejectReason == rejectReason) {
            return;
        }
        this.snapshot = new Snapshot(current, stopDecision, visibleOutcome, adapterGeneration, renderAttempt,
                surfaceId, presentedRenderAttempt, presentedSurfaceId, presentationConfirmed, rejectReason);
    }

    /**
     * Marks completion lazily. In phase 15, an unfinished outcome of the current generation takes
     * the reason "ended_normally" and is published, so lookups that call this first see the
     * completion without a separate event.
     */
    public final void markEndedNormally() {
        ReceiverState current = this.state;
        if (current.phase == 15) {
            OperationResult outcome = this.currentOutcome;
            if (outcome != null && outcome.timestamp == current.generation && !isFinalOutcome(outcome.code)) {
                this.currentOutcome = this.currentOutcome.withReason("ended_normally");
                publishOutcome();
            }
        }
    }

    /**
     * A retryable outcome already held for the key wins, returning 2 for the same requester and 3
     * for another. Otherwise a status-8 outcome under a fresh idCounter value is stored in the
     * history with its flags, bound to no session, and 1 is returned.
     */
    public final synchronized PlaybackControlHolder recordRejectedOutcome(OperationKey key, String requester, String kind,
            String detail, FlagState flags) {
        OperationResult existing = findOutcome(key, 0L);
        if (existing.retryable) {
            return new PlaybackControlHolder(existing.detail.equals(requester) ? 2 : 3, existing);
        }
        OperationResult rejected = new OperationResult(key, idCounter = 1L + idCounter, kind, 8, detail, requester,
                true);
        outcomesByKey.put(key.toKey(), rejected);
        flagsByKey.put(key.toKey(), flags);
        // LinkedHashMap iterates from the oldest insert, so a 33rd key evicts the first key and
        // its flags.
        while (outcomesByKey.size() > 32) {
            String oldest = (String) outcomesByKey.keySet().iterator().next();
            outcomesByKey.remove(oldest);
            flagsByKey.remove(oldest);
        }
        return new PlaybackControlHolder(1, rejected);
    }

    /**
     * Clears the session when the current outcome's bound key has the sender id (null read as ""),
     * a senderGeneration equal to requestId and a ttlMillis equal to sessionId, and reports
     * whether it did.
     */
    public final synchronized boolean matchesCurrentSession(long requestId, long sessionId, String senderId) {
        OperationResult outcome = this.currentOutcome;
        if (outcome != null) {
            OperationKey key = outcome.key;
            if (key != null && key.isBound()
                    && this.currentOutcome.key.sessionId.equals(senderId == null ? "" : senderId)) {
                OperationKey currentKey = this.currentOutcome.key;
                if (currentKey.senderGeneration == requestId && currentKey.ttlMillis == sessionId) {
                    clearSession();
                    publishSnapshot();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Increments the revision and disables the held handle but, unlike clearSession, keeps the
     * outcome and publishes nothing.
     */
    public final synchronized void invalidateSession() {
        revision += 1L;
        SenderHandle handle = this.senderHandle;
        if (handle != SenderHandle.INACTIVE) {
            handle.sendEnabled = false;
            handle.receiveEnabled = false;
        }
    }

    /**
     * A changed display mode takes effect at once only in phase 15, where the hold setting is
     * recomputed and the state rebuilt, so a new state object is published. Passing the current
     * mode returns without publishing.
     */
    public final synchronized void applyConfig(int mode) {
        if (mode == 0) {
            mode = 1;
        }
        if (displayMode == mode) {
            return;
        }
        displayMode = mode;
        ReceiverState current = this.state;
        if (current.phase == 15) {
            holdSetting = ReceiverSupport.holdSettingFor(mode, current.media);
            ReceiverState latest = this.state;
            this.state = copyState(latest.sessionId, latest.generation, latest.phase, latest.media,
                    latest.playerState, latest.route, latest.loadingShown, latest.presented, latest.statusTag,
                    latest.title, latest.message);
        }
        publishSnapshot();
    }

    public final synchronized ReceiverState getState() {
        return state;
    }

    /**
     * Returns the held handle only for the current retryable outcome with this key and generation,
     * and only when the handle matches them and is ready; otherwise INACTIVE.
     */
    public final synchronized SenderHandle matchingHandle(OperationKey key, long generation) {
        markEndedNormally();
        return isCurrentOutcome(key, generation) && senderHandle.matches(key, generation) && senderHandle.isReady()
                ? senderHandle
                : SenderHandle.INACTIVE;
    }

    /**
     * Closes the current outcome for this key and generation and returns it; for any other key or
     * generation it only looks up the history.
     */
    public final synchronized OperationResult endOutcome(long generation, OperationKey key, String reason) {
        if (!isCurrentOutcome(key, generation)) {
            return findOutcome(key, generation);
        }
        ReceiverState current;
        // An outcome already marked "ended_normally" in this generation is replaced by a status-9
        // result with the caller's reason, unless the overlay code is 1. Its kind and requester
        // detail carry over.
        if ("ended_normally".equals(this.currentOutcome.reasonCode) && (current = this.state).generation == generation
                && current.overlay.code != 1) {
            this.currentOutcome = new OperationResult(key, generation, this.currentOutcome.message, 9,
                    firstNonEmpty(reason, "userStopped"), this.currentOutcome.detail, true);
            publishOutcome();
        } else {
            OperationResult outcome = this.currentOutcome;
            int status = outcome.code;
            // Otherwise it is finished with the reason unless already finished; statuses 6 and 7
            // are finished even so.
            if (!ReceiverConstants.isFinished(status) || status == 6 || status == 7) {
                this.currentOutcome = outcome.finish(firstNonEmpty(reason, "userStopped"));
                publishOutcome();
            }
        }
        publishSnapshot();
        return this.currentOutcome;
    }

    /**
     * Raises only the outcome of this generation, under the priority rule of outcomePriority. It
     * does nothing when there is no outcome or it belongs to another generation.
     */
    public final void escalateOutcome(int status, long generation, String detail) {
        OperationResult outcome = this.currentOutcome;
        if (outcome != null && outcome.timestamp == generation) {
            int currentStatus = outcome.code;
            // An unfinished outcome only moves to a final status or one of at least equal priority.
            if (!ReceiverConstants.isFinished(currentStatus)
                    && (currentStatus == status || ReceiverConstants.isFinished(status)
                            || outcomePriority(status) >= outcomePriority(currentStatus))) {
                OperationResult next = this.currentOutcome;
                // A null detail becomes "". The key, generation, kind, retry flag and old detail
                // field carry over, while the new detail goes in the fifth argument.
                String nextDetail = detail == null ? "" : detail;
                if (!ReceiverConstants.isFinished(next.code)) {
                    next = new OperationResult(next.key, next.timestamp, next.message, status, nextDetail,
                            next.detail, next.retryable);
                }
                this.currentOutcome = next;
                publishOutcome();
            }
        }
    }

    /**
     * Judges an image group only while an unfinished "imageGroup" outcome of this generation
     * exists; the window must not be null. The outcome then reflects how many windows failed or
     * are ready.
     */
    public final void onImageGroupState(long generation, CanvasState window) {
        OperationResult outcome = this.currentOutcome;
        if (outcome != null && outcome.timestamp == generation && !ReceiverConstants.isFinished(outcome.code)
                && "imageGroup".equalsIgnoreCase(outcome.message)) {
            List items = window.windows;
            int size = items.size();
            int ready = 0;
            int failed = 0;
            for (WindowState item : (List<WindowState>) items) {
                if (item == null) {
                    continue;
                }
                // A window fails when it has an error code or a readyState of "error". "ready"
                // counts as ready, any other state is still loading, and null entries count only
                // toward the size.
                if (item.errorCode.length() <= 0) {
                    String itemStatus = item.readyState;
                    if (!"error".equals(itemStatus)) {
                        if ("ready".equals(itemStatus)) {
                            ready++;
                        }
                        continue;
                    }
                }
                failed++;
            }
            // Any failure gives 8 with "imageWindowFailed", all windows ready gives 6, and
            // anything else gives 4. For example, 3 windows with 2 ready and none failed give 4,
            // and so does an empty list.
            if (failed > 0) {
                escalateOutcome(8, generation, "imageWindowFailed");
            } else if (size > 0 && ready == size) {
                escalateOutcome(6, generation, "");
            } else {
                escalateOutcome(4, generation, "");
            }
        }
    }

    /**
     * Unlike onPlaybackFact this never binds. The fact generation must be positive and equal to an
     * already bound one; a fact of 0 or an unbound tracker both give the "before-generation-bind"
     * reason.
     */
    public final boolean checkPresentationGeneration(long factGeneration) {
        if (factGeneration > 0L) {
            long boundGeneration = mediaGeneration;
            if (boundGeneration > 0L) {
                if (boundGeneration != factGeneration) {
                    rejectReason = "presentation-fact-media-generation";
                    return false;
                }
                return true;
            }
        }
        rejectReason = "presentation-fact-before-generation-bind";
        return false;
    }

    /**
     * Caller-driven escalation with the same priority rule as escalateOutcome. It additionally
     * refuses status 0, requires the outcome to be current and retryable for the key, stores the
     * detail as given, and publishes a snapshot and returns true when applied.
     */
    public final synchronized boolean increaseOutcomePriority(OperationKey key, long generation, int status,
            String detail) {
        if (isCurrentOutcome(key, generation) && status != 0) {
            int currentStatus = this.currentOutcome.code;
            if (!ReceiverConstants.isFinished(currentStatus)
                    && (currentStatus == status || ReceiverConstants.isFinished(status)
                            || outcomePriority(status) >= outcomePriority(currentStatus))) {
                OperationResult outcome = this.currentOutcome;
                if (!ReceiverConstants.isFinished(outcome.code)) {
                    outcome = new OperationResult(outcome.key, outcome.timestamp, outcome.message, status, detail,
                            outcome.detail, outcome.retryable);
                }
                this.currentOutcome = outcome;
                publishOutcome();
                publishSnapshot();
                return true;
            }
        }
        return false;
    }

    /**
     * Checks a presentation fact's adapter, render attempt and surface against the known counters,
     * where 0 or below means unknown. Once a counter is known, a later fact must carry it and must
     * not be lower, and during a route switch the adapter and attempt are required. On success
     * each counter takes the larger value. For example, a known attempt of 3 refuses attempt 2 and
     * moves to 4 on attempt 4.
     */
    public final boolean acceptPresentationIdentity(long adapter, long attempt, long surface) {
        long knownAttempt = this.renderAttempt;
        if (knownAttempt > 0L && attempt <= 0L) {
            rejectReason = "playback-presentation-fact-render-attempt-missing";
            return false;
        }
        if (awaitingPresentationIdentity && (adapter <= 0L || attempt <= 0L)) {
            rejectReason = "playback-presentation-fact-identity-missing";
            return false;
        }
        long knownSurface = this.surfaceId;
        if (knownSurface > 0L && surface <= 0L) {
            rejectReason = "playback-presentation-fact-surface-missing";
            return false;
        }
        if (adapter > 0L) {
            long knownAdapter = adapterGeneration;
            if (knownAdapter > 0L && adapter < knownAdapter) {
                rejectReason = "playback-presentation-fact-adapter";
                return false;
            }
        }
        if (attempt > 0L && knownAttempt > 0L && attempt < knownAttempt) {
            rejectReason = "playback-presentation-fact-render-attempt";
            return false;
        }
        if (surface > 0L && knownSurface > 0L && surface < knownSurface) {
            rejectReason = "playback-presentation-fact-surface";
            return false;
        }
        adapterGeneration = Math.max(adapterGeneration, adapter);
        this.renderAttempt = Math.max(this.renderAttempt, attempt);
        this.surfaceId = Math.max(this.surfaceId, surface);
        awaitingPresentationIdentity = false;
        return true;
    }

    /**
     * Maps a player event onto the current generation's outcome. Event 9 cancels it as
     * "ended_normally", 8 and 11 cancel it as "stopped", 2 and 4 raise it to 4 for "image" or
     * "imageGroup" kinds and to 5 otherwise, and 5 raises an "audio" outcome to 7. All other
     * events leave it as it is.
     */
    public final void applyPlayerEvent(int event, long generation) {
        OperationResult outcome = this.currentOutcome;
        if (outcome != null && outcome.timestamp == generation) {
            if (event == 9) {
                cancelOutcome(generation, "ended_normally");
            } else if (event != 8 && event != 11) {
                String kind = outcome.message;
                if (event != 2 && event != 4) {
                    if (event == 5 && "audio".equalsIgnoreCase(kind)) {
                        escalateOutcome(7, generation, "");
                    }
                } else {
                    escalateOutcome("image".equalsIgnoreCase(kind) || "imageGroup".equalsIgnoreCase(kind) ? 4 : 5,
                            generation, "");
                }
            } else {
                cancelOutcome(generation, "stopped");
            }
        }
    }

    /**
     * A missing report passes, and so does a report with no attempt and no surface.
     */
    public final boolean acceptDiagnosticsIdentity(PlaybackSnapshot2 diagnostics) {
        if (diagnostics == null) {
            return true;
        }
        long attempt = diagnostics.renderAttempt;
        if (attempt > 0L) {
            long knownAttempt = this.renderAttempt;
            if (knownAttempt > 0L && attempt < knownAttempt) {
                rejectReason = "playback-ui-diagnostics-render-attempt";
                return false;
            }
        }
        long latestAttempt = this.renderAttempt;
        long surface = diagnostics.surfaceId;
        // A newer attempt adopts the report's surface as it is, even 0, and forgets the presented
        // identity. For example, a known attempt 2 with surface 7, given attempt 3 and surface 0,
        // becomes attempt 3 with surface 0.
        if (attempt > latestAttempt) {
            this.renderAttempt = attempt;
            this.surfaceId = surface;
            presentedRenderAttempt = 0L;
            this.presentedSurfaceId = 0L;
        } else {
            long knownSurface = this.surfaceId;
            // With the same or no attempt, a higher surface replaces the known one and resets
            // presentation, a lower positive one is refused, and 0 on either side passes.
            if (surface > knownSurface) {
                this.surfaceId = surface;
                presentedRenderAttempt = 0L;
                this.presentedSurfaceId = 0L;
            } else if (surface > 0L && knownSurface > 0L && surface < knownSurface) {
                rejectReason = "playback-ui-diagnostics-surface";
                return false;
            }
        }
        return true;
    }

    /**
     * Leaves no current outcome: an unfinished one is first finished as "replaced" and recorded,
     * then dropped. The handle is deactivated unless it is SenderHandle.INACTIVE.
     */
    public final void clearSession() {
        revision += 1L;
        SenderHandle handle = this.senderHandle;
        if (handle != SenderHandle.INACTIVE) {
            handle.sendEnabled = false;
            handle.receiveEnabled = false;
        }
        OperationResult outcome = this.currentOutcome;
        if (outcome == null) {
            return;
        }
        if (!isFinalOutcome(outcome.code)) {
            this.currentOutcome = this.currentOutcome.withReason("replaced");
        }
        // Published before being dropped, so it reaches the history if its status counts as
        // finished.
        publishOutcome();
        this.currentOutcome = null;
    }

    /**
     * Records the current outcome once it is finished; an unfinished or missing outcome leaves
     * everything as it is.
     */
    public final void publishOutcome() {
        OperationResult outcome = this.currentOutcome;
        if (outcome != null) {
            int status = outcome.code;
            if (ReceiverConstants.isFinished(status)) {
                // A final status other than a normal end disables sending on the held handle and
                // increments the revision once, as guarded by failureCounted.
                if (isFinalOutcome(status) && !"ended_normally".equals(this.currentOutcome.reasonCode)) {
                    if (!failureCounted) {
                        revision += 1L;
                        failureCounted = true;
                    }
                    SenderHandle failedHandle = this.senderHandle;
                    if (failedHandle != SenderHandle.INACTIVE) {
                        failedHandle.sendEnabled = false;
                    }
                }
                SenderHandle handle = this.senderHandle;
                OperationResult finished = this.currentOutcome;
                // The handle's flags are stored only when the held handle belongs to this
                // outcome's key and generation, so that beginOutcome can compare them later.
                boolean matches = handle.matches(finished.key, finished.timestamp);
                Map flags = this.flagsByKey;
                if (matches) {
                    flags.put(this.currentOutcome.key.toKey(), this.senderHandle.flags);
                }
                LinkedHashMap outcomes = this.outcomesByKey;
                outcomes.put(this.currentOutcome.key.toKey(), this.currentOutcome);
                // Keep only the most recent finished outcomes.
                while (outcomes.size() > 32) {
                    Iterator iterator = outcomes.entrySet().iterator();
                    String key;
                    if (iterator.hasNext()) {
                        key = (String) ((Map.Entry) iterator.next()).getKey();
                    } else {
                        key = null;
                    }
                    if (key == null) {
                        return;
                    }
                    outcomes.remove(key);
                    flags.remove(key);
                }
                return;
            }
        }
    }

    /**
     * Starts an outcome and a new session for the key, media and flags. It returns 4 when the key
     * or media is missing or the flags are not sendable, 2 or 3 when a retryable outcome already
     * exists for the same or another requester, and 1 with the new outcome otherwise.
     */
    public final synchronized PlaybackControlHolder beginOutcome(OperationKey key, String requester, String kind,
            MediaSource2 media, FlagState flags) {
        if (key != null && media != null && (flags == null || flags.sendable)) {
            OperationResult existing = findOutcome(key, 0L);
            // An existing retryable outcome counts only if these flags are the same object as
            // those recorded for it: the held handle's when it matches, otherwise the stored ones.
            // Different flags start a new outcome.
            if (existing.retryable && (senderHandle.matches(key, existing.timestamp) ? senderHandle.flags
                    : (FlagState) flagsByKey.get(key.toKey())) != flags) {
                existing = OperationResult.NOT_FOUND;
            }
            if (existing.retryable) {
                if (!existing.detail.equals(requester == null ? "" : requester)) {
                    return new PlaybackControlHolder(3, existing);
                }
                return new PlaybackControlHolder(2, existing);
            }
            // beginSession runs before the new outcome is assigned, because its clearSession would
            // otherwise finish that outcome as "replaced".
            ReceiverState session = beginSession(media);
            currentOutcome = new OperationResult(key, session.generation, kind == null ? "" : kind, 1, "",
                    requester == null ? "" : requester, true);
            senderHandle = new SenderHandle(key, session.generation, flags, media, SessionFlags.EMPTY);
            failureCounted = false;
            publishSnapshot();
            return new PlaybackControlHolder(1, currentOutcome);
        }
        return new PlaybackControlHolder(4, OperationResult.NOT_FOUND);
    }

    /**
     * Builds a ReceiverState and derives its overlay, loading flag, status tag and grace deadline
     * from the phase, the media type and the tracker's retention, stop and completion fields.
     * Those fields must therefore hold their new values before it is called.
     */
    public final ReceiverState buildState(String sessionId, long generation, int phase, MediaSource2 media,
            int playerState, int route, boolean presented, String statusTag, String title, String message,
            String imageDescription, int viewportWidth, int viewportHeight, String fitMode, boolean preserveAspect,
            String windowId, int itemCount, int readyCount, int failedCount, int averageLoadMillis,
            String windowStatus, String firstKey, String lastKey) {
        MediaType type = media == null ? MediaType.UNKNOWN : media.type;
        int overlayPhase;
        // A presented state in phase 7 takes the overlay of phase 11, while the stored phase stays
        // as passed.
        if (presented && phase == 7) {
            overlayPhase = 11;
        } else {
            overlayPhase = phase;
        }
        PlaybackError overlay;
        // While loading (overlay phases 2 to 7), a retained video frame for video-like media or a
        // retained image for image media is shown as the overlay before any other rule applies.
        if (this.retainVideoFrame && isVideoLikeType(type) && (overlayPhase == 2 || overlayPhase == 3
                || overlayPhase == 4 || overlayPhase == 5 || overlayPhase == 6 || overlayPhase == 7)) {
            overlay = PlaybackError.create(sessionId, type);
        } else if (this.retainImage && type == MediaType.IMAGE && (overlayPhase == 2 || overlayPhase == 3
                || overlayPhase == 4 || overlayPhase == 5 || overlayPhase == 6 || overlayPhase == 7)) {
            overlay = PlaybackError.create(sessionId, type);
        } else {
            StopDecision stop;
            // Phase 13 without a stop decision falls through to overlayFor. With one, keepSender
            // decides: without it the default overlay is used, and with it unpresented video shows
            // a loading overlay.
            if (overlayPhase == 13 && (stop = this.stopDecision) != null) {
                if (!stop.keepSender) {
                    overlay = PlaybackError.DEFAULT;
                } else {
                    overlay = isVideoLikeType(type) && !presented
                            ? new PlaybackError(2, sessionId, type, "receiver.loading", true)
                            : PlaybackError.create(sessionId, type);
                }
            } else if (overlayPhase == 15) {
                if (isVideoLikeType(type) && !presented) {
                    overlay = PlaybackError.DEFAULT;
                } else if (completionExitExpired) {
                    overlay = PlaybackError.DEFAULT;
                } else {
                    overlay = PlaybackError.create(sessionId, type);
                }
            } else {
                overlay = ReceiverSupport.overlayFor(sessionId, type, overlayPhase, displayMode);
            }
        }
        // The loading flag is read off the chosen overlay, and the tag is kept only then. For
        // example, phase 5 with an empty tag becomes "state-" plus that phase's pipeline name.
        boolean loadingShown = overlay.code == 2;
        String tag = loadingShown ? firstNonEmpty(statusTag, "state-".concat(RuntimeEnums.getPipelineStateName(overlayPhase))) : "";
        StopDecision pendingStop;
        long graceDeadline;
        // Uses the stored phase, not the overlay phase; only phase 13 with a stop decision carries
        // its delay.
        if (phase == 13 && (pendingStop = this.stopDecision) != null) {
            graceDeadline = pendingStop.delayMs;
        } else {
            graceDeadline = 0L;
        }
        boolean retainVideo = this.retainVideoFrame;
        boolean retainPicture = this.retainImage;
        return new ReceiverState(sessionId, generation, phase, overlay, media, playerState, route, loadingShown,
                presented, tag, title, message, imageDescription, viewportWidth, viewportHeight, fitMode,
                preserveAspect, windowId, itemCount, readyCount, failedCount, averageLoadMillis, windowStatus,
                firstKey, lastKey, graceDeadline, retainVideo, retainPicture);
    }

    // loadingShown is not passed on: buildState derives it from the overlay.
    public final ReceiverState copyState(String sessionId, long generation, int phase, MediaSource2 media,
            int playerState, int route, boolean loadingShown, boolean presented, String statusTag, String title,
            String message) {
        // Carries the image viewport fields over from the current state, so they survive every
        // transition except the states beginSession, onStopGraceExpired and onImageViewport build
        // directly.
        ReceiverState current = this.state;
        return buildState(sessionId, generation, phase, media, playerState, route, presented, statusTag, title,
                message, current.imageDescription, current.viewportWidth, current.viewportHeight, current.fitMode,
                current.preserveAspect, current.windowId, current.itemCount, current.readyCount, current.failedCount,
                current.averageLoadMillis, current.windowStatus, current.firstKey, current.lastKey);
    }

    /**
     * Returns the current outcome after a lazy completion check, or NOT_FOUND when none exists.
     */
    public final synchronized OperationResult observeOutcome() {
        markEndedNormally();
        publishSnapshot();
        OperationResult outcome = this.currentOutcome;
        return outcome == null ? OperationResult.NOT_FOUND : outcome;
    }

    /**
     * Once an outcome ended normally, no handle is handed out even if matchingHandle would match.
     */
    public final synchronized SenderHandle liveHandle(OperationKey key, long generation) {
        markEndedNormally();
        OperationResult outcome = this.currentOutcome;
        if (outcome != null && "ended_normally".equals(outcome.reasonCode)) {
            return SenderHandle.INACTIVE;
        }
        return matchingHandle(key, generation);
    }

    /**
     * Looks at the current outcome first and then the history; a generation of 0 or below matches
     * any generation.
     */
    public final OperationResult findOutcome(OperationKey key, long generation) {
        if (key == null) {
            return OperationResult.NOT_FOUND;
        }
        OperationResult outcome = this.currentOutcome;
        if (outcome != null && outcome.key.equals(key)
                && (generation <= 0L || this.currentOutcome.timestamp == generation)) {
            return this.currentOutcome;
        }
        OperationResult stored = (OperationResult) outcomesByKey.get(key.toKey());
        if (stored != null && (generation <= 0L || stored.timestamp == generation)) {
            return stored;
        }
        return OperationResult.NOT_FOUND;
    }

    /**
     * Leaves statuses 8, 9 and 10 alone; a null reason is stored as "".
     */
    public final void cancelOutcome(long generation, String reason) {
        OperationResult outcome = this.currentOutcome;
        if (outcome != null && outcome.timestamp == generation && !isFinalOutcome(outcome.code)) {
            this.currentOutcome = this.currentOutcome.withReason(reason == null ? "" : reason);
            publishOutcome();
        }
    }

    public final synchronized HoldSetting getHoldSetting() {
        return holdSetting;
    }

    /**
     * Only records the reason; each caller publishes the snapshot itself.
     */
    public final boolean guardGeneration(long generation, String reason) {
        if (state.generation == generation) {
            return true;
        }
        this.rejectReason = reason;
        return false;
    }

    /**
     * An outcome counts as current only while it is retryable and has this key and generation.
     */
    public final boolean isCurrentOutcome(OperationKey key, long generation) {
        OperationResult outcome = this.currentOutcome;
        return outcome != null && outcome.retryable && outcome.key.equals(key)
                && this.currentOutcome.timestamp == generation;
    }

    public final synchronized long getRevision() {
        return revision;
    }

    public final synchronized OperationResult lookupOutcome(OperationKey key, long generation) {
        markEndedNormally();
        publishSnapshot();
        return findOutcome(key, generation);
    }

    /**
     * Moves the session to phase 17 with the code, or "UNKNOWN_BLOCKING_FAILURE", as its message,
     * drops retained pictures and the route switch, and raises the outcome to 8.
     */
    public final synchronized void onBlockingFailure(long generation, String code) {
        if (!guardGeneration(generation, "blocking-failure")) {
            publishSnapshot();
            return;
        }
        retainVideoFrame = false;
        retainImage = false;
        routeSwitching = false;
        ReceiverState current = this.state;
        this.state = copyState(current.sessionId, current.generation, 17, current.media, current.playerState,
                current.route, current.loadingShown, current.presented, current.statusTag, "",
                firstNonEmpty(code, "UNKNOWN_BLOCKING_FAILURE"));
        escalateOutcome(8, generation, firstNonEmpty(code, "receiverFailure"));
        publishSnapshot();
    }

    /**
     * Expires the completion hold. It acts only in phase 15 of this generation when the hold
     * setting has priority 2, and otherwise publishes and returns the state as it is.
     */
    public final synchronized ReceiverState onCompletionDeadline(long generation) {
        if (guardGeneration(generation, "completion-exit-deadline")) {
            ReceiverState current = this.state;
            int phase = current.phase;
            if (phase == 15 && holdSetting.priority == 2) {
                retainVideoFrame = false;
                retainImage = false;
                // Set before copyState because buildState's phase-15 branch reads it and then uses
                // the default overlay.
                completionExitExpired = true;
                this.state = copyState(current.sessionId, current.generation, phase, current.media,
                        current.playerState, current.route, false, current.presented, "", current.title,
                        current.message);
                publishSnapshot();
                return this.state;
            }
        }
        publishSnapshot();
        return this.state;
    }

    /**
     * Stores an image viewport and window layout in the state, acting only for image media outside
     * phases 1, 14 and 15 and outside player states 8, 9 and 11. A null viewport or window uses
     * its default.
     */
    public final synchronized void onImageViewport(long generation, ViewportConfig viewport, CanvasState window) {
        if (!guardGeneration(generation, "image-viewport")) {
            publishSnapshot();
            return;
        }
        ReceiverState current = this.state;
        MediaSource2 media = current.media;
        if (media != null && media.type == MediaType.IMAGE) {
            int phase = current.phase;
            int playerState = current.playerState;
            if (phase != 14 && phase != 15 && phase != 1 && playerState != 8 && playerState != 9
                    && playerState != 11) {
                ViewportConfig effectiveViewport;
                if (viewport == null) {
                    effectiveViewport = ViewportConfig.DEFAULT;
                } else {
                    effectiveViewport = viewport;
                }
                CanvasState effectiveWindow;
                if (window == null) {
                    effectiveWindow = CanvasState.EMPTY;
                } else {
                    effectiveWindow = window;
                }
                String sessionId = current.sessionId;
                long sessionGeneration = current.generation;
                int route = current.route;
                boolean presented = current.presented;
                String statusTag = current.statusTag;
                String title = ReceiverSupport.titleFor(phase);
                String message = ReceiverSupport.messageFor(phase);
                String imageDescription = ReceiverState.describeImageState(this.state.media, effectiveViewport,
                        effectiveWindow);
                // The viewport and window values go into the state slots in the order given to
                // buildState, under the slot names this method uses.
                int width = effectiveViewport.imageWidth;
                int height = effectiveViewport.imageHeight;
                String fitMode = CastHelpers.scaleModeName(effectiveViewport.fitMode);
                boolean preserveAspect = effectiveViewport.flipped;
                String windowId = effectiveWindow.layout;
                int itemCount = effectiveWindow.windowCount;
                int readyCount = effectiveWindow.itemCount;
                int failedCount = effectiveWindow.pageCount;
                int averageLoadMillis;
                // Integer division: the page start over the window count gives the page index (start 6
                // with 3 windows gives 2), and no windows gives 0.
                if (itemCount <= 0) {
                    averageLoadMillis = 0;
                } else {
                    averageLoadMillis = effectiveWindow.currentPageStart / itemCount;
                }
                this.state = buildState(sessionId, sessionGeneration, phase, media, playerState, route, presented,
                        statusTag, title, message, imageDescription, width, height, fitMode, preserveAspect, windowId,
                        itemCount, readyCount, failedCount, averageLoadMillis, effectiveWindow.effectiveWindowCountReason,
                        effectiveWindow.focusedWindowId, effectiveWindow.fullscreenWindowId);
                // Runs after the state holds the new window data, so the image-group outcome is
                // judged from the same window.
                onImageGroupState(generation, effectiveWindow);
                publishSnapshot();
                return;
            }
            publishSnapshot();
            return;
        }
        publishSnapshot();
    }

    /**
     * Moves the session to phase 5 and raises the outcome to 4 for "image" or "imageGroup" kinds,
     * or to 5 otherwise; it is refused in terminal phases.
     */
    public final synchronized ReceiverState onMediaPreparing(long generation) {
        if (!guardGeneration(generation, "media-preparing")) {
            publishSnapshot();
            return this.state;
        }
        if (isTerminalState(this.state.phase)) {
            rejectReason = "media-preparing-terminal";
            publishSnapshot();
            return this.state;
        }
        ReceiverState current = this.state;
        String sessionId = current.sessionId;
        String title = ReceiverSupport.titleFor(5);
        String message = ReceiverSupport.messageFor(5);
        this.state = copyState(sessionId, current.generation, 5, current.media, current.playerState, current.route,
                current.loadingShown, current.presented, current.statusTag, title, message);
        OperationResult outcome = this.currentOutcome;
        int status;
        if (outcome != null) {
            String kind = outcome.message;
            if ("image".equalsIgnoreCase(kind) || "imageGroup".equalsIgnoreCase(kind)) {
                status = 4;
            } else {
                status = 5;
            }
        } else {
            status = 5;
        }
        escalateOutcome(status, generation, "");
        publishSnapshot();
        return this.state;
    }

    /**
     * Fails the playback in phase 17 with player state 10. A positive fact generation binds an
     * unbound media generation or must equal the bound one, and a fact of 0 skips that check.
     */
    public final synchronized ReceiverState onPlaybackFailure(long generation, long factGeneration, String reason) {
        if (!guardGeneration(generation, "playback-failure-fact")) {
            publishSnapshot();
            return this.state;
        }
        if (isTerminalState(this.state.phase)) {
            rejectReason = "playback-failure-fact-terminal";
            publishSnapshot();
            return this.state;
        }
        if (factGeneration > 0L) {
            if (mediaGeneration <= 0L) {
                mediaGeneration = factGeneration;
            } else if (!checkPresentationGeneration(factGeneration)) {
                publishSnapshot();
                return this.state;
            }
        }
        // The outcome goes to 8 first with the reason or "playbackFailed", and then the state
        // records the same text as its message.
        escalateOutcome(8, generation, firstNonEmpty(reason, "playbackFailed"));
        routeSwitching = false;
        retainVideoFrame = false;
        retainImage = false;
        ReceiverState current = this.state;
        this.state = copyState(current.sessionId, current.generation, 17, current.media, 10, current.route, false,
                current.presented, "", "", firstNonEmpty(reason, "playbackFailed"));
        publishSnapshot();
        return this.state;
    }

    /**
     * Marks the current media as on screen. Facts must pass the generation, terminal-phase and
     * media-generation checks, and non-image media must also pass the identity check. An invisible
     * fact only matters for images whose retained presentation was lost.
     */
    public final synchronized void onPresentationFact(long generation, long factGeneration, long adapter,
            long attempt, long surface, String detail, boolean visible) {
        if (!guardGeneration(generation, "playback-presentation-fact")) {
            publishSnapshot();
            return;
        }
        if (isTerminalState(this.state.phase)) {
            rejectReason = "playback-presentation-fact-terminal";
            publishSnapshot();
            return;
        }
        if (!checkPresentationGeneration(factGeneration)) {
            publishSnapshot();
            return;
        }
        // Only an image with a detail starting "image-retained-presentation-lost:" reacts: its
        // retained image is dropped and the state rebuilt. Every other invisible fact changes
        // nothing.
        if (!visible) {
            MediaSource2 lostMedia = this.state.media;
            if (lostMedia != null && lostMedia.type == MediaType.IMAGE
                    && (detail == null ? "" : detail).startsWith("image-retained-presentation-lost:")) {
                retainImage = false;
                ReceiverState current = this.state;
                this.state = copyState(current.sessionId, current.generation, current.phase, current.media,
                        current.playerState, current.route, current.loadingShown, current.presented,
                        current.statusTag, current.title, current.message);
            }
            publishSnapshot();
            return;
        }
        MediaSource2 media = this.state.media;
        // Images skip the identity counters entirely and are marked presented without touching
        // them.
        if (media == null || media.type != MediaType.IMAGE) {
            if (!acceptPresentationIdentity(adapter, attempt, surface)) {
                publishSnapshot();
                return;
            }
            // A missing attempt is recorded as the current one (at least 1), and a missing surface
            // as the current surface, which matches the comparison in acceptUiDiagnostics.
            presentedRenderAttempt = attempt > 0L ? attempt : Math.max(1L, renderAttempt);
            presentedSurfaceId = surface > 0L ? surface : this.surfaceId;
            presentationConfirmed = true;
        }
        retainVideoFrame = false;
        retainImage = false;
        ReceiverState current = this.state;
        int playerState = current.playerState;
        // Player state 5 gives phase 9, 6 gives 10, and any other gives 8.
        int phase = playerState == 5 ? 9 : playerState == 6 ? 10 : 8;
        this.state = copyState(current.sessionId, current.generation, phase, current.media, playerState,
                current.route, false, true, "", "", "");
        OperationResult outcome = this.currentOutcome;
        // Raises "video", "hls" and "rtsp" outcomes to 7, and "image" and "webPage" outcomes to 6;
        // other kinds keep their status.
        if (outcome != null && outcome.timestamp == generation) {
            String kind = outcome.message;
            if ("video".equalsIgnoreCase(kind) || "hls".equalsIgnoreCase(kind) || "rtsp".equalsIgnoreCase(kind)
                    || "image".equalsIgnoreCase(this.currentOutcome.message)
                    || "webPage".equals(this.currentOutcome.message)) {
                escalateOutcome(!"image".equalsIgnoreCase(this.currentOutcome.message)
                        && !"webPage".equals(this.currentOutcome.message) ? 7 : 6, generation, "");
            }
        }
        publishSnapshot();
    }
}
