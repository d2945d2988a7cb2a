/*
 * Coordinates one receiver's playback: the current media, the player adapter or image renderer
 * that shows it, the output surface, and an integer stage kept in playbackStage. Commands such as
 * prepare, play, seek and stop, and the adapter's callbacks, change fields under the session's
 * monitor, then call the adapter, renderer and listeners after leaving it, re-checking captured
 * values where a later step depends on them. Callbacks carry an adapter generation and a media
 * generation, and are dropped once setAdapter, switchAdapter or prepare has moved either one on.
 * Work that cannot start yet waits in pendingVideoMedia or pendingImageRequest until the missing
 * adapter, surface or renderer arrives. prepare and finishStopGrace lock adapterLock before the
 * monitor.
 */
package app.capability;

import android.view.Surface;

import com.pelvilia.receiver.airplay.ImageGroup;
import com.pelvilia.receiver.airplay.XmlText;
import com.pelvilia.receiver.player.exolegacy.Builders;
import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;

import cast.extension.CastExtensionService;
import common.Labels;
import cast.extension.CastHelpers;
import common.ListenerList;
import cast.extension.StateGuard;
import app.cache.net.SessionHandle;
import app.cache.net.MatchCondition;
import app.cache.net.MediaSpan;
import app.cache.net.ReceiverTask;
import delegate.Delegate;
import app.update.BitMatrix;
import errors.PlaybackError;
import events.RendererCommand;
import app.legal.ManifestIndex;
import app.task.PlayerTaskRunnable;
import app.cast.DelayedTaskRunner;
import app.cast.SessionEndpoint;
import host.SessionTask;
import app.image.PrepareQueueTask;
import app.image.ImageRenderer;
import app.image.CommandTask;
import app.image.TaskExecutor;
import navigation.ImageNavigation;
import report.PositionReport;
import snapshot.InfoSnapshot;
import telemetry.DiagnosticsSink;
import telemetry.LogEntry;
import telemetry.LogType;
import app.task2.SequenceToken;
import app.system.DeferredRunnable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public final class PlaybackSession {
    /**
     * Raised by stop, requestStop, a raised error and a failed adapter release;
     * currentRevisionScope hands the value out as a revision and isRevisionCurrent compares it
     * without locking, so each of these events makes earlier revisions stale.
     */
    public volatile long errorCount;
    public Surface surface;
    public int surfaceWidth;
    public int surfaceHeight;
    public int adapterKind;
    /**
     * Raised by setSurface only when the surface object or its ownership flag changes; a
     * RenderConfig records it, and requeueIfSurfaceStale refuses to load through a config whose
     * recorded value no longer matches.
     */
    public long surfaceGeneration;
    /**
     * Counts surface hand-offs to an adapter and adapter attaches; it is only reported in
     * diagnostics.
     */
    public long surfaceBindCount;
    public boolean surfaceOwnedByPlayer;
    /**
     * Cleared by each beginRenderAttempt and set once per attempt by onFirstFrameRendered; it also
     * counts as having a timeline in hasTimeline.
     */
    public boolean firstFrameRendered;
    /**
     * Set with resumeHoldPositionMs by prepare when one video replaces another; promoteToPlaying
     * keeps the stage from moving to 5 while the adapter still reports a position near the old
     * media's.
     */
    public long resumeHoldGeneration;
    public long resumeHoldPositionMs;
    /**
     * Incremented by each createStateEvent; getEpoch exposes it, and notifications queued on
     * eventQueue carry the value they were built with.
     */
    public long stateEventSequence;
    /**
     * Token for the scheduled end of a grace stop; cancelStopGrace and requestStop raise it, so
     * finishStopGrace called with an older token returns without effect.
     */
    public long stopGraceGeneration;
    public boolean stopGracePending;
    public volatile PlayerAdapter adapter;
    /**
     * True once the session has sent the adapter its own stop; onStateChanged drops the adapter's
     * later STOPPED (8) report while it holds, and any other reported state clears it.
     */
    public boolean stopIssued;
    public boolean detached;
    /**
     * Left set by a non-terminal stop while the scope is ready, so onStateChanged accepts the
     * adapter's STOPPED (8) report once and clears it; without it that report is ignored.
     */
    public boolean stopIntent;
    /**
     * Raised on each setAdapter and switchAdapter; adapter callbacks pass back the value their
     * SessionHandle was built with and are dropped once it differs.
     */
    public long adapterGeneration;
    /**
     * Playback to reapply once the adapter reports ready (state 3): onStateChanged then seeks,
     * sets volume and speed, and plays if the snapshot was playing. prepare, stop and a raised
     * error clear it.
     */
    public PlaybackSnapshot restoreState;
    /**
     * Raised by each attach and by release; attachAdapterWhenReady ignores a call whose sequence
     * is no longer the latest.
     */
    public long attachSequence;
    public LoadRequest pendingImageRequest;
    /**
     * True while any release token is outstanding; play, prepare, restoreMedia, pause and
     * setSurface hold the new adapter back until attachAdapterWhenReady clears it.
     */
    public boolean adapterReleasePending;
    /**
     * Set when a play arrives for an image before a renderer shows it; takePendingImage folds it
     * into the request's autoPlay.
     */
    public boolean imagePlayDeferred;
    public long releaseSequence;
    /**
     * A non-image media waiting for an adapter, a finished release or a valid surface;
     * pendingVideoAutoPlay says whether to play it once loaded, and pendingVideoSurfaceRefresh
     * makes takePendingVideo demand a valid, non-null surface.
     */
    public MediaSource2 pendingVideoMedia;
    public boolean pendingVideoAutoPlay;
    /**
     * The first adapter whose release failed; a later failure does not replace it.
     */
    public PlayerAdapter previousAdapter;
    public boolean pendingVideoSurfaceRefresh;
    /**
     * The adapter, callback and attach sequence that onAdapterReleased hands to
     * attachAdapterWhenReady once the last outstanding release finishes.
     */
    public PlayerAdapter attachingAdapter;
    /**
     * Whether playback was asked for in the current media; prepare and applyPendingVideo autoplay
     * from it, and promoteToPlaying and canDetectPlaying require it.
     */
    public boolean playIntent;
    public SessionHandle attachingCallback;
    /**
     * Set when play restarts completed media; COMPLETED reports and completion detection are
     * ignored until the adapter reports an active state (2 to 6), so the old end position cannot
     * complete the replay at once.
     */
    public boolean replayResetting;
    public long attachGeneration;
    /**
     * Set by requireSurfaceBeforePrepare and not cleared in this class; video then waits for a
     * valid surface before loading, and first frames reported without one are ignored.
     */
    public boolean surfaceRequiredBeforePrepare;
    public long positionMs;
    /**
     * Raised by beginRenderAttempt; getRenderReport and publishInfoSnapshot compare it to tell one
     * attempt at showing video from the next.
     */
    public long renderAttempt;
    public volatile ImageRenderer imageRenderer;
    public ListenerList rendererObservers;
    /** The image-sync engine's handler (FenriBexEngine installs it); null while none runs. */
    public volatile cast.extension.CastHandler rendererHost;
    /**
     * The decision frozen when onError raises an error; getPlaybackDecision returns it while the
     * stage is 10 and errorDecisionGeneration matches the media generation.
     */
    public PlaybackDecision errorDecision;
    public CastReceiverSupport legacyBridge;
    public long bufferingCount;
    public long bufferedPositionMs;
    public boolean controlsLocked;
    public InfoSnapshot lastInfoSnapshot;
    public MediaSource2 currentMedia;
    public PlaybackRequest currentPlan;
    /**
     * Raised by nextMediaGeneration in prepare and clearMediaFacts; tokens, state events and seek
     * requests carry it, and most handlers drop work whose generation differs.
     */
    public volatile long mediaGeneration;
    /**
     * Release tokens of replaced adapters whose release has not completed; release() empties it so
     * later completions return early.
     */
    public final HashSet pendingReleaseTokens = new HashSet<>();
    /**
     * Set by markStarted to the generation whose load was sent; -1 means nothing was loaded yet in
     * this generation, and callbacks, polling and completion detection require it to equal
     * mediaGeneration.
     */
    public long startedGeneration = -1L;
    public final ListenerList listeners = new ListenerList(16);
    public volatile PlaybackInfo playbackInfo = PlaybackInfo.EMPTY;
    public volatile ViewportConfig playerState = ViewportConfig.DEFAULT;
    public volatile CanvasState canvasState = CanvasState.EMPTY;
    public volatile PlaybackConfig lastPlaybackState = PlaybackConfig.DEFAULT;
    public volatile DiagnosticsSink diagnosticsSink = DiagnosticsSink.OFF;
    /**
     * Pairs the adapter with the generation it serves; publishState uses the stored config only
     * while both still match, and each update resets the config to DEFAULT.
     */
    public final AtomicReference adapterRef = new AtomicReference<>(new QueuedItem(null, 0L, CapabilityConfig.DEFAULT));
    public volatile SessionFlags playbackMode = SessionFlags.EMPTY;
    public String lastStatusMessage = "";
    public String lastFrameSource = "";
    // 3 ready, 4 buffering, 5 playing, 7 stop pending, 8 stopped, 9 completed, 10 error, 11 released
    public volatile int playbackStage = 1;
    public VideoFormat videoSize = VideoFormat.DEFAULT;
    public float playbackSpeed = 1.0F;
    public float volumeLevel = 1.0F;
    /**
     * prepare and finishStopGrace take this lock before the session's monitor; new code that holds
     * both has to keep that order.
     */
    public final Object adapterLock = new Object();
    public final SeekTracker seekTracker = new SeekTracker();
    /**
     * vodGeneration and the error stamps below use -1 for "set for no generation";
     * nextMediaGeneration resets them so nothing carries over to new media.
     */
    public long vodGeneration = -1L;
    public long errorDecisionGeneration = -1L;
    public long errorGeneration = -1L;
    public final LiveTransportConfig liveConfig = new LiveTransportConfig();
    /** The live configuration a projection invite staged before this session prepares its media. */
    public final LiveBuffer liveBuffer = new LiveBuffer();
    /** The live transport the receiver runtime gives this session; initialize() applies it. */
    public volatile transport.MediaTransport transport = presets.PlayerDefaults.DEFAULT;
    public QualityEnhancementState capabilities = QualityEnhancementState.DISABLED;
    public boolean enhancementActive;
    /** Whether the RTSP module can take a transport strategy (set by CastReceiver when it probes the module). */
    public boolean supportsTransportStrategy;
    /**
     * applySuppression marks enhancement ineligible while suppressedGeneration equals the media
     * generation and the media's uri equals suppressedMediaUrl.
     */
    public long suppressedGeneration = -1L;
    public String suppressedMediaUrl = "";
    public String suppressedNote = "";
    /**
     * The generation a terminal stop ended; the callback checks refuse that generation afterwards
     * even while it is still the current one.
     */
    public long terminalStopGeneration = -1L;
    /**
     * The media and surface generations of the last output retry; retryVideoOutput accepts one
     * retry per surface in each media generation.
     */
    public long duplicateRetryGeneration = -1L;
    public long duplicateRetrySurfaceGeneration = -1L;
    public final Delegate mediaSessionHolder = new Delegate(new SessionEndpoint(this));
    /**
     * Grace lengths for requestStop: 1600 ms for images and 500 ms for other media; a value of
     * zero makes requestStop finish the stop on the calling thread.
     */
    public final long imageQuietMs = Math.max(0L, 1600L);
    public final long mediaQuietMs = Math.max(0L, 500L);
    /**
     * requestStop schedules the end of a grace stop here; eventQueue takes queued state
     * notifications and executorQueue async seeks (task 22), and release() shuts all three down.
     */
    public final DelayedTaskRunner stopGraceTimer = new DelayedTaskRunner(1);
    public final TaskExecutor executorQueue = new TaskExecutor(3);
    public final TaskExecutor eventQueue = new TaskExecutor(2);
    /**
     * The position poll that updatePolling keeps scheduled in stages 2 and 4 and resets in all
     * others.
     */
    public final ProgressTicker pollTimer = new ProgressTicker(new SessionEndpoint(this));

    /** True for a MIME type or codec string that names H.265/HEVC. */
    public static boolean isHevc(String value) {
        if (value == null) {
            return false;
        }
        // Locale.ROOT keeps the lower-casing independent of the device language; the test is by
        // substring, so "video/HEVC" and a codec string such as "hev1.1.6.L93.B0" match, while
        // "avc1.64001f" does not.
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.contains("hevc") || lower.contains("hvc1") || lower.contains("hev1") || lower.contains("h265");
    }

    /**
     * Identity, including both null, counts as equal and a single null as different; otherwise
     * enabled, eligible and reason decide, with reason expected non-null on the first argument.
     * Callers use the result to log and publish only real capability changes.
     */
    public static boolean sameCapabilities(QualityEnhancementState first, QualityEnhancementState second) {
        if (first == second) {
            return true;
        }
        if (first != null && second != null) {
            return first.enabled == second.enabled && first.eligible == second.eligible && first.reason.equals(second.reason);
        }
        return false;
    }

    /**
     * Completion of one release token issued by setAdapter or switchAdapter. An unknown token,
     * already handled or cleared by release(), is ignored; only the completion that empties the
     * set goes on, and only while a release is pending and the session is not released (11). With
     * no adapter waiting, the attach state is simply cleared.
     */
    public static void onAdapterReleased(PlaybackSession session, long token) {
        PlayerAdapter attaching;
        SessionHandle callback;
        long generation;
        synchronized (session) {
            if (!session.pendingReleaseTokens.remove(token)) {
                return;
            }
            if (!session.pendingReleaseTokens.isEmpty() || !session.adapterReleasePending || session.playbackStage == 11) {
                return;
            }
            attaching = session.attachingAdapter;
            callback = session.attachingCallback;
            generation = session.attachGeneration;
            if (attaching == null) {
                session.adapterReleasePending = false;
                session.attachingAdapter = null;
                session.attachingCallback = null;
                session.attachGeneration = 0L;
                return;
            }
        }
        // Runs outside the monitor because attachAdapterWhenReady calls into the adapter; it
        // re-checks the captured sequence itself.
        session.attachAdapterWhenReady(attaching, callback, generation);
    }

    public static boolean isImageMedia(MediaSource2 media) {
        return media != null && media.type == MediaType.IMAGE;
    }

    /**
     * Completion of a release that did not confirm. The token is only checked, not removed, so
     * adapterReleasePending stays set and the waiting adapter is not attached from here. The
     * session moves to ERROR (10) and the error and state are told after leaving the monitor.
     */
    public static void onAdapterReleaseFailed(PlaybackSession session, long token, PlayerAdapter adapter, Throwable error) {
        ManifestIndex event;
        synchronized (session) {
            if (!session.pendingReleaseTokens.contains(token)) {
                return;
            }
            if (session.previousAdapter == null) {
                session.previousAdapter = adapter;
            }
            session.errorCount += 1L;
            session.playbackStage = 10;
            session.logStatus("adapter release failed token=" + token);
            event = session.createStateEvent(10);
        }
        session.notifyError(event,
                new PlaybackError(ErrorCategory.PLAYER_INTERNAL, "PLAYER_RELEASE_FAILED",
                "Previous player release completion is unconfirmed.", error, 1));
        session.notifyStateChanged(event);
        session.publishState();
    }

    /**
     * Stages 2 to 6; onStateChanged uses it to ignore active reports while a stop is pending,
     * after completion and after an error.
     */
    public static boolean isActiveState(int state) {
        return state == 2 || state == 3 || state == 4 || state == 5 || state == 6;
    }

    /**
     * UNKNOWN counts as video, so media of unclear type gets video handling such as surface waits
     * and output retries; AUDIO, IMAGE and WEB_PAGE do not.
     */
    public static boolean isVideoMedia(MediaSource2 media) {
        if (media == null) {
            return false;
        }
        MediaType type = media.type;
        return type == MediaType.VIDEO || type == MediaType.HLS || type == MediaType.RTSP || type == MediaType.UNKNOWN;
    }

    /** Quality enhancement applies to video media only. */
    public static boolean isEnhancementEligible(MediaSource2 media) {
        return isVideoMedia(media);
    }

    /**
     * Runs stop work built by createStopWork after the caller has left the monitor: a TrackResult
     * stops its renderer on the main thread, a SourceResult hands its stopping token to the
     * adapter through setAnalyticsListener. null does nothing.
     */
    public static void dispatchPendingWork(Object work) {
        if (work instanceof TrackResult) {
            TrackResult stop = (TrackResult) work;
            stop.renderer.stopOnMain(stop.condition);
        } else if (work instanceof SourceResult) {
            SourceResult stop = (SourceResult) work;
            stop.adapter.setAnalyticsListener(stop.condition);
        }
    }

    /**
     * Decides duration, liveness, seekability and VOD class. Only the current media can be treated
     * as live, and only an RTSP or HLS source with no positive duration that liveConfig or
     * isLiveSource calls live; that media reports zero duration, live, not seekable and not VOD,
     * whatever the adapter says. Example: HLS with durationMs 0 accepted by isLiveSource is live.
     */
    public final PlaybackDecision buildWindow(MediaSource2 media, PlayerAdapter target) {
        boolean treatAsLive;
        synchronized (this) {
            if (media != null && media == currentMedia) {
                MediaType type = media.type;
                if (type != MediaType.RTSP && type != MediaType.HLS
                        || (media.durationMs > 0L || !liveConfig.treatsAsLive() && !PlaybackDecision.isLiveSource(media))) {
                    treatAsLive = false;
                } else {
                    treatAsLive = true;
                }
            } else {
                treatAsLive = false;
            }
        }
        if (target == null) {
            return PlaybackDecision.decideForSource(media, 0L, treatAsLive, false, !treatAsLive && isVodClassified(media));
        }
        // Otherwise the adapter's timing decides; when it reports neither live nor seekable but
        // resolveDuration finds a positive length, the media is taken as seekable. Example:
        // adapter duration 0 and not seekable, media durationMs 120000 resolving positive, so
        // seekable becomes true.
        PlaybackTiming timing = MediaSourceUtils.resolveStats(target);
        long durationMs = timing.durationMs;
        boolean live = timing.live;
        boolean seekable = timing.seekable;
        if (!seekable && !live && MediaSourceUtils.resolveDuration(durationMs, media) > 0L) {
            seekable = true;
        }
        long max = Math.max(0L, durationMs);
        boolean vod = !treatAsLive && isVodClassified(media);
        boolean reportLive = live || treatAsLive;
        // A live result is never reported seekable, and only non-live media can carry the VOD
        // flag.
        return PlaybackDecision.decideForSource(media, !treatAsLive ? MediaSourceUtils.resolveDuration(max, media) : 0L, reportLive,
                !reportLive && seekable, !treatAsLive && vod);
    }

    /**
     * A play in ERROR (10) does nothing beyond cancelling a grace stop; one in STOP_PENDING (7)
     * leaves the stop to end in STOPPED, as the adapter is stopped. Images play through the
     * renderer, or wait for one. Video either sends play to the adapter or records the play as
     * pending until the adapter, the release or the surface is ready.
     */
    public final void play(SessionFlags scope, boolean force) {
        int newState;
        boolean publish;
        ImageRenderer renderer;
        PlayerAdapter target;
        PlaybackRequest plan;
        Surface replaySurface;
        MatchCondition token;
        long generation;
        boolean replay;
        synchronized (this) {
            // With no scope the session's own mode must be ready; a given scope must be ready too
            // and, unless force is set, be the very scope the session runs in.
            if (!playbackMode.isReady() || scope != null && (!scope.isReady() || !force && scope != playbackMode)) {
                return;
            }
            // Returning before cancelStopGrace lets the pending grace stop run to STOPPED.
            if (playbackStage == 7) {
                return;
            }
            // Cancelled before the ERROR check, so even a play ignored in stage 10 ends a pending
            // grace stop.
            cancelStopGrace();
            if (playbackStage == 10) {
                return;
            }
            boolean image = isImageMedia(currentMedia);
            newState = 0;
            publish = true;
            renderer = null;
            // break resolved keeps the values chosen for dispatch; leaving the deferred block, by
            // falling through or by break deferred, clears them, so a deferred play sends nothing
            // to an adapter.
            resolved: {
                deferred: {
                    if (image) {
                        // A load already waits for a renderer, so the play rides on it.
                        if (pendingImageRequest != null) {
                            imagePlayDeferred = true;
                            logStatus("play deferred until image renderer ready");
                        } else {
                            if (imageRenderer != null) {
                                if (imageRenderer == null) {
                                    throw new IllegalStateException("ImagePlaybackRenderer is not set.");
                                }
                                renderer = imageRenderer;
                                token = imageToken(imageRenderer, mediaGeneration, false);
                                // A renderer that replaces this one before it shows the photo plays it too.
                                imagePlayDeferred = true;
                                plan = null;
                                replaySurface = null;
                                generation = 0L;
                                publish = false;
                                replay = false;
                                target = null;
                                break resolved;
                            }
                            // No renderer yet: a load with autoPlay set waits for
                            // setImageRenderer.
                            pendingImageRequest = new LoadRequest(null, 1, currentMedia, null, 0, 0, "", 0, null, true, mediaGeneration);
                            imagePlayDeferred = true;
                            logStatus("play image awaiting renderer");
                        }
                    } else {
                        MediaSource2 pending = pendingVideoMedia;
                        if (pending == null && !adapterReleasePending) {
                            // An adapter is attached and no release or parked video is pending, so
                            // play goes to it now.
                            if (adapter != null) {
                                playIntent = true;
                                // Replaying completed media: back to 4 at position 0 with a fresh
                                // render attempt; replayResetting makes onStateChanged and
                                // detectCompletion ignore the old timeline's end until the adapter
                                // reports an active state.
                                if (playbackStage == 9) {
                                    playbackStage = 4;
                                    newState = playbackStage;
                                    positionMs = 0L;
                                    replayResetting = true;
                                    beginRenderAttempt("completed replay");
                                    plan = currentPlan;
                                    replaySurface = surface;
                                    generation = mediaGeneration;
                                    logStatus("replay completed media from start");
                                    replay = true;
                                } else {
                                    // Stages 2, 3 and 6 become 4 and are announced; in other
                                    // stages, such as 4 or 5, play is still sent but no state is
                                    // emitted or published.
                                    if (playbackStage != 2 && playbackStage != 3 && playbackStage != 6) {
                                        plan = null;
                                        generation = 0L;
                                        publish = false;
                                    } else {
                                        playbackStage = 4;
                                        newState = playbackStage;
                                        logStatus("play video buffering");
                                        plan = null;
                                        generation = 0L;
                                    }
                                    replay = false;
                                    replaySurface = null;
                                }
                                target = adapter;
                                // The token ties the command to this media generation and scope.
                                token = currentToken(adapter);
                                break resolved;
                            }
                            // No adapter: the current media is parked so takePendingVideo loads
                            // and plays it on attach. With no media there is nothing to park;
                            // requireAdapter is consulted and nothing is sent.
                            MediaSource2 media = currentMedia;
                            if (media == null) {
                                EligibilityChecker.requireAdapter(adapter);
                                target = null;
                                plan = null;
                                replaySurface = null;
                                token = null;
                                generation = 0L;
                                publish = false;
                                break deferred;
                            }
                            pendingVideoMedia = media;
                            pendingVideoAutoPlay = true;
                            playIntent = true;
                            logStatus("play deferred until adapter ready");
                        } else {
                            // Waiting for a release or a valid surface: the parked media is kept
                            // or set, and marked to autoplay when it loads.
                            if (pending == null) {
                                MediaSource2 media = currentMedia;
                                if (media != null) {
                                    pendingVideoMedia = media;
                                }
                            }
                            pendingVideoAutoPlay = true;
                            playIntent = true;
                            logStatus(adapterReleasePending ? "play deferred until previous adapter release"
                                    : adapter == null ? "play deferred until adapter ready"
                                    : "play deferred until video surface ready");
                        }
                    }
                    target = null;
                    plan = null;
                    replaySurface = null;
                    token = null;
                    generation = 0L;
                }
                replay = false;
            }
        }
        // Listeners, the renderer and the adapter are reached only after the monitor is released.
        if (newState != 0) {
            emitState(newState);
        }
        if (publish) {
            publishState();
        }
        if (renderer != null) {
            // Command 4 is the renderer's play; it runs on the renderer's main thread, guarded by
            // the image token of this generation.
            CommandTask task = new CommandTask(renderer, 4);
            renderer.runOnMain(new PlayerTaskRunnable(29, renderer, token, task));
            return;
        }
        if (target != null) {
            // A replay with a plan renders the plan again on the current surface; without one the
            // adapter seeks to 0 first. removeListener with the token is the call this class sends
            // to start playback; prepare and applyPendingVideo make it to autoplay too.
            if (replay && plan != null) {
                target.renderFrame(plan, replaySurface, generation, token);
            } else {
                if (replay) {
                    target.seekWithCallback(0L, 0L, token);
                }
                target.removeListener(token);
            }
        }
    }

    /**
     * Builds the load for a restore snapshot, or null without an adapter, media or snapshot. The
     * plan is reused only if it belongs to the current media. The surface generation is captured
     * so requeueIfSurfaceStale can refuse the config if the surface changes first. The log matches
     * applyPendingVideo: an adapter that isLoading gets a positioned load, otherwise it loads at 0
     * and onStateChanged seeks once ready.
     */
    public final RenderConfig buildRestoreConfig(PlaybackSnapshot snapshot) {
        if (adapter != null && currentMedia != null && snapshot != null) {
            long max = Math.max(0L, snapshot.positionMs);
            logStatus(adapter.isLoading() ? "restore video prepare positioned position=" + max
                    : "restore video prepare then seek position=" + max);
            PlaybackOptions options = liveConfig.prepareOptions();
            MediaSource2 media = currentMedia;
            PlaybackRequest plan = currentPlan;
            return new RenderConfig(adapter, media, plan == null || plan.source.source != media ? PlaybackRequest.fromSource(media) : plan,
                    surface, surfaceGeneration, snapshot, snapshot.playing, playbackSpeed, volumeLevel, options.looping,
                    options.bufferPolicy, options.audioSessionId, options.hardwareRendering, options.playWhenReady,
                    options.transportPlan, currentToken(adapter));
        }
        return null;
    }

    /**
     * Loads new media and returns its media generation, or 0 when a scope is not ready. Listeners
     * hear onSource first; state then switches under adapterLock and the monitor, and the old
     * adapter or renderer is stopped, the new state announced and the load sent after both are
     * released. Video loads only when an adapter is attached, no release is pending and the
     * surface rule holds; otherwise it waits in pendingVideoMedia.
     */
    public final long prepare(PlaybackRequest plan, float speed, boolean applySpeed, SessionFlags scope, SessionFlags requestScope) {
        if (scope.isReady() && requestScope.isReady()) {
            MediaSource2 media = plan.source.source;
            // A scope that stops being ready during this loop ends the prepare with 0 before any
            // state has changed.
            for (PlayerListener listener : (ArrayList<PlayerListener>) listeners.snapshot()) {
                if (scope.isReady() && requestScope.isReady()) {
                    listener.onSource(media);
                    continue;
                }
                return 0L;
            }
            BufferPolicy profile = BufferPolicy.DISABLED;
            Object lock = adapterLock;
            long generation;
            Surface targetSurface;
            boolean forceTcp;
            boolean systemAudio;
            ImageRenderer stoppedRenderer;
            LiveTransportPlan descriptor;
            int strategy;
            MatchCondition stopToken;
            PlayerAdapter stoppedAdapter;
            PlaybackError error;
            ImageRenderer imageTarget;
            ManifestIndex errorEvent;
            MatchCondition prepareToken;
            float targetVolume;
            long imageGeneration;
            int state;
            MatchCondition imageStopToken;
            float targetSpeed;
            PlayerAdapter prepareAdapter;
            boolean wasLive;
            synchronized (lock) {
                synchronized (this) {
                    // Checked again under the locks, since the scope could have changed after the
                    // loop.
                    if (!scope.isReady() || !requestScope.isReady()) {
                        return 0L;
                    }
                    playbackMode = scope;
                    cancelStopGrace();
                    if (applySpeed) {
                        playbackSpeed = speed;
                    }
                    // Only a video replacing a video sets the resume hold that promoteToPlaying
                    // applies.
                    boolean holdResume = isVideoMedia(currentMedia) && isVideoMedia(media);
                    long previousPosition = positionMs;
                    // The new generation makes tokens, callbacks, seeks and events of the previous
                    // media stale.
                    nextMediaGeneration();
                    generation = mediaGeneration;
                    beginRenderAttempt("media prepare");
                    resumeHoldGeneration = holdResume ? mediaGeneration : 0L;
                    resumeHoldPositionMs = holdResume ? Math.max(0L, previousPosition) : 0L;
                    currentPlan = plan;
                    // Read before applyMedia so the resolvers below can compare with the liveness
                    // of the media being replaced.
                    wasLive = liveConfig.isLiveSession();
                    liveConfig.applyMedia(media);
                    restoreState = null;
                    clearPendingImage();
                    pendingVideoMedia = null;
                    pendingVideoAutoPlay = false;
                    pendingVideoSurfaceRefresh = false;
                    playIntent = false;
                    stopIntent = false;
                    stopIssued = false;
                    prepared: {
                        // Images go to the renderer; an attached adapter is stopped with a
                        // stopping token, and the transport hold is released.
                        if (isImageMedia(media)) {
                            releaseTransportHold();
                            currentMedia = media;
                            videoSize = VideoFormat.DEFAULT;
                            refreshCapabilities();
                            bufferedPositionMs = 0L;
                            SeekTracker tracker = seekTracker;
                            tracker.requestedMs = -1L;
                            tracker.startedAtMs = 0L;
                            tracker.source = SeekSource.UNKNOWN;
                            stoppedAdapter = adapter;
                            stopToken = adapterToken(adapter, mediaGeneration, true);
                            playbackStage = 2;
                            state = playbackStage;
                            // Without a renderer, setImageRenderer loads the image later; autoPlay
                            // is false, so only a later play makes it play.
                            if (imageRenderer == null) {
                                targetSurface = null;
                                pendingImageRequest = new LoadRequest(null, 1, media, null, 0, 0, "", 0, null, false, mediaGeneration);
                                logStatus("prepare image awaiting renderer");
                                prepareAdapter = null;
                                stoppedRenderer = null;
                                imageStopToken = null;
                                error = null;
                                imageTarget = null;
                                errorEvent = null;
                                prepareToken = null;
                                descriptor = null;
                                targetSpeed = 1.0F;
                                targetVolume = 1.0F;
                                imageGeneration = 0L;
                            } else {
                                targetSurface = null;
                                logStatus("prepare image");
                                imageTarget = imageRenderer;
                                imageGeneration = mediaGeneration;
                                prepareAdapter = null;
                                stoppedRenderer = null;
                                imageStopToken = null;
                                error = null;
                                errorEvent = null;
                                prepareToken = null;
                                descriptor = null;
                                targetSpeed = 1.0F;
                                targetVolume = 1.0F;
                            }
                            strategy = 1;
                            forceTcp = false;
                            systemAudio = false;
                        } else {
                            targetSurface = null;
                            boolean audio = media != null && media.type == MediaType.AUDIO;
                            boolean wasImage = isImageMedia(currentMedia);
                            // HEVC precheck: media other than web pages whose MIME type names
                            // H.265 is refused when the device's decoder check reports no support.
                            // Nothing is loaded; the adapter and renderer are stopped and the
                            // session enters ERROR (10) with H265_UNSUPPORTED.
                            if (media != null && !isImageMedia(media)) {
                                if (media.type != MediaType.WEB_PAGE && !((DecoderInfo) BitMatrix.detect().hevcDecoder).supported
                                        && isHevc(media.mimeType)) {
                                    currentMedia = media;
                                    positionMs = 0L;
                                    bufferedPositionMs = 0L;
                                    SeekTracker tracker = seekTracker;
                                    tracker.requestedMs = -1L;
                                    tracker.startedAtMs = 0L;
                                    tracker.source = SeekSource.UNKNOWN;
                                    videoSize = VideoFormat.DEFAULT;
                                    refreshCapabilities();
                                    stoppedRenderer = imageRenderer;
                                    imageStopToken = imageToken(imageRenderer, mediaGeneration, true);
                                    stoppedAdapter = adapter;
                                    stopToken = adapterToken(adapter, mediaGeneration, true);
                                    // stopIssued makes onStateChanged drop the adapter's STOPPED
                                    // answer to this stop.
                                    stopIssued = stoppedAdapter != null;
                                    error = new PlaybackError(ErrorCategory.FORMAT_UNSUPPORTED, "H265_UNSUPPORTED",
                                            "H.265/HEVC video is not supported on this device.", null, 1);
                                    errorCount += 1L;
                                    playbackStage = 10;
                                    state = playbackStage;
                                    errorEvent = createStateEvent(playbackStage);
                                    logStatus("error H265_UNSUPPORTED precheck");
                                    prepareAdapter = null;
                                    imageTarget = null;
                                    prepareToken = null;
                                    descriptor = null;
                                    targetSpeed = 1.0F;
                                    targetVolume = 1.0F;
                                    imageGeneration = 0L;
                                    strategy = 1;
                                    forceTcp = false;
                                    systemAudio = false;
                                    break prepared;
                                }
                            }
                            // Buffer profile, transport strategy, system audio, TCP use and
                            // descriptor come from liveConfig, given the previous media's
                            // liveness.
                            profile = liveConfig.resolveProfile(media, wasLive);
                            strategy = liveConfig.resolveStrategy(wasLive);
                            systemAudio = liveConfig.resolveSystemAudio(wasLive);
                            forceTcp = liveConfig.forceTcp();
                            descriptor = liveConfig.resolveDescriptor(wasLive);
                            currentMedia = media;
                            positionMs = 0L;
                            bufferedPositionMs = 0L;
                            playIntent = false;
                            SeekTracker tracker = seekTracker;
                            tracker.requestedMs = -1L;
                            tracker.startedAtMs = 0L;
                            tracker.source = SeekSource.UNKNOWN;
                            videoSize = VideoFormat.DEFAULT;
                            // Switching to any non-image media stops an image renderer.
                            stoppedRenderer = imageRenderer;
                            imageStopToken = imageToken(imageRenderer, mediaGeneration, true);
                            playbackStage = 2;
                            state = playbackStage;
                            logStatus(audio ? "prepare audio liveSystemAudio=" + systemAudio
                                    : "prepare video surface=" + (surface != null) + " liveSystemAudio=" + systemAudio);
                            refreshCapabilities();
                            boolean awaitSurface;
                            // Audio and web pages never wait for a surface. Video after other
                            // video, without the requirement, waits only for a surface that exists
                            // but is invalid; after an image, or with
                            // surfaceRequiredBeforePrepare, it waits unless a valid surface
                            // exists. Example: no surface after a video loads now; no surface
                            // after an image waits.
                            if (!audio && media.type != MediaType.WEB_PAGE) {
                                Surface current = surface;
                                awaitSurface = !(!wasImage && !surfaceRequiredBeforePrepare ? current == null || current.isValid()
                                        : current != null && current.isValid());
                            } else {
                                awaitSurface = false;
                            }
                            // The load goes ahead now; stopToken stays null because the same
                            // adapter takes the new media.
                            if (adapter != null && !adapterReleasePending && !awaitSurface) {
                                prepareAdapter = adapter;
                                prepareToken = currentToken(adapter);
                                targetSurface = audio ? null : surface;
                                targetSpeed = playbackSpeed;
                                targetVolume = volumeLevel;
                                stopToken = null;
                                stoppedAdapter = null;
                                errorEvent = null;
                                imageGeneration = 0L;
                                error = null;
                                imageTarget = null;
                            } else {
                                // Parked: takePendingVideo picks it up on attach, on release
                                // completion or on setSurface.
                                pendingVideoMedia = media;
                                pendingVideoSurfaceRefresh = awaitSurface && (wasImage || surfaceRequiredBeforePrepare || surface != null);
                                if (adapterReleasePending) {
                                    logStatus(audio ? "prepare audio awaiting previous adapter release"
                                            : "prepare video awaiting previous adapter release");
                                } else if (adapter == null && awaitSurface) {
                                    logStatus("prepare video awaiting adapter and visible surface");
                                } else if (adapter == null) {
                                    logStatus(audio ? "prepare audio awaiting adapter" : "prepare video awaiting adapter");
                                } else {
                                    logStatus("prepare video awaiting visible surface");
                                }
                                prepareAdapter = null;
                                stopToken = null;
                                stoppedAdapter = null;
                                error = null;
                                imageTarget = null;
                                errorEvent = null;
                                prepareToken = null;
                                targetSpeed = 1.0F;
                                targetVolume = 1.0F;
                                imageGeneration = 0L;
                            }
                        }
                    }
                }
            }
            // Stops run after both locks are released, with tokens built for the new generation.
            if (stoppedAdapter != null) {
                stoppedAdapter.setAnalyticsListener(stopToken);
            }
            if (stoppedRenderer != null) {
                stoppedRenderer.stopOnMain(imageStopToken);
            }
            // Every prepare that gets past the locks resets the video size listeners see, the
            // error path included.
            notifyVideoSize(VideoFormat.DEFAULT);
            if (error != null) {
                notifyError(errorEvent, error);
                notifyStateChanged(errorEvent);
            } else {
                emitState(state);
            }
            publishState();
            // An image is shown through a deferred task on the renderer's main thread, guarded by
            // a token of this generation.
            if (imageTarget != null) {
                MatchCondition showToken = imageToken(imageTarget, imageGeneration, false);
                ReceiverTask task = new ReceiverTask(imageTarget, imageGeneration, media, 7);
                imageTarget.runOnMain(new DeferredRunnable(imageTarget, showToken, imageGeneration, task, 1));
                return generation;
            }
            if (prepareAdapter != null) {
                boolean stillCurrent;
                // Another call may have replaced the adapter or media, or released the session,
                // since the locks were dropped; the surface is read again for the same reason.
                synchronized (this) {
                    stillCurrent = adapter == prepareAdapter && currentMedia == media && playbackStage != 11;
                    // A surface set since the decision above has already gone to the adapter; the load carries it too.
                    targetSurface = media.type == MediaType.AUDIO ? null : surface;
                }
                if (stillCurrent) {
                    PlaybackOptions options = new PlaybackOptions(wasLive, profile, strategy, forceTcp, systemAudio, descriptor);
                    // markStarted stamps startedGeneration, which callbacks and polling require; 0
                    // means the media went stale, and nothing is sent.
                    long started = markStarted(prepareAdapter, media, prepareToken);
                    if (started <= 0L) {
                        return generation;
                    }
                    prepareAdapter.loadMedia(plan.withWindow(0L, started), targetSurface, 0L, started,
                            adapterToken(prepareAdapter, started, false), options);
                    prepareAdapter.setVolume(targetVolume);
                    // Speed is sent when this call set it or when it differs from 1.0 by more than
                    // 0.001, so a normal-speed prepare skips the call.
                    if (applySpeed || Math.abs(targetSpeed - 1.0F) > 0.001F) {
                        prepareAdapter.setSpeedWithListener(targetSpeed, adapterToken(prepareAdapter, started, false));
                    }
                    boolean autoPlay;
                    // playIntent was cleared above, so this autoplays only if play() ran after the
                    // locks were released and the generation still holds; stages 8 to 11 skip it.
                    synchronized (this) {
                        autoPlay = adapter == prepareAdapter && currentMedia == media && mediaGeneration == started && playIntent
                                && playbackStage != 10 && playbackStage != 11 && playbackStage != 8 && playbackStage != 9;
                    }
                    if (autoPlay) {
                        prepareAdapter.removeListener(adapterToken(prepareAdapter, started, false));
                    }
                }
            }
            return generation;
        }
        return 0L;
    }

    /**
     * Fields are copied under the monitor so the config is consistent; images report no buffered
     * position, and null tracks or health become their defaults.
     */
    public final PlaybackConfig buildDiagnostics(SessionConfig2 tracks, CapabilityConfig health) {
        int kind;
        int state;
        VideoFormat size;
        long surfaceGen;
        boolean surfaceValid;
        int width;
        int height;
        long bindCount;
        long buffering;
        long buffered;
        boolean owned;
        String status;
        QualityEnhancementState caps;
        synchronized (this) {
            kind = adapterKind;
            state = playbackStage;
            size = videoSize;
            surfaceGen = surfaceGeneration;
            Surface current = surface;
            surfaceValid = current != null && current.isValid();
            width = surfaceWidth;
            height = surfaceHeight;
            bindCount = surfaceBindCount;
            buffering = bufferingCount;
            if (isImageMedia(currentMedia)) {
                buffered = 0L;
            } else {
                buffered = bufferedPositionMs;
            }
            owned = surfaceOwnedByPlayer;
            status = lastStatusMessage;
            caps = capabilities;
        }
        SessionConfig2 resolvedTracks = tracks == null ? SessionConfig2.DEFAULT : tracks;
        CapabilityConfig resolvedHealth = health == null ? CapabilityConfig.DEFAULT : health;
        return new PlaybackConfig(kind, state, size, surfaceGen, surfaceValid, width, height, bindCount, buffering, buffered, owned,
                status, caps, resolvedTracks, resolvedHealth);
    }

    /**
     * Caller holds the monitor. Moves stage 2 or 4 to PLAYING (5) when the adapter, media and
     * started generation are current, play was asked for and no seek is in progress at this
     * position.
     */
    public final boolean promoteToPlaying(PlayerAdapter target, MediaSource2 media, long position) {
        if (adapter == target && currentMedia == media && startedGeneration == mediaGeneration && !isImageMedia(currentMedia)
                && playIntent && !seekTracker.isSeekInProgress(position, System.currentTimeMillis())
                && (playbackStage == 2 || playbackStage == 4)) {
            // After switching video, wait until the position leaves the previous media's position.
            if (resumeHoldGeneration == mediaGeneration && !firstFrameRendered) {
                // Example: the old video stood at 90000 ms; a report of 89500 is at or above
                // 89000, so nothing changes, while 1200 clears the hold and promotes. A hold
                // position of 0 just clears the hold.
                long holdPosition = resumeHoldPositionMs;
                if (holdPosition <= 0L) {
                    resumeHoldGeneration = 0L;
                } else {
                    if (position >= Math.max(0L, holdPosition - 1000L)) {
                        return false;
                    }
                    resumeHoldGeneration = 0L;
                    resumeHoldPositionMs = 0L;
                }
            }
            playbackStage = 5;
            logStatus("state PLAYING position-poll");
            return true;
        }
        return false;
    }

    /**
     * Announces the seek, then hands it to executorQueue as task 22. request.startMs holds the
     * media generation and maxRetryMs the seek id, as createDlnaSeek and seek fill them.
     */
    public final boolean dispatchSeekAsync(SessionConfig request) {
        if (request == null) {
            return false;
        }
        if (!announceSeek(request)) {
            return false;
        }
        // The executor refuses once release() has shut it down; the tracker is reset if it still
        // holds this seek, so it no longer tracks a seek that will not run.
        if (!executorQueue.tryExecute(new SessionTask(this, request, 22))) {
            synchronized (this) {
                SeekTracker tracker = seekTracker;
                if (tracker.matchesSeek(request.maxRetryMs, request.startMs)) {
                    tracker.requestedMs = -1L;
                    tracker.startedAtMs = 0L;
                    tracker.source = SeekSource.UNKNOWN;
                    tracker.resetSeek();
                }
            }
            logAndPublish("seek async ignored reason=executor-released source=" + request.seekSource);
            return false;
        }
        return true;
    }

    /**
     * Each change of adapter or generation resets the stored config to DEFAULT.
     */
    public final void updateAdapterSnapshot() {
        adapterRef.set(new QueuedItem(adapter, mediaGeneration, CapabilityConfig.DEFAULT));
    }

    /**
     * Caller holds the monitor; the conditions of promoteToPlaying without the seek check, plus no
     * replay reset in progress.
     */
    public final boolean canDetectPlaying() {
        return adapter != null && currentMedia != null && startedGeneration == mediaGeneration && !isImageMedia(currentMedia)
                && playIntent && !replayResetting && (playbackStage == 2 || playbackStage == 4);
    }

    /**
     * The mode, profile and transport labels come from liveConfig's current codes; callers hold
     * the monitor.
     */
    public final void updatePlaybackInfo(PositionReport report) {
        playbackInfo = new PlaybackInfo(currentMedia, report, CastHelpers.latencyModeName(liveConfig.modeCode()),
                Labels.profileName(liveConfig.profileCode()), CastHelpers.transportModeName(liveConfig.strategyCode()));
    }

    /**
     * End of a grace stop, called with the token requestStop scheduled. Only the latest grace
     * proceeds: the session enters STOPPED (8), holds the transport and builds stop work. Before
     * sending it, adapterLock and the monitor are taken again; a prepare or play in between raises
     * stopGraceGeneration or changes the stage, and then nothing is stopped, so new media is not
     * stopped by an old grace.
     */
    public final void finishStopGrace(long token) {
        VideoFormat size;
        Object work;
        ManifestIndex event;
        synchronized (this) {
            if (!stopGracePending || token != stopGraceGeneration) {
                return;
            }
            stopGracePending = false;
            stopIssued = true;
            restoreState = null;
            pendingVideoMedia = null;
            pendingVideoAutoPlay = false;
            pendingVideoSurfaceRefresh = false;
            playIntent = false;
            playbackStage = 8;
            size = videoSize = VideoFormat.DEFAULT;
            holdTransport();
            refreshCapabilities();
            logStatus("stop exit grace finished");
            work = createStopWork();
            event = createStateEvent(8);
        }
        // Holding adapterLock keeps prepare from running between the check and the stop.
        synchronized (adapterLock) {
            synchronized (this) {
                if (token != stopGraceGeneration || playbackStage != 8) {
                    return;
                }
            }
            dispatchPendingWork(work);
        }
        notifyVideoSize(size);
        notifyStateChanged(event);
        publishState();
    }

    /**
     * Tells listeners a seek was requested, then moves the tracker from phase 2 to 3 if the
     * adapter, media and generation still match and the tracker holds this seek id. Returns
     * whether it moved; seek and dispatchSeekAsync go on only then. A handle whose scope is no
     * longer ready ends it at once.
     */
    public final boolean announceSeek(SessionConfig request) {
        BitMatrix handle = request.matrix;
        boolean announced = false;
        if (handle != null && !handle.isReady()) {
            return false;
        }
        // Listeners hear the request even when the checks below fail.
        notifySeekEvent(new SeekResult(request.bufferMs, request.retryMs, request.seekSource, SeekPhase.SEEK_REQUESTED,
                request.timeoutMs, request.startMs, request.maxRetryMs, ""));
        synchronized (this) {
            if (adapter == request.adapter && currentMedia == request.source && mediaGeneration == request.startMs) {
                BitMatrix current = request.matrix;
                if (current == null || current.isReady()) {
                    SeekTracker tracker = seekTracker;
                    if (tracker.matchesSeek(request.maxRetryMs, tracker.expectedMs) && tracker.state == 2) {
                        tracker.state = 3;
                        announced = true;
                    }
                }
            }
            if (announced) {
                logStatus("seek announced id=" + request.maxRetryMs + " generation=" + request.startMs + " position="
                        + request.bufferMs);
            }
        }
        if (announced) {
            publishState();
        }
        return announced;
    }

    public final synchronized long getAdapterGeneration() {
        return adapterGeneration;
    }

    /**
     * event.timestamp is the generation, revision the media and mode the stage, as
     * createStateEvent fills them; an event is dropped once any of these has moved on, so a
     * superseded state is not delivered late. A delivered event also starts or stops position
     * polling.
     */
    public final void notifyStateChanged(ManifestIndex event) {
        if (event != null && ((SessionFlags) event.orderedEntries).isReady()) {
            synchronized (this) {
                if (event.timestamp != mediaGeneration || (MediaSource2) event.revision != currentMedia
                        || event.mode != playbackStage) {
                    return;
                }
            }
            updatePolling(event.mode);
            for (PlayerListener listener : (ArrayList<PlayerListener>) listeners.snapshot()) {
                listener.onManifest(event);
            }
        }
    }

    /**
     * The adapter is read outside the monitor; the cached value is stored only if the adapter and
     * media did not change meanwhile.
     */
    public final long getBufferedPosition() {
        long buffered;
        PlayerAdapter current;
        MediaSource2 media;
        int state;
        boolean timeline;
        synchronized (this) {
            boolean image = isImageMedia(currentMedia);
            buffered = 0L;
            if (image) {
                return 0L;
            }
            current = adapter;
            media = currentMedia;
            state = playbackStage;
            timeline = hasTimeline();
        }
        if (PlaybackRules.hasNoTimeline(media, state, timeline)) {
            return 0L;
        }
        if (current != null) {
            buffered = current.getBufferedPosition();
        }
        synchronized (this) {
            if (current == adapter) {
                MediaSource2 latest = currentMedia;
                if (media == latest && !isImageMedia(latest)) {
                    bufferedPositionMs = buffered;
                }
            }
        }
        return buffered;
    }

    /**
     * Listeners get metadata only when generation, render attempt, surface generation or
     * capabilities differ from the last snapshot, so repeated publishState calls do not repeat it.
     */
    public final void publishInfoSnapshot() {
        InfoSnapshot snapshot;
        synchronized (this) {
            long generation = mediaGeneration;
            long attempt = renderAttempt;
            long surfaceGen = surfaceGeneration;
            snapshot = new InfoSnapshot(this, generation, attempt, surfaceGen, capabilities);
            InfoSnapshot previous = lastInfoSnapshot;
            if (previous != null && this == (PlaybackSession) previous.session && generation == previous.generation
                    && attempt == previous.renderAttempt && surfaceGen == previous.surfaceGeneration
                    && sameCapabilities((QualityEnhancementState) snapshot.capabilities,
                    (QualityEnhancementState) previous.capabilities)) {
                return;
            }
            lastInfoSnapshot = snapshot;
        }
        for (PlayerListener listener : (ArrayList<PlayerListener>) listeners.snapshot()) {
            listener.onMetadata(snapshot);
        }
    }

    /**
     * Images get a zero-length decision. In ERROR, the decision onError froze for this generation
     * is returned. Without a timeline a zero-duration decision is used; otherwise buildWindow asks
     * the adapter. Both paths update capabilities through applyDecision.
     */
    public final PlaybackDecision getPlaybackDecision() {
        MediaSource2 media;
        PlayerAdapter current;
        int state;
        boolean timeline;
        synchronized (this) {
            media = currentMedia;
            if (isImageMedia(media)) {
                return PlaybackDecision.decide(0L, media);
            }
            if (playbackStage == 10 && errorDecision != null && errorDecisionGeneration == mediaGeneration) {
                return errorDecision;
            }
            current = adapter;
            state = playbackStage;
            timeline = hasTimeline();
        }
        if (PlaybackRules.hasNoTimeline(media, state, timeline)) {
            PlaybackDecision decision = PlaybackDecision.decideForSource(media, 0L, false, false, isVodClassified(media));
            applyDecision(media, current, decision);
            return decision;
        }
        PlaybackDecision decision = buildWindow(media, current);
        applyDecision(media, current, decision);
        return decision;
    }

    /**
     * Records a seek from a DLNA controller and returns the request for dispatchSeekAsync, or
     * null. A non-null scope must be the session's ready scope, with an attached adapter, current
     * non-web media and no pending release. Error, release, completion and images refuse it.
     * positionMs takes the target at once; a null scope gives a request without a handle, so
     * executeSeek builds an adapter token instead.
     */
    public final SessionConfig createDlnaSeek(long position, SessionFlags scope) {
        SeekSource source = SeekSource.DLNA_SEEK;
        synchronized (this) {
            if (scope != null) {
                if (playbackMode != scope || !scope.isReady() || adapter == null) {
                    return null;
                }
                MediaSource2 media = currentMedia;
                if (media == null || adapterReleasePending || media.type == MediaType.WEB_PAGE) {
                    return null;
                }
            }
            if (playbackStage != 10 && playbackStage != 11 && !isImageMedia(currentMedia)) {
                if (playbackStage == 9) {
                    logStatus("seek async ignored reason=completed source=" + source);
                    return null;
                }
                EligibilityChecker.requireAdapter(adapter);
                long max = Math.max(0L, position);
                positionMs = max;
                long now = System.currentTimeMillis();
                // beginSeek starts a tracked seek for this generation; its sequence is the id that
                // announceSeek and executeSeek match.
                SequenceToken ticket = seekTracker.beginSeek(max, source, now, mediaGeneration);
                logStatus("seek async-recorded id=" + ticket.sequence + " source=" + source + " position=" + max);
                MediaSource2 media = currentMedia;
                long duration = MediaSourceUtils.resolveDuration(media == null ? 0L : media.durationMs, media);
                PlayerAdapter target = adapter;
                MediaSource2 targetMedia = currentMedia;
                long generation = mediaGeneration;
                long id = ticket.sequence;
                BitMatrix handle;
                if (scope == null) {
                    handle = null;
                } else {
                    MatchCondition token = currentToken(adapter);
                    handle = new BitMatrix(token, scope, false);
                }
                return new SessionConfig(target, targetMedia, generation, max, now, source, duration, id, handle);
            }
            return null;
        }
    }

    public final synchronized MediaSource2 getCurrentMedia() {
        return currentMedia;
    }

    /**
     * Skipped if the media or adapter changed since the decision was built; only a real capability
     * change is logged and published.
     */
    public final void applyDecision(MediaSource2 media, PlayerAdapter target, PlaybackDecision decision) {
        boolean unchanged;
        synchronized (this) {
            if (currentMedia != media || adapter != target || isImageMedia(currentMedia)) {
                return;
            }
            QualityEnhancementState previous = capabilities;
            applyCapabilities(decision);
            unchanged = sameCapabilities(previous, capabilities);
            if (!unchanged) {
                logStatus(capabilities.describe());
            }
        }
        if (!unchanged) {
            publishState();
        }
    }

    public final synchronized int getAdapterKind() {
        return adapterKind;
    }

    /**
     * Ends the session for good (stage 11). Raising attachSequence and clearing the release tokens
     * makes pending attaches and release completions return early. The adapter and renderer are
     * released outside the monitor, the renderer by command 3 on its main thread, and the three
     * executors are shut down, so later async seeks are refused.
     */
    public final void release() {
        checkScope(SessionFlags.EMPTY, false);
        PlayerAdapter released;
        ImageRenderer renderer;
        VideoFormat size;
        int state;
        synchronized (this) {
            cancelStopGrace();
            attachSequence += 1L;
            adapterReleasePending = false;
            pendingReleaseTokens.clear();
            attachingAdapter = null;
            attachingCallback = null;
            attachGeneration = 0L;
            releaseTransportHold();
            released = adapter;
            renderer = imageRenderer;
            adapter = null;
            updateAdapterSnapshot();
            playbackInfo = PlaybackInfo.EMPTY;
            canvasState = CanvasState.EMPTY;
            playerState = ViewportConfig.DEFAULT;
            imageRenderer = null;
            restoreState = null;
            clearPendingImage();
            pendingVideoMedia = null;
            pendingVideoAutoPlay = false;
            pendingVideoSurfaceRefresh = false;
            playIntent = false;
            playbackStage = 11;
            videoSize = VideoFormat.DEFAULT;
            refreshCapabilities();
            size = videoSize;
            state = playbackStage;
        }
        notifyVideoSize(size);
        emitState(state);
        if (released != null) {
            released.setErrorListener(null);
            released.release();
        }
        if (renderer != null) {
            renderer.session = null;
            renderer.runOnMain(new CommandTask(renderer, 3));
        }
        stopGraceTimer.shutdownByMode();
        executorQueue.shutdownNow();
        eventQueue.shutdownNow();
    }

    /**
     * Zero for images and for media without a timeline; otherwise the adapter's duration, resolved
     * against the media.
     */
    public final long getDuration() {
        PlayerAdapter current;
        MediaSource2 media;
        int state;
        boolean timeline;
        synchronized (this) {
            if (isImageMedia(currentMedia)) {
                return 0L;
            }
            current = adapter;
            media = currentMedia;
            state = playbackStage;
            timeline = hasTimeline();
        }
        if (PlaybackRules.hasNoTimeline(media, state, timeline)) {
            return 0L;
        }
        return MediaSourceUtils.resolveDuration(MediaSourceUtils.resolveStats(current).durationMs, media);
    }

    /**
     * Guarded by the listener list's own lock, not the session's.
     */
    public final void removeListener(PlayerListener listener) {
        ListenerList list = listeners;
        synchronized (list) {
            ((ArrayList) list.items).remove(listener);
        }
    }

    public final float getAdapterSpeed() {
        PlayerAdapter current;
        synchronized (this) {
            current = adapter;
        }
        return MediaSourceUtils.resolveStats(current).speed;
    }

    /**
     * True when the config must not be loaded. A changed adapter or media, or a released session,
     * drops it. For video, config.positionMs holds the surface generation captured when it was
     * built; if the surface or its generation changed, or the surface went invalid, the media is
     * parked again with a surface refresh, keeping its snapshot and autoplay.
     */
    public final boolean requeueIfSurfaceStale(RenderConfig config) {
        synchronized (this) {
            if (adapter != config.adapter || currentMedia != config.source || playbackStage == 11) {
                return true;
            }
            if (isVideoMedia(config.source)) {
                Surface current = surface;
                boolean valid = current != null && current.isValid();
                Surface captured = config.surface;
                if (captured == surface && config.positionMs == surfaceGeneration && (captured == null || captured.isValid())) {
                    return false;
                }
                pendingVideoMedia = config.source;
                pendingVideoAutoPlay = config.visible;
                pendingVideoSurfaceRefresh = true;
                restoreState = config.snapshot;
                logStatus("video prepare requeued stale surface capturedGeneration=" + config.positionMs
                        + " currentGeneration=" + surfaceGeneration + " currentValid=" + valid);
                return true;
            }
        }
        return false;
    }

    /**
     * Without a renderer in the holder's snapshot, the default viewport is reported.
     */
    public final ViewportConfig getViewportConfig() {
        ImageRenderer renderer = ((SessionEndpoint) mediaSessionHolder.host).snapshot().source;
        return renderer == null ? ViewportConfig.DEFAULT : playerState;
    }

    /**
     * Guarded by liveConfig's own lock; stop and finishStopGrace call it while also holding the
     * session's monitor.
     */
    public final void holdTransport() {
        LiveTransportConfig config = liveConfig;
        synchronized (config) {
            config.setHeld(true);
        }
    }

    public final long getMediaGeneration() {
        return mediaGeneration;
    }

    public final void releaseTransportHold() {
        LiveTransportConfig config = liveConfig;
        synchronized (config) {
            config.setHeld(false);
        }
    }

    public final synchronized float getPlaybackSpeed() {
        return playbackSpeed;
    }

    /**
     * Reapplies a snapshot, as switchAdapter does. Media, speed, volume and position are taken
     * from it. An image goes straight to 5 or 3. Other media enters 2 and either loads now through
     * buildRestoreConfig or waits in pendingVideoMedia for the release or a valid surface;
     * onStateChanged finishes the restore when the adapter reports ready.
     */
    public final void restoreMedia(PlaybackSnapshot snapshot, SessionFlags scope) {
        if (snapshot == null) {
            return;
        }
        if (snapshot.media == null) {
            return;
        }
        boolean publish;
        RenderConfig config;
        int state;
        synchronized (this) {
            if (!scope.isReady()) {
                return;
            }
            currentMedia = snapshot.media;
            playbackSpeed = snapshot.speed;
            volumeLevel = snapshot.volume;
            positionMs = Math.max(0L, snapshot.positionMs);
            boolean image = isImageMedia(currentMedia);
            publish = false;
            config = null;
            if (image) {
                restoreState = null;
                playbackStage = snapshot.playing ? 5 : 3;
                state = playbackStage;
            } else {
                restoreState = snapshot;
                clearPendingImage();
                pendingVideoMedia = null;
                pendingVideoAutoPlay = false;
                pendingVideoSurfaceRefresh = false;
                playbackStage = 2;
                state = playbackStage;
                boolean awaitSurface;
                // The rule differs from prepare's: with surfaceRequiredBeforePrepare it waits
                // unless the surface is valid, otherwise only for a surface that exists but is
                // invalid.
                if (isVideoMedia(currentMedia)) {
                    Surface current = surface;
                    awaitSurface = surfaceRequiredBeforePrepare ? current == null || !current.isValid()
                            : current != null && !current.isValid();
                } else {
                    awaitSurface = false;
                }
                if (!adapterReleasePending && !awaitSurface) {
                    config = buildRestoreConfig(snapshot);
                } else {
                    pendingVideoMedia = currentMedia;
                    pendingVideoAutoPlay = snapshot.playing;
                    pendingVideoSurfaceRefresh = awaitSurface;
                    logStatus(awaitSurface ? "restore video awaiting valid surface" : "restore video awaiting previous adapter release");
                    publish = true;
                }
            }
        }
        emitState(state);
        applyPendingVideo(config);
        if (config != null || publish) {
            publishState();
        }
    }

    /**
     * Polls the adapter after detectCompletion and trackSeekProgress. Three monitor sections
     * surround the adapter read, each checking isTimingCurrent, so timing from a replaced adapter
     * or media gives the empty report with targets -1. Position is stored only when positive,
     * promotion happens only when it is reliable, and the seek target is cleared once evaluateSeek
     * reports nothing pending.
     */
    public final PositionReport pollPosition() {
        detectCompletion();
        trackSeekProgress();
        long lastPosition;
        int state;
        boolean timeline;
        PlayerAdapter current;
        MediaSource2 media;
        long generation;
        synchronized (this) {
            if (isImageMedia(currentMedia) || startedGeneration != mediaGeneration) {
                return new PositionReport(0L, 0L, 0L, -1L, -1L, SeekSource.UNKNOWN);
            }
            current = adapter;
            lastPosition = positionMs;
            media = currentMedia;
            state = playbackStage;
            generation = mediaGeneration;
            timeline = hasTimeline();
        }
        if (PlaybackRules.hasNoTimeline(media, state, timeline)) {
            return new PositionReport(0L, 0L, 0L, -1L, -1L, SeekSource.UNKNOWN);
        }
        PlaybackTiming timing = MediaSourceUtils.resolveStats(current);
        long position = timing.positionMs;
        long duration = MediaSourceUtils.resolveDuration(timing.durationMs, media);
        PlaybackDecision decision;
        if (current == null) {
            decision = PlaybackDecision.decide(duration, media);
        } else {
            decision = PlaybackDecision.decideForSource(media, duration, timing.live, timing.seekable, false);
        }
        PositionEstimate estimate;
        synchronized (this) {
            if (!isTimingCurrent(current, media, generation, timing)) {
                return new PositionReport(0L, 0L, 0L, -1L, -1L, SeekSource.UNKNOWN);
            }
            estimate = seekTracker.evaluateSeek(position, lastPosition, System.currentTimeMillis(), true);
        }
        boolean promoted;
        boolean changed;
        synchronized (this) {
            boolean stillCurrent = isTimingCurrent(current, media, generation, timing);
            promoted = false;
            if (stillCurrent) {
                if (position > 0L) {
                    positionMs = position;
                    if (!timing.positionUnreliable) {
                        promoted = promoteToPlaying(current, media, position);
                    }
                }
                QualityEnhancementState previous = capabilities;
                applyCapabilities(decision);
                boolean same = sameCapabilities(previous, capabilities);
                changed = !same;
                if (!same) {
                    logStatus(capabilities.describe());
                }
                if (!estimate.pending) {
                    SeekTracker tracker = seekTracker;
                    tracker.requestedMs = -1L;
                    tracker.startedAtMs = 0L;
                    tracker.source = SeekSource.UNKNOWN;
                }
                updatePlaybackInfo(new PositionReport(estimate.position, position, duration, estimate.targetPosition,
                        estimate.targetTime, estimate.source));
            } else {
                changed = false;
            }
        }
        if (promoted) {
            emitState(5);
        }
        if (changed || promoted) {
            publishState();
        }
        return new PositionReport(estimate.position, position, duration, estimate.targetPosition, estimate.targetTime,
                estimate.source);
    }

    /**
     * Sets a speed and plays, only for started non-image media on a free adapter in stages 3 to 6
     * with no parked video or restore. Both calls carry one handle tied to the scope; the result
     * is whether that scope was still ready after them.
     */
    public final boolean resumeWithSpeed(float speed, SessionFlags scope) {
        PlayerAdapter target;
        BitMatrix handle;
        ready: {
            synchronized (this) {
                if (scope != null && scope.isReady() && playbackMode.isReady()) {
                    MediaSource2 media = currentMedia;
                    if (media != null && !isImageMedia(media) && adapter != null && !adapterReleasePending
                            && pendingVideoMedia == null && restoreState == null && startedGeneration == mediaGeneration
                            && (playbackStage == 6 || playbackStage == 3 || playbackStage == 5 || playbackStage == 4)) {
                        target = adapter;
                        MatchCondition token = currentToken(target);
                        handle = new BitMatrix(token, scope, false);
                        playbackSpeed = speed;
                        break ready;
                    }
                }
                return false;
            }
        }
        target.setSpeedWithListener(speed, handle);
        target.removeListener(handle);
        return handle.isReady();
    }

    /**
     * Uses the stored position without asking the adapter; the duration comes from the media.
     */
    public final PositionReport getPositionReport() {
        PositionReport report;
        synchronized (this) {
            if (!isImageMedia(currentMedia)) {
                PositionEstimate estimate = seekTracker.evaluateSeek(0L, positionMs, System.currentTimeMillis(), false);
                MediaSource2 media = currentMedia;
                long duration = MediaSourceUtils.resolveDuration(media == null ? 0L : media.durationMs, media);
                return new PositionReport(estimate.position, Math.max(0L, positionMs), duration, estimate.targetPosition,
                        estimate.targetTime, estimate.source);
            }
            report = new PositionReport(0L, 0L, 0L, -1L, -1L, SeekSource.UNKNOWN);
        }
        return report;
    }

    /**
     * Reloads the current video at its position after an output error (severity 3). One retry is
     * accepted per pair of media and surface generations; a second error on the same surface is
     * rejected and becomes a normal error. A snapshot of position, speed, volume and playing is
     * staged, startedGeneration is cleared so callbacks of the failed load are ignored, and the
     * load goes out now if the surface fits, otherwise on the next setSurface.
     */
    public final boolean retryVideoOutput(long adapterGen, long generation, PlaybackError error) {
        ManifestIndex event;
        RenderConfig config;
        synchronized (this) {
            long currentAdapterGen = adapterGeneration;
            if (adapterGen != currentAdapterGen || generation != mediaGeneration || stopGracePending || isImageMedia(currentMedia)
                    || !isVideoMedia(currentMedia) || adapter == null || playbackStage == 11) {
                return false;
            }
            if (duplicateRetryGeneration == mediaGeneration && duplicateRetrySurfaceGeneration == surfaceGeneration) {
                logStatus("output retry rejected duplicate code=" + error.code + " surfaceGeneration=" + surfaceGeneration);
                return false;
            }
            duplicateRetryGeneration = mediaGeneration;
            duplicateRetrySurfaceGeneration = surfaceGeneration;
            boolean autoPlay = playIntent || playbackStage == 5 || playbackStage == 4;
            restoreState = new PlaybackSnapshot(currentMedia, Math.max(0L, positionMs), playbackSpeed, volumeLevel, autoPlay);
            pendingVideoMedia = currentMedia;
            pendingVideoAutoPlay = autoPlay;
            pendingVideoSurfaceRefresh = true;
            startedGeneration = -1L;
            playbackStage = 2;
            event = createStateEvent(playbackStage);
            beginRenderAttempt("retry current video output");
            Surface current = surface;
            logStatus("output retry staged code=" + error.code + " surfaceGeneration=" + surfaceGeneration
                    + " surfaceValid=" + (current != null && current.isValid()));
            config = takePendingVideo("output retry current surface");
        }
        notifyStateChanged(event);
        publishState();
        applyPendingVideo(config);
        return true;
    }

    public final synchronized long getRenderAttempt() {
        return renderAttempt;
    }

    /**
     * Asks the adapter only while awaiting a first frame. Runtime and linkage errors from the
     * adapter give EMPTY. The report is used only if adapter, media generation, adapter
     * generation, render attempt and surface generation all still match afterwards, and it is for
     * this generation with a reliable position.
     */
    public final PlaybackTiming getRenderReport() {
        PlayerAdapter current;
        long generation;
        long adapterGen;
        long attempt;
        long surfaceGen;
        synchronized (this) {
            if (!awaitingFirstFrame()) {
                return PlaybackTiming.EMPTY;
            }
            current = adapter;
            generation = mediaGeneration;
            adapterGen = adapterGeneration;
            attempt = renderAttempt;
            surfaceGen = surfaceGeneration;
        }
        PlaybackTiming report;
        try {
            if (current == null) {
                report = PlaybackTiming.EMPTY;
            } else {
                report = current.getMediaStatus();
            }
        } catch (RuntimeException | LinkageError e) {
            return PlaybackTiming.EMPTY;
        }
        synchronized (this) {
            if (current == adapter && generation == mediaGeneration && adapterGen == adapterGeneration && attempt == renderAttempt
                    && surfaceGen == surfaceGeneration && awaitingFirstFrame() && report != null) {
                boolean usable = generation > 0L && report.generation == generation && !report.positionUnreliable;
                if (!usable) {
                    report = PlaybackTiming.EMPTY;
                }
            } else {
                report = PlaybackTiming.EMPTY;
            }
        }
        return report;
    }

    /**
     * Synchronous seek. ERROR and images ignore it, and COMPLETED only publishes. buildWindow runs
     * outside the monitor and allowsPrefetch decides seekability; unseekable media is logged and
     * refused. The seek is then recorded if nothing changed, announced and dispatched on this
     * thread.
     */
    public final void seek(long position, SeekSource source) {
        PlayerAdapter target;
        MediaSource2 media;
        boolean completed;
        synchronized (this) {
            if (playbackStage == 10 || isImageMedia(currentMedia)) {
                return;
            }
            if (playbackStage == 9) {
                logStatus("seek ignored reason=completed source=" + source);
                completed = true;
                target = null;
                media = null;
            } else {
                EligibilityChecker.requireAdapter(adapter);
                target = adapter;
                media = currentMedia;
                completed = false;
            }
        }
        if (completed) {
            publishState();
            return;
        }
        PlaybackDecision decision = buildWindow(media, target);
        if (!decision.allowsPrefetch) {
            logAndPublish("seek ignored reason=not-seekable source=" + source + " type="
                    + (media == null ? "" : (Object) media.type) + " classification="
                    + Labels.classificationName(decision.decisionLevel));
            return;
        }
        long max = Math.max(0L, position);
        SessionConfig request;
        recorded: {
            synchronized (this) {
                if (playbackStage != 10 && playbackStage != 9 && adapter == target) {
                    MediaSource2 latest = currentMedia;
                    if (latest == media && !isImageMedia(latest)) {
                        positionMs = max;
                        long now = System.currentTimeMillis();
                        SequenceToken ticket = seekTracker.beginSeek(max, source, now, mediaGeneration);
                        logStatus("seek recorded id=" + ticket.sequence + " source=" + source + " position=" + max);
                        request = new SessionConfig(target, media, mediaGeneration, max, now, source,
                                Math.max(0L, MediaSourceUtils.resolveDuration(media == null ? 0L : media.durationMs, media)),
                                ticket.sequence, null);
                        break recorded;
                    }
                }
                return;
            }
        }
        if (announceSeek(request)) {
            executeSeek(request, "sync");
        }
    }

    public final int getPlaybackState() {
        synchronized (this) {
            return playbackStage;
        }
    }

    /**
     * Installs a new adapter or none. A replaced adapter gets a release token and a release
     * callback; while any token is outstanding, including from earlier swaps, the new adapter
     * waits and onAdapterReleased attaches it. Otherwise it is configured now. kind becomes
     * adapterKind; publishState skips track publishing for kind 2.
     */
    public final void setAdapter(PlayerAdapter newAdapter) {
        int kind = newAdapter == null ? 0 : newAdapter.getPlaybackState();
        PlayerAdapter previous;
        long sequence;
        long releaseToken;
        boolean noPendingRelease;
        SessionHandle callback;
        synchronized (this) {
            previous = adapter;
            adapter = newAdapter;
            updateAdapterSnapshot();
            adapterKind = kind;
            adapterGeneration += 1L;
            // The new sequence makes an attach queued for an earlier adapter return early.
            sequence = attachSequence + 1L;
            attachSequence = sequence;
            if (previous != null && previous != newAdapter) {
                releaseToken = releaseSequence + 1L;
                releaseSequence = releaseToken;
                pendingReleaseTokens.add(releaseToken);
            } else {
                releaseToken = 0L;
            }
            noPendingRelease = pendingReleaseTokens.isEmpty();
            adapterReleasePending = !noPendingRelease;
            if (newAdapter != null) {
                callback = new SessionHandle(this, adapterGeneration);
                attachingAdapter = newAdapter;
                attachingCallback = callback;
                attachGeneration = sequence;
                surfaceBindCount += 1L;
                logStatus(!noPendingRelease ? "adapter awaiting previous release" : "adapter attached");
            } else {
                attachingAdapter = null;
                attachingCallback = null;
                attachGeneration = 0L;
                callback = null;
            }
        }
        if (previous != null && previous != newAdapter) {
            previous.setErrorListener(null);
            previous.setReleaseCallback(new ReleaseCallback(this, releaseToken, previous, 0));
        }
        if (newAdapter == null) {
            publishState();
            return;
        }
        if (noPendingRelease) {
            attachAdapterWhenReady(newAdapter, callback, sequence);
        } else {
            publishState();
        }
    }

    public final synchronized long getSurfaceGeneration() {
        return surfaceGeneration;
    }

    /**
     * Records the message only; setSurface compares lastStatusMessage to see whether another
     * status was logged meanwhile. Most callers hold the monitor.
     */
    public final void logStatus(String status) {
        lastStatusMessage = status == null ? "" : status;
        System.currentTimeMillis();
        System.nanoTime();
    }

    public final synchronized VideoFormat getVideoSize() {
        return videoSize;
    }

    /**
     * Needs a primed snapshot from the holder, which is claimed first. With a bridge and a focused
     * window, the change goes to the bridge's service as a SetImageWindowFullscreen action
     * carrying the escaped window id and 1 or 0. Otherwise the canvas is rebuilt here: only the
     * focused window is marked focused and, if asked, fullscreen, and the result is published.
     */
    public final void setImageFullscreen(boolean fullscreen) {
        Delegate canvas = mediaSessionHolder;
        LoaderParams session = ((SessionEndpoint) canvas.host).snapshot();
        if (session.primed) {
            canvas.claim(session);
            CanvasState state = session.source.canvasState();
            WindowState focused = state.getFocusedWindow();
            CastReceiverSupport bridge = session.renderer;
            if (bridge != null && focused != null) {
                StringBuilder builder = new StringBuilder("<WindowId>");
                CastHelpers.appendEscaped(focused.windowId, "</WindowId><Fullscreen>", builder);
                String body = Builders.appendAndBuild(fullscreen ? "1" : "0", "</Fullscreen>", builder);
                CastExtensionService.sendAsync((CastExtensionService) bridge.delegate, "SetImageWindowFullscreen", body);
            } else {
                WindowState current = state.getFocusedWindow();
                CanvasState updated;
                if (current == null) {
                    updated = state;
                } else {
                    String id = current.windowId;
                    String fullscreenId = fullscreen ? id : "";
                    ArrayList windows = new ArrayList<>();
                    for (WindowState window : (List<WindowState>) state.windows) {
                        windows.add(window.withFocused(id.equals(window.windowId)).withFullscreen(fullscreen && id.equals(window.windowId)));
                    }
                    Object emptyCanvas = CanvasState.EMPTY;
                    updated = new CanvasState(state.canvasId, state.layout, state.windowCount, current.windowId, fullscreenId,
                            state.currentPageStart, state.itemCount, state.pageCount, state.effectiveWindowCountReason, state.revision, windows);
                }
                // The revision rises only when the content changed, and stops at Long.MAX_VALUE
                // instead of wrapping: 7 becomes 8.
                if (!updated.contentKey().equals(state.contentKey())) {
                    long revision = state.revision;
                    updated = updated.withRevision(revision != Long.MAX_VALUE ? 1L + revision : Long.MAX_VALUE);
                }
                canvas.publish(session, updated, session.positionUs, null);
            }
        }
    }

    /**
     * Caller holds the monitor. A timeline exists once a frame was drawn or the position or
     * buffered position is positive; until then duration, position and buffered position report 0.
     */
    public final boolean hasTimeline() {
        return firstFrameRendered || positionMs > 0L || bufferedPositionMs > 0L;
    }

    /**
     * Forces TCP transport with a content profile: 0 means 1, invalid profiles are ignored, 3, 4
     * and 2 pick their buffer policy and any other valid profile none. Mode and strategy become 2
     * and are marked overridden, so initialize keeps the strategy.
     */
    public final void forceTransportProfile(int profile) {
        if (profile == 0) {
            profile = 1;
        }
        if (!Labels.isValidProfile(profile)) {
            return;
        }
        LiveTransportConfig config = liveConfig;
        String message;
        synchronized (config) {
            BufferPolicy bufferProfile;
            if (profile == 3) {
                bufferProfile = BufferPolicy.REGULAR_LIVE;
            } else if (profile == 4) {
                bufferProfile = BufferPolicy.RELAXED;
            } else if (profile == 2) {
                bufferProfile = BufferPolicy.GAME_LIVE;
            } else {
                bufferProfile = BufferPolicy.DISABLED;
            }
            config.mode = 2;
            config.profile = bufferProfile;
            config.profileOverridden = true;
            config.strategy = 2;
            config.strategyOverridden = true;
            config.markChanged();
            message = "force tcp content profile=" + Labels.profileName(profile) + " minMs=" + bufferProfile.prefillMs
                    + " maxMs=" + bufferProfile.maxBufferMs;
        }
        logAndPublish(message);
    }

    public final synchronized boolean hasValidSurface() {
        Surface current = surface;
        return current != null && current.isValid();
    }

    /**
     * A fullscreen focused window gets a new published canvas whose zoom keeps factor, centre and
     * scale limits and changes only the mode; otherwise the mode goes straight to the renderer,
     * which applies its viewport before the holder refreshes.
     */
    public final void setImageTransform(int mode) {
        Delegate canvas = mediaSessionHolder;
        LoaderParams session = ((SessionEndpoint) canvas.host).snapshot();
        if (session.primed) {
            canvas.claim(session);
            ImageRenderer renderer = session.source;
            CanvasState state = renderer.canvasState();
            if (state.fullscreenWindowId.length() > 0 && state.getFocusedWindow() != null) {
                ZoomState transform = state.getFocusedWindow().zoom;
                Object defaultTransform = ZoomState.DEFAULT;
                float centerX = transform.centerX;
                float centerY = transform.centerY;
                float minScale = transform.minScale;
                float maxScale = transform.maxScale;
                float zoomFactor = transform.zoomFactor;
                canvas.publish(session, state.withUpdatedWindow(new ZoomState(mode, zoomFactor, centerX, centerY, minScale, maxScale)),
                        session.positionUs, null);
            } else {
                renderer.transform.setScaleMode(mode);
                renderer.applyViewport(true);
                canvas.refresh(session);
            }
        }
    }

    /** Starts a local zoom gesture on the shown image: the image is claimed for it. */
    public final void beginTransform() {
        LoaderParams params = ((SessionEndpoint) mediaSessionHolder.host).snapshot();
        if (params.primed) {
            mediaSessionHolder.claim(params);
        }
    }

    /**
     * Ends a local gesture that committed nothing: a fullscreen window shows its published zoom
     * again, otherwise the canvas is read back from the renderer.
     */
    public final void endTransform() {
        LoaderParams params = ((SessionEndpoint) mediaSessionHolder.host).snapshot();
        // Without a primed snapshot and a renderer nothing was claimed, so there is nothing to
        // end.
        if (!params.primed || params.source == null) {
            return;
        }
        CanvasState canvas = mediaSessionHolder.currentCanvas();
        WindowState focused = canvas.getFocusedWindow();
        if (canvas.fullscreenWindowId.length() > 0 && focused != null) {
            mediaSessionHolder.applyViewport(focused.zoom, 0L);
        } else {
            mediaSessionHolder.refresh(params);
        }
    }

    /** A forwarded touch that was cancelled ends its transform without a commit. */
    public final void cancelTouch() {
        endTransform();
    }

    /**
     * Captures the session's scope as it is now; kind 2 marks image tokens, while adapterToken
     * uses 1.
     */
    public final MatchCondition imageToken(ImageRenderer renderer, long generation, boolean stopping) {
        SessionFlags scope = playbackMode;
        return new MatchCondition(this, renderer, generation, stopping, scope, 2);
    }

    /**
     * Swaps the image renderer. If the replaced renderer was showing an image in stages 2 to 6
     * with nothing queued, that image is queued again, to play if the stage was 5. The new
     * renderer is wired to the session, its observers and rendererHost; the old one is detached
     * and shut by command 3; a queued request is then dispatched by kind.
     */
    public final void setImageRenderer(ImageRenderer renderer) {
        ImageRenderer previous;
        synchronized (this) {
            previous = imageRenderer;
            imageRenderer = renderer;
            // The photo shown or loading in the renderer shut down below waits for the next one.
            if (previous != null && previous != renderer && pendingImageRequest == null && isImageMedia(currentMedia)
                    && playbackStage >= 2 && playbackStage <= 6) {
                pendingImageRequest = new LoadRequest(null, 1, currentMedia, null, 0, 0, "", 0, null,
                        playbackStage == 5, mediaGeneration);
            }
        }
        if (renderer != null) {
            renderer.session = this;
            renderer.observers = rendererObservers;
            // The sync engine's handler (rendererHost) hears the frames this renderer draws.
            renderer.decoder = rendererHost;
        }
        LoadRequest request = null;
        if (previous != null && previous != renderer) {
            previous.session = null;
            previous.runOnMain(new CommandTask(previous, 3));
        }
        synchronized (this) {
            // Only if no later call has replaced the renderer meanwhile.
            if (imageRenderer == renderer) {
                request = takePendingImage();
            }
        }
        if (request != null) {
            ImageRenderer target = request.renderer;
            if (target != null) {
                long generation = request.generation;
                MatchCondition token = imageToken(target, generation, false);
                if (token.isReady()) {
                    CanvasState canvas = request.canvas;
                    int kind = request.kind;
                    // Kind 2 loads a list of items; the canvas is applied before and again after
                    // loadItems.
                    if (kind == 2) {
                        if (canvas != null) {
                            SessionTask task = new SessionTask(target, canvas, 2);
                            target.runOnMain(new PlayerTaskRunnable(29, target, token, task));
                        }
                        String title = request.title;
                        long requestGeneration = request.generation;
                        request.renderer.loadItems(request.items, request.startIndex, request.count, title, requestGeneration, token);
                        if (canvas != null) {
                            SessionTask task = new SessionTask(target, canvas, 2);
                            target.runOnMain(new PlayerTaskRunnable(29, target, token, task));
                        }
                    } else if (kind == 3) {
                        long requestGeneration = request.generation;
                        ImageRenderer groupRenderer = request.renderer;
                        ArrayList items = request.items;
                        int fitMode = request.fitMode;
                        if (items != null && !items.isEmpty()) {
                            PrepareQueueTask task = new PrepareQueueTask(groupRenderer, requestGeneration, items, fitMode, canvas);
                            groupRenderer.runOnMain(new DeferredRunnable(groupRenderer, token, requestGeneration, task, 1));
                        }
                    } else {
                        if (canvas != null) {
                            SessionTask task = new SessionTask(target, canvas, 2);
                            target.runOnMain(new PlayerTaskRunnable(29, target, token, task));
                        }
                        MediaSource2 media = request.media;
                        ReceiverTask task = new ReceiverTask(target, generation, media, 7);
                        target.runOnMain(new DeferredRunnable(target, token, generation, task, 1));
                    }
                    // Command 4 is the same play command play() sends.
                    if (request.autoPlay) {
                        CommandTask task = new CommandTask(target, 4);
                        target.runOnMain(new PlayerTaskRunnable(29, target, token, task));
                    }
                }
            }
        }
        if (request != null) {
            publishState();
        }
    }

    /**
     * The epoch an external controller sees its state in: the media generation, and the count of
     * state events within it (both truncated to 32 bits).
     */
    public final synchronized PlaybackEpoch getEpoch() {
        // The int casts keep the low 32 bits, so generation 4294967301 reads as 5.
        return new PlaybackEpoch((int) mediaGeneration, (int) stateEventSequence);
    }

    /**
     * What an external controller may do with the current media: live sources and streams take
     * no seek (and only rate 1); other media can be sought once it has a timeline.
     */
    public final synchronized PlaybackCapabilities getCapabilities() {
        boolean live = currentMedia != null
                && (PlaybackDecision.isLiveSource(currentMedia) || PlaybackDecision.isLiveStream(currentMedia));
        return new PlaybackCapabilities(!live && currentMedia != null && hasTimeline(), live);
    }

    /**
     * A video sample that the native RTSP route's delivery queue hands to the session of this
     * media generation (timeUs is its decode time): it belongs to the session only while that
     * generation is the current, started one and not stopped. Returns whether it does.
     */
    public final synchronized boolean hasActiveSession(long generation, long timeUs, exec.DeliverySample sample) {
        return sample != null && generation > 0L && generation == mediaGeneration && startedGeneration == generation
                && terminalStopGeneration != generation;
    }

    /**
     * Without a ready scope nothing is current. A negative adapterGen skips the generation checks
     * and passes on scope alone; otherwise the adapter and media generations must match, and the
     * generation must be started and not ended by a terminal stop.
     */
    public final boolean isCallbackCurrent(long adapterGen, long generation) {
        boolean active = playbackMode.isReady();
        boolean current = false;
        if (active) {
            if (adapterGen >= 0L) {
                boolean matches;
                synchronized (this) {
                    matches = generation > 0L && adapterGen == adapterGeneration && generation == mediaGeneration
                            && startedGeneration == generation && terminalStopGeneration != generation;
                }
                if (!matches) {
                    return current;
                }
            }
            current = true;
        }
        return current;
    }

    /**
     * The caller supplies the stage instead of reading it; pause uses it with the stage it
     * captured.
     */
    public final PlaybackDecision decisionForState(MediaSource2 media, PlayerAdapter target, int state) {
        boolean timeline;
        synchronized (this) {
            timeline = hasTimeline();
        }
        if (PlaybackRules.hasNoTimeline(media, state, timeline)) {
            return PlaybackDecision.decideForSource(media, 0L, false, false, isVodClassified(media));
        }
        return buildWindow(media, target);
    }

    /**
     * null means DISABLED, and a policy whose mode is 0 sets mode 1.
     */
    public final void setLiveBufferProfile(BufferPolicy profile) {
        LiveTransportConfig config = liveConfig;
        String message;
        synchronized (config) {
            if (profile == null) {
                profile = BufferPolicy.DISABLED;
            }
            config.profile = profile;
            int mode = profile.mode;
            config.mode = mode == 0 ? 1 : mode;
            config.profileOverridden = true;
            config.markChanged();
            message = "live buffer profile mode=" + CastHelpers.latencyModeName(config.mode) + " minMs=" + config.profile.prefillMs
                    + " maxMs=" + config.profile.maxBufferMs;
        }
        logAndPublish(message);
    }

    /**
     * Caller holds the monitor. A timing generation of 0 means the adapter did not tag its timing,
     * which is accepted.
     */
    public final boolean isTimingCurrent(PlayerAdapter target, MediaSource2 media, long generation, PlaybackTiming timing) {
        if (adapter == target) {
            MediaSource2 current = currentMedia;
            if (current == media && !isImageMedia(current) && mediaGeneration == generation && startedGeneration == generation
                    && terminalStopGeneration != generation) {
                long timingGeneration = timing.generation;
                if (timingGeneration == 0L || timingGeneration == generation) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isGenerationCurrent(long generation, SessionFlags scope) {
        return playbackMode == scope && mediaGeneration == generation && scope.isReady();
    }

    /** The revision is the errorCount that currentRevisionScope handed out; every stop changes it. */
    /** The session is in its playing stage (5). */
    public final boolean isPlaying() {
        return playbackStage == 5;
    }

    /**
     * Read without locking; errorCount is volatile.
     */
    public final boolean isRevisionCurrent(long revision, SessionFlags scope) {
        return playbackMode == scope && errorCount == revision && scope.isReady();
    }

    public final void setLiveSystemAudio(boolean enabled) {
        LiveTransportConfig config = liveConfig;
        String message;
        synchronized (config) {
            config.systemAudio = enabled;
            config.systemAudioOverridden = true;
            config.markChanged();
            message = "live system audio enabled=" + enabled;
        }
        logAndPublish(message);
    }

    /**
     * Unlike isStartedCallback, the generation need not be started, so callbacks from a load in
     * progress pass.
     */
    public final synchronized boolean isAdapterCurrent(long adapterGen) {
        return adapterGen == adapterGeneration && terminalStopGeneration != mediaGeneration;
    }

    public final synchronized boolean isSnapshotCurrent(InfoSnapshot snapshot) {
        boolean active = playbackMode.isReady();
        boolean current = false;
        if (active && snapshot != null) {
            long generation = mediaGeneration;
            long attempt = renderAttempt;
            long surfaceGen = surfaceGeneration;
            QualityEnhancementState caps = capabilities;
            if ((PlaybackSession) snapshot.session == this && snapshot.generation == generation && snapshot.renderAttempt == attempt
                    && snapshot.surfaceGeneration == surfaceGen
                    && sameCapabilities((QualityEnhancementState) snapshot.capabilities, caps)) {
                current = true;
            }
        }
        return current;
    }

    public final void setLiveSystemAudioRoute(boolean enabled) {
        LiveTransportConfig config = liveConfig;
        String message;
        synchronized (config) {
            config.audioRoute = enabled;
            config.audioRouteOverridden = true;
            config.markChanged();
            message = "live system audio route enabled=" + enabled;
        }
        logAndPublish(message);
    }

    public final synchronized boolean isStartedCallback(long adapterGen, long generation) {
        return generation > 0L && adapterGen == adapterGeneration && generation == mediaGeneration
                && startedGeneration == generation && terminalStopGeneration != generation;
    }

    public final synchronized boolean isSurfaceCurrent(Surface candidate, boolean ownedByPlayer, long generation) {
        return candidate != null && surface == candidate && surfaceOwnedByPlayer == ownedByPlayer && surfaceGeneration == generation;
    }

    public final void setLiveTransport(LiveTransportPlan descriptor) {
        LiveTransportConfig config = liveConfig;
        String message;
        synchronized (config) {
            config.descriptor = descriptor;
            config.descriptorOverridden = true;
            config.markChanged();
            message = "live transport descriptor=" + (descriptor == null ? "none" : CastHelpers.topologyName(descriptor.topology));
        }
        logAndPublish(message);
    }

    /**
     * Takes the runtime's live transport as this session's starting live mode and transport
     * strategy. Settings already overridden on the session stay as they are.
     */
    public final void initialize() {
        transport.MediaTransport defaults = transport == null ? presets.PlayerDefaults.DEFAULT : transport;
        LiveTransportConfig config = liveConfig;
        synchronized (config) {
            // The mode follows the runtime transport even if a profile set it earlier; only the
            // strategy keeps its override.
            config.mode = defaults.mode;
            if (!config.strategyOverridden) {
                config.strategy = defaults.strategy;
            }
            config.markChanged();
        }
    }

    public final void setLiveTransportStrategy(int strategy) {
        LiveTransportConfig config = liveConfig;
        String message;
        synchronized (config) {
            // 0 means 1.
            config.strategy = strategy == 0 ? 1 : strategy;
            config.strategyOverridden = true;
            config.markChanged();
            message = "live transport strategy=".concat(CastHelpers.transportModeName(config.strategy));
        }
        logAndPublish(message);
    }

    public final synchronized void logTransportConfig(boolean verbose) {
        logStatus(liveConfig.describe(verbose));
    }

    public final void addListener(PlayerListener listener) {
        ListenerList list = listeners;
        synchronized (list) {
            if (!((ArrayList) list.items).contains(listener)) {
                ((ArrayList) list.items).add(listener);
            }
        }
    }

    public final synchronized boolean isDetached() {
        return detached;
    }

    /**
     * The speed is stored even when it is not sent, so a later prepare or parked load applies it.
     */
    public final void setSpeed(float speed) {
        PlayerAdapter target;
        MatchCondition token;
        synchronized (this) {
            playbackSpeed = speed;
            if (playbackStage == 10 || isImageMedia(currentMedia)) {
                return;
            }
            if (adapter == null || currentMedia == null) {
                logStatus("speed deferred until adapter ready speed=" + speed);
                return;
            }
            target = adapter;
            token = currentToken(adapter);
        }
        target.setSpeedWithListener(speed, token);
    }

    /**
     * Caller holds the monitor. Per-generation stamps return to -1 and the seek tracker resets, so
     * no error, VOD class, retry or seek carries over to the new media.
     */
    public final void nextMediaGeneration() {
        mediaGeneration += 1L;
        updateAdapterSnapshot();
        startedGeneration = -1L;
        duplicateRetryGeneration = -1L;
        duplicateRetrySurfaceGeneration = -1L;
        vodGeneration = -1L;
        errorDecision = null;
        errorDecisionGeneration = -1L;
        errorGeneration = -1L;
        replayResetting = false;
        seekTracker.resetSeek();
    }

    public final void requireSurfaceBeforePrepare() {
        synchronized (this) {
            surfaceRequiredBeforePrepare = true;
            logStatus("video surface required before prepare=true");
        }
        publishState();
    }

    /**
     * Caller holds the monitor. Each attempt needs its own first frame before awaitingFirstFrame
     * turns false.
     */
    public final void beginRenderAttempt(String reason) {
        renderAttempt += 1L;
        firstFrameRendered = false;
        lastFrameSource = "";
        logStatus("render-attempt=" + renderAttempt + " reason=" + (reason == null ? "" : reason));
    }

    /**
     * Reentrant for callers already holding the monitor; true only for the current media in the
     * generation classifyAsVod marked.
     */
    public final synchronized boolean isVodClassified(MediaSource2 media) {
        return media != null && media == currentMedia && vodGeneration == mediaGeneration;
    }

    /**
     * Records an output surface and hands it to the adapter. Negative sizes become 0. A different
     * object or ownership raises surfaceGeneration and, for video, starts a render attempt; the
     * same surface with a new size does not. The adapter is skipped while a release is pending,
     * and configureAdapter passes the surface on attach. Parked video is tried afterwards.
     */
    public final void setSurface(Surface newSurface, int width, int height, String reason, boolean ownedByPlayer) {
        if (reason == null) {
            reason = "";
        }
        int appliedHeight;
        int appliedWidth;
        PlayerAdapter target;
        synchronized (this) {
            boolean changed = !(surface == newSurface && surfaceOwnedByPlayer == (ownedByPlayer && newSurface != null));
            surface = newSurface;
            surfaceWidth = Math.max(0, width);
            appliedHeight = surfaceHeight = Math.max(0, height);
            appliedWidth = surfaceWidth;
            surfaceOwnedByPlayer = ownedByPlayer && newSurface != null;
            if (changed) {
                surfaceGeneration += 1L;
                if (isVideoMedia(currentMedia)) {
                    beginRenderAttempt("surface ".concat(reason));
                }
            }
            logStatus(reason);
            if (adapterReleasePending) {
                target = null;
            } else {
                target = adapter;
            }
            if (target != null) {
                surfaceBindCount += 1L;
            }
        }
        if (target != null) {
            target.setSurfaceSize(newSurface, appliedWidth, appliedHeight);
        }
        RenderConfig config;
        synchronized (this) {
            // Appended only when no other status has replaced the reason meanwhile.
            if (target != null && reason.equals(lastStatusMessage)) {
                logStatus(reason.concat(" -> adapter.setSurface"));
            }
            config = takePendingVideo("surface ".concat(reason));
        }
        applyPendingVideo(config);
        publishState();
    }

    /**
     * Publishes a canvas for the current image when the scope is the session's and the holder
     * confirms the snapshot is current; non-image media ignores it.
     */
    public final void publishImageUpdate(CanvasState state, SessionFlags scope) {
        ImageRenderer renderer;
        long generation;
        boolean image;
        LoaderParams session;
        synchronized (this) {
            if (scope != playbackMode || !scope.isReady()) {
                return;
            }
            renderer = imageRenderer;
            generation = mediaGeneration;
            image = isImageMedia(currentMedia);
            session = new LoaderParams(renderer, legacyBridge, generation, surfaceWidth, surfaceHeight, image,
                    imageToken(imageRenderer, mediaGeneration, false));
        }
        if (renderer != null) {
            Delegate canvas = mediaSessionHolder;
            if (image && ((SessionEndpoint) canvas.host).isCurrent(session)) {
                canvas.claim(session);
                canvas.publish(session, state, generation, null);
            }
        }
    }

    /**
     * Returns the generation now marked started, or 0 if the token's scope is gone, the adapter or
     * media changed, a release is pending or the session is released.
     */
    public final synchronized long markStarted(PlayerAdapter target, MediaSource2 media, MatchCondition token) {
        if (token != null && token.isReady() && adapter == target && !adapterReleasePending && currentMedia == media
                && playbackStage != 11) {
            startedGeneration = mediaGeneration;
            return mediaGeneration;
        }
        return 0L;
    }

    public final void setTrustedLowLatency(boolean trusted) {
        LiveTransportConfig config = liveConfig;
        String message;
        synchronized (config) {
            config.trustedLowLatency = trusted;
            config.trustedOverridden = true;
            config.markChanged();
            message = "trusted self low-latency session=" + trusted;
        }
        logAndPublish(message);
    }

    /**
     * Caller holds the monitor; runs after each capability evaluation, so a suppression recorded
     * for this generation and URL overrides eligibility.
     */
    public final void applySuppression() {
        boolean suppressed;
        if (currentMedia != null && suppressedGeneration == mediaGeneration) {
            String url = currentMedia.uri;
            suppressed = (url == null ? "" : url).equals(suppressedMediaUrl);
        } else {
            suppressed = false;
        }
        if (!suppressed) {
            return;
        }
        capabilities = new QualityEnhancementState("suppressed-current-media", capabilities.enabled, false);
    }

    /**
     * Moves an image group to a target image through the bridge's service. Under the client's lock
     * the request is checked: a set expected revision must match, a set identity must equal the
     * group id, a non-looping group needs a page in that direction, and the target must be in the
     * group. Example: 10 items, window 2, index 8 forward gives 8 + 2 >= 10, so LAST_PAGE.
     */
    public final ErrorInfo navigateImage(ImageNavigation navigation) {
        Delegate canvas = mediaSessionHolder;
        LoaderParams session = ((SessionEndpoint) canvas.host).snapshot();
        ErrorInfo result;
        if (session.primed && session.renderer != null) {
            canvas.claim(session);
            CastExtensionService client = (CastExtensionService) session.renderer.delegate;
            if (((String) navigation.targetId).length() == 0) {
                result = ErrorInfo.of("TARGET_UNAVAILABLE", client.canvasState());
            } else {
                Object lock = client.lock;
                String groupId;
                synchronized (lock) {
                    ImageGroup group = client.currentGroup();
                    CanvasState state = client.canvasState();
                    long expected = navigation.expectedRevision;
                    if (expected >= 0L && expected != state.revision) {
                        return ErrorInfo.of("REVISION_CONFLICT", state);
                    }
                    if (((String) navigation.identity).length() > 0
                            && !((String) navigation.identity).equals((String) group.groupId)) {
                        return ErrorInfo.of("IDENTITY_MISMATCH", client.canvasState());
                    }
                    if (navigation.forward && !group.loop && group.currentIndex + group.windowCount >= ((List) group.items).size()) {
                        return ErrorInfo.of("LAST_PAGE", client.canvasState());
                    }
                    if (!navigation.forward && !group.loop && group.currentIndex == 0) {
                        return ErrorInfo.of("FIRST_PAGE", client.canvasState());
                    }
                    if (group.indexOfId((String) navigation.targetId) < 0) {
                        return ErrorInfo.of("TARGET_UNAVAILABLE", client.canvasState());
                    }
                    groupId = (String) group.groupId;
                }
                StringBuilder builder = new StringBuilder("<GroupId>");
                CastHelpers.appendEscaped(groupId, "</GroupId><ImageId>", builder);
                CastHelpers.appendEscaped((String) navigation.targetId, "</ImageId>", builder);
                // AnchorPolicy is readingContinuity for anchor 2 and targetStart otherwise; a
                // reply without a fault is ACCEPTED, and fault texts pick the error.
                String response = client.handleAction("SetImageGroupCurrentItem",
                        builder.append(navigation.expectedRevision >= 0L
                        ? XmlText.appendValue(new StringBuilder("<ExpectedCanvasRevision>"), navigation.expectedRevision,
                        "</ExpectedCanvasRevision>") : "").append("<TargetFitMode>")
                        .append(Labels.fitModeName(navigation.fitMode)).append("</TargetFitMode><AnchorPolicy>")
                        .append(navigation.anchor == 2 ? "readingContinuity" : "targetStart").append("</AnchorPolicy>").toString());
                CanvasState state = client.canvasState();
                result = !response.contains("<s:Fault>") ? new ErrorInfo(true, "ACCEPTED", state, 0)
                        : ErrorInfo.of(response.contains("IMAGE_CANVAS_REVISION_CONFLICT") ? "REVISION_CONFLICT"
                        : response.contains("selection does not match") ? "IDENTITY_MISMATCH" : "TARGET_UNAVAILABLE", state);
            }
        } else {
            result = ErrorInfo.of("TARGET_UNAVAILABLE", canvas.currentCanvas());
        }
        return result;
    }

    /**
     * An unchanged value neither logs nor publishes.
     */
    public final void setControlsLocked(boolean locked) {
        synchronized (this) {
            if (controlsLocked == locked) {
                return;
            }
            controlsLocked = locked;
            refreshCapabilities();
            logStatus(capabilities.describe());
        }
        publishState();
    }

    /**
     * Command 0 goes to the renderer on its main thread and the holder's state flag is set.
     */
    public final void dismissImage() {
        Delegate canvas = mediaSessionHolder;
        LoaderParams session = ((SessionEndpoint) canvas.host).snapshot();
        if (session.primed) {
            ImageRenderer renderer = session.source;
            renderer.runOnMain(new CommandTask(renderer, 0));
            canvas.state.set(true);
        }
    }

    /**
     * Sends the session's state out: metadata first, then tracks from the adapter unless
     * adapterKind is 2, then the diagnostics config kept in lastPlaybackState. Health comes from
     * adapterRef only while it still describes this adapter and generation. Runtime exceptions
     * while reading tracks and any throwable from the diagnostics sink are swallowed.
     */
    public final void publishState() {
        publishInfoSnapshot();
        SessionConfig2 tracks = SessionConfig2.DEFAULT;
        PlayerAdapter current;
        int kind;
        CapabilityConfig health;
        synchronized (this) {
            current = adapter;
            kind = adapterKind;
            long generation = mediaGeneration;
            QueuedItem snapshot = (QueuedItem) adapterRef.get();
            health = snapshot.adapter == current && snapshot.mediaGeneration == generation ? snapshot.config : CapabilityConfig.DEFAULT;
        }
        if (current != null && kind != 2) {
            try {
                SessionConfig2 selection = current.getTrackSelection();
                if (selection != null) {
                    tracks = selection;
                }
                for (PlayerListener listener : (ArrayList<PlayerListener>) listeners.snapshot()) {
                    listener.onChannel(tracks);
                }
            } catch (RuntimeException ignored) {
                // Track publishing is best effort.
            }
        }
        PlaybackConfig built = lastPlaybackState = buildDiagnostics(tracks, health);
        synchronized (this) {
            // Non-image media clears the image viewport and canvas on each publish.
            updatePlaybackInfo(getPositionReport());
            if (!isImageMedia(currentMedia)) {
                playerState = ViewportConfig.DEFAULT;
                canvasState = CanvasState.EMPTY;
            }
        }
        DiagnosticsSink sink = diagnosticsSink;
        try {
            LogType type = LogType.DIAGNOSTIC;
            if (sink.isEnabled(type)) {
                DiagnosticsPayload payload = new DiagnosticsPayload(built);
                sink.publish(new LogEntry(type, 1, "playback-diagnostics", 0L, payload));
            }
        } catch (Throwable ignored) {
            // Diagnostics must never break playback.
        }
    }

    /**
     * The position prefers the adapter's live value; a 0 from the adapter keeps the last positive
     * known position. Example: adapter 0 with 42000 stored gives 42000; adapter 43000 gives 43000
     * and updates positionMs if nothing changed meanwhile.
     */
    public final PlaybackSnapshot captureSnapshot() {
        PlayerAdapter current;
        MediaSource2 media;
        float speed;
        float volume;
        boolean playing;
        long lastPosition;
        synchronized (this) {
            current = adapter;
            media = currentMedia;
            speed = playbackSpeed;
            volume = volumeLevel;
            playing = playbackStage == 5;
            lastPosition = positionMs;
            if (isImageMedia(media)) {
                return new PlaybackSnapshot(media, 0L, speed, volume, playing);
            }
        }
        long position = MediaSourceUtils.resolveStats(current).positionMs;
        if (position > 0L || lastPosition <= 0L) {
            lastPosition = position;
        }
        synchronized (this) {
            if (current == adapter && media == currentMedia && lastPosition > 0L) {
                positionMs = lastPosition;
            }
        }
        return new PlaybackSnapshot(media, lastPosition, speed, volume, playing);
    }

    /**
     * Caller holds the monitor. True for media other than images and audio in stages 2 to 5 with
     * no frame yet.
     */
    public final boolean awaitingFirstFrame() {
        if (!firstFrameRendered) {
            MediaSource2 media = currentMedia;
            if (media != null) {
                MediaType type = media.type;
                if (type != MediaType.IMAGE && type != MediaType.AUDIO
                        && (playbackStage == 2 || playbackStage == 4 || playbackStage == 3 || playbackStage == 5)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The last error told to the listeners; a player screen bound while the session is in ERROR shows it. */
    public volatile PlaybackError lastError;

    /**
     * lastError is stored even when no listener is told, as with a null event.
     */
    public final void notifyError(ManifestIndex event, PlaybackError error) {
        lastError = error;
        for (PlayerListener listener : (ArrayList<PlayerListener>) listeners.snapshot()) {
            if (event != null && ((SessionFlags) event.orderedEntries).isReady()) {
                listener.onManifestInfo(event, error);
            }
        }
    }

    /**
     * Stops the current media. The scope, media generation and, for adapterGen >= 0, callback
     * checks must pass, or false is returned. Parked work is cleared and errorCount raised. A
     * terminal stop, or one when the mode is no longer ready, enters STOPPED (8) now; otherwise
     * stopIntent waits for the adapter's STOPPED report. Stop work goes out after leaving the
     * monitor in each accepted case.
     */
    public final boolean stop(boolean terminal, SessionFlags scope, long adapterGen, long generation) {
        if (scope == null) {
            checkScope(SessionFlags.EMPTY, false);
        }
        ManifestIndex event;
        Object work;
        boolean emit;
        synchronized (this) {
            if (scope != null && playbackMode != scope) {
                return false;
            }
            if (generation > 0L && mediaGeneration != generation) {
                return false;
            }
            if (adapterGen >= 0L && !isCallbackCurrent(adapterGen, generation)) {
                return false;
            }
            errorCount += 1L;
            cancelStopGrace();
            event = null;
            restoreState = null;
            clearPendingImage();
            pendingVideoMedia = null;
            pendingVideoAutoPlay = false;
            pendingVideoSurfaceRefresh = false;
            playIntent = false;
            holdTransport();
            work = createStopWork();
            boolean stopNow = terminal || !playbackMode.isReady();
            emit = stopNow && playbackStage != 8;
            if (terminal) {
                // Recorded so callbacks of this generation are refused from now on.
                terminalStopGeneration = mediaGeneration;
            }
            stopIntent = !stopNow && !isImageMedia(currentMedia);
            if (stopNow) {
                playbackStage = 8;
                refreshCapabilities();
                logStatus(terminal ? "state STOPPED protocol-terminal" : "state STOPPED");
            }
            if (emit) {
                event = createStateEvent(8);
            }
        }
        if (emit) {
            notifyStateChanged(event);
            publishState();
        }
        dispatchPendingWork(work);
        return true;
    }

    public final void checkScope(SessionFlags scope, boolean exact) {
        synchronized (this) {
            if (exact ? playbackMode == scope : scope.isReady()) {
                return;
            }
        }
    }

    /**
     * The PLAYING event goes through eventQueue with the sequence it was built at.
     */
    public final void notifyPlayingAsync() {
        ManifestIndex event;
        long sequence;
        synchronized (this) {
            if (playbackStage != 5) {
                return;
            }
            event = createStateEvent(5);
            sequence = stateEventSequence;
        }
        eventQueue.execute(new DeferredCallback(this, sequence, event, 0));
    }

    /**
     * Caller holds the monitor. Images need a renderer and stop through it; other media stop
     * through the adapter, both with a stopping token.
     */
    public final Object createStopWork() {
        if (isImageMedia(currentMedia)) {
            if (imageRenderer == null) {
                throw new IllegalStateException("ImagePlaybackRenderer is not set.");
            }
            return new TrackResult(imageRenderer, imageToken(imageRenderer, mediaGeneration, true));
        }
        EligibilityChecker.requireAdapter(adapter);
        return new SourceResult(adapter, adapterToken(adapter, mediaGeneration, true));
    }

    public final void claimImageCanvas() {
        Delegate canvas = mediaSessionHolder;
        canvas.claim(((SessionEndpoint) canvas.host).snapshot());
    }

    public final void notifySeekEvent(SeekResult event) {
        for (PlayerListener listener : (ArrayList<PlayerListener>) listeners.snapshot()) {
            listener.onSeekResult(event);
        }
    }

    /**
     * Caller holds the monitor. Raising the token makes a pending finishStopGrace mismatch; the
     * timer's generation only moves up, and its pending task is cancelled.
     */
    public final void cancelStopGrace() {
        long token = stopGraceGeneration + 1L;
        stopGraceGeneration = token;
        stopGracePending = false;
        DelayedTaskRunner timer = stopGraceTimer;
        synchronized (timer) {
            if (token > timer.generation) {
                timer.generation = token;
            }
            timer.cancelPending();
        }
    }

    /**
     * Built under the monitor and delivered outside it; notifyStateChanged drops it if the stage
     * changed in between.
     */
    public final void emitState(int state) {
        ManifestIndex event;
        synchronized (this) {
            event = createStateEvent(state);
        }
        notifyStateChanged(event);
    }

    /**
     * Stops after a grace period. Only media in stages other than 1, 7 and 8 starts one: the stage
     * becomes 7, a new grace token is taken, and for non-images the adapter is stopped at once.
     * The STOP_PENDING event goes through eventQueue. After imageQuietMs or mediaQuietMs the timer
     * ends the stop via finishStopGrace; a grace of 0 ends it on this thread. Every call raises
     * errorCount.
     */
    public final void requestStop(SessionFlags scope) {
        if (scope == null) {
            checkScope(SessionFlags.EMPTY, false);
        } else {
            checkScope(scope, true);
        }
        SourceResult work;
        long token;
        ManifestIndex event;
        long sequence;
        long graceMs;
        boolean notify;
        boolean immediate;
        synchronized (this) {
            if (scope != null && playbackMode != scope) {
                return;
            }
            errorCount += 1L;
            MediaSource2 media = currentMedia;
            work = null;
            if (media != null && playbackStage != 1 && playbackStage != 7 && playbackStage != 8) {
                // The token taken after cancelStopGrace's is the one the timer and finishStopGrace
                // carry.
                cancelStopGrace();
                stopGracePending = true;
                token = stopGraceGeneration + 1L;
                stopGraceGeneration = token;
                if (isImageMedia(currentMedia)) {
                    playbackStage = 7;
                } else {
                    EligibilityChecker.requireAdapter(adapter);
                    playIntent = false;
                    stopIssued = true;
                    work = new SourceResult(adapter, adapterToken(adapter, mediaGeneration, true));
                    playbackStage = 7;
                }
                if (isImageMedia(currentMedia)) {
                    graceMs = imageQuietMs;
                } else {
                    graceMs = mediaQuietMs;
                }
                immediate = graceMs == 0L;
                event = createStateEvent(7);
                sequence = stateEventSequence;
                notify = true;
            } else {
                token = stopGraceGeneration;
                event = null;
                sequence = 0L;
                graceMs = 0L;
                immediate = false;
                notify = false;
            }
        }
        dispatchPendingWork(work);
        if (notify) {
            DeferredCallback notifier = new DeferredCallback(this, sequence, event, 1);
            eventQueue.execute(notifier);
        }
        if (immediate) {
            finishStopGrace(token);
            return;
        }
        if (graceMs > 0L) {
            stopGraceTimer.scheduleLatest(token, graceMs, new SessionEndpoint(this));
        }
    }

    public final synchronized GuardedCheck currentGenerationScope() {
        long generation = mediaGeneration;
        SessionFlags scope = playbackMode;
        return new GuardedCheck(this, generation, scope, 1);
    }

    public final void notifyVideoSize(VideoFormat size) {
        for (PlayerListener listener : (ArrayList<PlayerListener>) listeners.snapshot()) {
            listener.onTarget(size);
        }
    }

    /**
     * Moves playback to a new adapter, keeping a snapshot. Unlike setAdapter it refuses a null
     * adapter, needs a ready scope and starts a render attempt. restoreMedia runs before the
     * attach, so with a release pending the video waits as parked media and onAdapterReleased
     * attaches later. When the same adapter comes back, it is attached now unless an earlier
     * release is still pending.
     */
    public final boolean switchAdapter(PlayerAdapter newAdapter, PlaybackSnapshot snapshot, SessionFlags scope) {
        if (newAdapter == null) {
            throw new IllegalArgumentException("New player adapter is required.");
        }
        int kind = newAdapter.getPlaybackState();
        boolean replaced;
        PlayerAdapter previous;
        long sequence;
        long releaseToken;
        boolean noPendingRelease;
        SessionHandle callback;
        synchronized (this) {
            boolean active = scope.isReady();
            replaced = false;
            if (!active) {
                return false;
            }
            beginRenderAttempt("route switch");
            previous = adapter;
            adapter = newAdapter;
            updateAdapterSnapshot();
            adapterKind = kind;
            adapterGeneration += 1L;
            sequence = attachSequence + 1L;
            attachSequence = sequence;
            if (previous != null && previous != newAdapter) {
                replaced = true;
            }
            if (replaced) {
                releaseToken = releaseSequence + 1L;
                releaseSequence = releaseToken;
                pendingReleaseTokens.add(releaseToken);
            } else {
                releaseToken = 0L;
            }
            noPendingRelease = pendingReleaseTokens.isEmpty();
            adapterReleasePending = !noPendingRelease;
            callback = new SessionHandle(this, adapterGeneration);
            attachingAdapter = newAdapter;
            attachingCallback = callback;
            attachGeneration = sequence;
            surfaceBindCount += 1L;
            logStatus(!noPendingRelease ? "route switch awaiting previous adapter release" : "route switch adapter attached");
        }
        restoreMedia(snapshot, scope);
        if (!replaced) {
            if (noPendingRelease) {
                attachAdapterWhenReady(newAdapter, callback, sequence);
            }
            return true;
        }
        previous.setErrorListener(null);
        previous.setReleaseCallback(new ReleaseCallback(this, releaseToken, previous, 1));
        return true;
    }

    /**
     * The revision is errorCount, so a stop or error after this call makes the guard stale.
     */
    public final synchronized StateGuard currentRevisionScope() {
        long generation = mediaGeneration;
        long revision = errorCount;
        SessionFlags scope = playbackMode;
        return new StateGuard(this, generation, scope, revision);
    }

    /**
     * Marks the first frame of the current render attempt. Stale callbacks, images, stages outside
     * 2 to 6 and, with surfaceRequiredBeforePrepare, non-web media without a valid surface are
     * ignored. Only the first frame per attempt is reported; it also ends the resume hold.
     */
    public final void onFirstFrameRendered(long adapterGen, long generation, String source) {
        MediaSpan event;
        synchronized (this) {
            if (!isCallbackCurrent(adapterGen, generation)) {
                return;
            }
            if (isImageMedia(currentMedia) || playbackStage != 2 && playbackStage != 3 && playbackStage != 4
                    && playbackStage != 5 && playbackStage != 6) {
                return;
            }
            if (surfaceRequiredBeforePrepare) {
                MediaSource2 media = currentMedia;
                if (media != null && media.type != MediaType.WEB_PAGE && !hasValidSurface()) {
                    return;
                }
            }
            if (!firstFrameRendered) {
                firstFrameRendered = true;
                lastFrameSource = source == null ? "" : source;
                resumeHoldGeneration = 0L;
                resumeHoldPositionMs = 0L;
                logStatus("first-frame-rendered source=" + lastFrameSource);
                event = new MediaSpan(mediaGeneration, adapterGeneration, renderAttempt, surfaceGeneration,
                        lastFrameSource, currentMedia, true);
            } else {
                event = null;
            }
        }
        if (event != null) {
            listeners.dispatchFrame(event);
        }
        if (event != null) {
            publishState();
        }
    }

    /**
     * Stages 2 and 4 keep a 250 ms poll and others reset it. A poll already scheduled at that
     * interval is only counted; otherwise it is rescheduled under a new timer generation, so the
     * old tick can be told apart.
     */
    public final void updatePolling(int state) {
        if (state != 2 && state != 4) {
            pollTimer.reset();
        } else {
            ProgressTicker timer = pollTimer;
            long interval = Math.max(50L, 250L);
            synchronized (timer) {
                if (timer.scheduled != null && timer.intervalMs == interval) {
                    timer.pendingCount += 1L;
                } else {
                    timer.intervalMs = interval;
                    timer.generation += 1L;
                    timer.cancelScheduled();
                    timer.scheduleTick(timer.generation);
                }
            }
        }
    }

    /**
     * Caller holds the monitor. Each event raises stateEventSequence and captures generation,
     * media, stage and adapter kind with guards for the scope and the state.
     */
    public final ManifestIndex createStateEvent(int state) {
        stateEventSequence += 1L;
        long generation = mediaGeneration;
        SessionFlags scope = playbackMode;
        GuardedCheck generationScope = new GuardedCheck(this, generation, scope, 0);
        SessionGuard stateScope = new SessionGuard(this, generation, scope, state);
        return new ManifestIndex(generation, currentMedia, state, adapterKind, generationScope, stateScope);
    }

    /**
     * Listeners hear stats only for the current started generation and for stats of that
     * generation.
     */
    public final void onMediaStats(long adapterGen, long generation, MediaStats stats) {
        synchronized (this) {
            if (!isCallbackCurrent(adapterGen, generation) || generation != mediaGeneration || stats.generation != mediaGeneration) {
                return;
            }
        }
        for (PlayerListener listener : (ArrayList<PlayerListener>) listeners.snapshot()) {
            listener.onSearchMode(stats);
        }
    }

    /**
     * Caller holds the monitor. Returns the queued request bound to the current renderer, with
     * autoPlay also set by a deferred play, and empties the queue; null without a request or a
     * renderer.
     */
    public final LoadRequest takePendingImage() {
        LoadRequest pending = pendingImageRequest;
        LoadRequest request = null;
        if (pending != null && imageRenderer != null) {
            LoadRequest taken = pendingImageRequest;
            boolean autoPlay = taken.autoPlay || imagePlayDeferred;
            pendingImageRequest = null;
            imagePlayDeferred = false;
            logStatus("image renderer attached -> prepare pending image");
            request = new LoadRequest(imageRenderer, taken.kind, taken.media, taken.items, taken.startIndex, taken.count,
                    taken.title, taken.fitMode, taken.canvas, autoPlay, taken.generation);
        }
        return request;
    }

    /**
     * Forgets the current media if the generation still matches: stage 1, no media or plan,
     * positions and counters 0, speed 1 and a new generation, so everything tied to the old one
     * goes stale. Returns whether anything was cleared.
     */
    public final boolean clearMediaFacts(long generation, String reason) {
        synchronized (this) {
            if (currentMedia == null || mediaGeneration != generation) {
                return false;
            }
            long cleared = mediaGeneration;
            cancelStopGrace();
            restoreState = null;
            clearPendingImage();
            pendingVideoMedia = null;
            pendingVideoAutoPlay = false;
            pendingVideoSurfaceRefresh = false;
            playIntent = false;
            replayResetting = false;
            stopIntent = false;
            stopIssued = true;
            resumeHoldGeneration = 0L;
            resumeHoldPositionMs = 0L;
            positionMs = 0L;
            bufferedPositionMs = 0L;
            bufferingCount = 0L;
            currentPlan = null;
            currentMedia = null;
            playbackSpeed = 1.0F;
            playbackStage = 1;
            videoSize = VideoFormat.DEFAULT;
            releaseTransportHold();
            nextMediaGeneration();
            firstFrameRendered = false;
            lastFrameSource = "";
            refreshCapabilities();
            logStatus("current media facts cleared reason=" + reason + " clearedGeneration=" + cleared);
        }
        publishInfoSnapshot();
        return true;
    }

    /**
     * Only status from the current callback generation is logged and published.
     */
    public final void onStatusMessage(long adapterGen, long generation, String message) {
        synchronized (this) {
            if (!isCallbackCurrent(adapterGen, generation)) {
                return;
            }
            logStatus(message);
        }
        publishState();
    }

    /**
     * Caller holds the monitor. Builds the load for parked video once an adapter is attached, no
     * release is pending and the surface fits: with the refresh flag it must be valid, otherwise
     * null or valid. A restore snapshot gives a restore load, marked playing if autoplay was
     * asked; otherwise a fresh load from 0 with the session's speed, volume and live options. The
     * parked fields are cleared; null when not ready.
     */
    public final RenderConfig takePendingVideo(String reason) {
        MediaSource2 pending = pendingVideoMedia;
        RenderConfig config = null;
        if (pending != null && adapter != null && !adapterReleasePending) {
            Surface current = surface;
            if (pendingVideoSurfaceRefresh ? current != null && current.isValid() : current == null || current.isValid()) {
                MediaSource2 media = pendingVideoMedia;
                boolean autoPlay = pendingVideoAutoPlay;
                pendingVideoMedia = null;
                pendingVideoAutoPlay = false;
                pendingVideoSurfaceRefresh = false;
                logStatus(reason + " -> prepare pending video");
                PlaybackSnapshot snapshot = restoreState;
                if (snapshot != null) {
                    currentMedia = media;
                    if (autoPlay && !snapshot.playing) {
                        snapshot = new PlaybackSnapshot(snapshot.media, snapshot.positionMs, snapshot.speed, snapshot.volume, true);
                    }
                    restoreState = snapshot;
                    return buildRestoreConfig(snapshot);
                }
                PlaybackOptions options = liveConfig.prepareOptions();
                PlaybackRequest plan = currentPlan;
                config = new RenderConfig(adapter, media, plan == null || plan.source.source != media ? PlaybackRequest.fromSource(media) : plan,
                        surface, surfaceGeneration, null, autoPlay, playbackSpeed, volumeLevel, options.looping,
                        options.bufferPolicy, options.audioSessionId, options.hardwareRendering, options.playWhenReady,
                        options.transportPlan, currentToken(adapter));
            }
        }
        return config;
    }

    public final void clearPendingImage() {
        pendingImageRequest = null;
        imagePlayDeferred = false;
    }

    /**
     * Handles an adapter error. A negative adapterGen skips the callback checks; otherwise
     * requireStarted chooses isStartedCallback or isAdapterCurrent. Output errors (severity 3) try
     * retryVideoOutput first. RTSP errors of severity 2 are offered to listeners, and the first to
     * accept ends the handling. Anything else enters ERROR (10) once per generation with the
     * decision buildWindow gives frozen; a repeat is logged and only published.
     */
    public final void onError(long adapterGen, long generation, PlaybackError error, boolean requireStarted) {
        long capturedAdapterGen;
        long capturedGeneration;
        synchronized (this) {
            if (adapterGen >= 0L && (generation != mediaGeneration
                    || (requireStarted ? !isStartedCallback(adapterGen, generation) : !isAdapterCurrent(adapterGen)))) {
                return;
            }
            capturedAdapterGen = adapterGeneration;
            capturedGeneration = mediaGeneration;
        }
        if (error.severity == 3 && retryVideoOutput(capturedAdapterGen, capturedGeneration, error)) {
            return;
        }
        ManifestIndex event;
        boolean raised = false;
        boolean recoverable;
        synchronized (this) {
            if (capturedAdapterGen != adapterGeneration || capturedGeneration != mediaGeneration || stopGracePending
                    || isImageMedia(currentMedia)) {
                return;
            }
            event = createStateEvent(playbackStage);
            MediaSource2 media = currentMedia;
            classified: {
                if (media != null) {
                    if (media.type != MediaType.RTSP) {
                        String url = media.uri;
                        if (url == null || !url.toLowerCase(Locale.ROOT).startsWith("rtsp://")) {
                            recoverable = false;
                            break classified;
                        }
                    }
                    recoverable = error.severity == 2;
                } else {
                    recoverable = false;
                }
            }
        }
        if (recoverable) {
            for (PlayerListener listener : (ArrayList<PlayerListener>) listeners.snapshot()) {
                // A listener that throws is skipped, as is any listener while the event's scope is
                // not ready.
                try {
                    if (!((SessionFlags) event.entries).isReady()) {
                        continue;
                    }
                    if (!listener.acceptManifest(event, error)) {
                        continue;
                    }
                } catch (RuntimeException e) {
                    continue;
                }
                synchronized (this) {
                    if (capturedAdapterGen != adapterGeneration || capturedGeneration != mediaGeneration) {
                        return;
                    }
                    logStatus("error recovery accepted " + error.code);
                }
                publishState();
                return;
            }
        }
        PlayerAdapter current;
        MediaSource2 media;
        long generationSnapshot;
        synchronized (this) {
            if (capturedAdapterGen != adapterGeneration || capturedGeneration != mediaGeneration) {
                return;
            }
            current = adapter;
            media = currentMedia;
            generationSnapshot = mediaGeneration;
        }
        PlaybackDecision decision = buildWindow(media, current);
        boolean ignored;
        ManifestIndex errorEvent;
        synchronized (this) {
            if (capturedAdapterGen != adapterGeneration || capturedGeneration != mediaGeneration || stopGracePending) {
                return;
            }
            if (generationSnapshot == mediaGeneration && media == currentMedia) {
                if (errorGeneration != mediaGeneration) {
                    ignored = false;
                } else {
                    logStatus("error ignored duplicate " + error.code);
                    ignored = true;
                }
            } else {
                logStatus("error ignored stale media generation=" + generationSnapshot + " current=" + mediaGeneration);
                ignored = true;
            }
            if (ignored) {
                errorEvent = null;
            } else {
                restoreState = null;
                clearPendingImage();
                pendingVideoMedia = null;
                pendingVideoAutoPlay = false;
                pendingVideoSurfaceRefresh = false;
                playIntent = false;
                if (isImageMedia(currentMedia)) {
                    return;
                }
                errorDecision = decision;
                errorDecisionGeneration = mediaGeneration;
                errorGeneration = mediaGeneration;
                errorCount += 1L;
                playbackStage = 10;
                releaseTransportHold();
                logStatus("error " + error.code);
                errorEvent = createStateEvent(10);
                raised = true;
            }
        }
        if (ignored) {
            publishState();
            return;
        }
        if (raised) {
            notifyError(errorEvent, error);
            notifyStateChanged(errorEvent);
            // If the stage left ERROR in the same generation while listeners ran, the frozen
            // decision is dropped so getPlaybackDecision asks the adapter again.
            synchronized (this) {
                if (generationSnapshot == mediaGeneration && playbackStage != 10) {
                    errorDecision = null;
                    errorDecisionGeneration = -1L;
                    errorGeneration = -1L;
                }
            }
            publishState();
        }
    }

    /**
     * Moves started media from PLAYING (5) to COMPLETED (9) once a reliable position is within 250
     * ms of a known duration. Example: duration 600000 completes at 599750. Replay resets and
     * unreliable positions skip it, and the stage is checked again after the adapter read.
     */
    public final void detectCompletion() {
        PlayerAdapter current;
        MediaSource2 media;
        long generation;
        synchronized (this) {
            if (adapter == null || currentMedia == null || startedGeneration != mediaGeneration || isImageMedia(currentMedia)
                    || playbackStage != 5 || replayResetting) {
                return;
            }
            current = adapter;
            media = currentMedia;
            generation = mediaGeneration;
        }
        PlaybackTiming timing = MediaSourceUtils.resolveStats(current);
        if (timing.positionUnreliable) {
            return;
        }
        long duration = MediaSourceUtils.resolveDuration(timing.durationMs, media);
        if (duration <= 0L) {
            return;
        }
        if (timing.positionMs >= Math.max(0L, duration - 250L)) {
            synchronized (this) {
                if (!isTimingCurrent(current, media, generation, timing) || playbackStage != 5) {
                    return;
                }
                playbackStage = 9;
            }
            emitState(9);
        }
    }

    /**
     * Captures the session's scope as it is now; kind 1 marks adapter tokens.
     */
    public final MatchCondition adapterToken(PlayerAdapter target, long generation, boolean stopping) {
        SessionFlags scope = playbackMode;
        return new MatchCondition(this, target, generation, stopping, scope, 1);
    }

    /**
     * Applies a state the adapter reports. Stale callbacks, images and STOPPED reports the session
     * did not expect are dropped. Active states are ignored while a stop is pending, after
     * completion and after an error; a ready report (3) with restore state finishes a restore.
     * Otherwise the stage follows the report and playIntent, the buffering count and the transport
     * hold are updated. The event and restore calls go out after the monitor.
     */
    public final void onStateChanged(long adapterGen, long generation, int state) {
        boolean emit;
        PlayerAdapter restoreAdapter;
        float volume;
        float speed;
        MatchCondition token;
        PlaybackSnapshot snapshot;
        ManifestIndex event;
        synchronized (this) {
            if (!isCallbackCurrent(adapterGen, generation)) {
                return;
            }
            if (stopIssued && state == 8) {
                return;
            }
            emit = false;
            restoreAdapter = null;
            // STOPPED is accepted only after stop() left stopIntent set.
            if (state == 8 && !stopIntent) {
                logStatus("state STOPPED ignored without current stop intent");
                token = null;
                snapshot = null;
                volume = 1.0F;
                speed = 1.0F;
            } else {
                if (state == 8) {
                    stopIntent = false;
                }
                if (state != 8) {
                    stopIssued = false;
                }
                if (isImageMedia(currentMedia)) {
                    return;
                }
                boolean resetting = replayResetting;
                handled: {
                    if (resetting && state == 9) {
                        logStatus("state COMPLETED ignored while replay timeline resets");
                    } else if (playbackStage == 7 && isActiveState(state)) {
                        logStatus("state " + CastHelpers.playbackStateLabel(state) + " ignored while STOP_PENDING");
                    } else if (playbackStage == 9 && isActiveState(state)) {
                        logStatus("state " + CastHelpers.playbackStateLabel(state) + " ignored after COMPLETED");
                    } else {
                        if (playbackStage != 10 || restoreState != null || !isActiveState(state)) {
                            snapshot = restoreState;
                            // With no adapter left the stage is only set to READY and no restore
                            // calls follow.
                            if (snapshot != null && state == 3) {
                                restoreState = null;
                                restoreAdapter = adapter;
                                token = currentToken(adapter);
                                speed = playbackSpeed;
                                volume = volumeLevel;
                                if (restoreAdapter == null) {
                                    playbackStage = 3;
                                    state = playbackStage;
                                    logStatus("state READY");
                                } else if (snapshot.playing) {
                                    playIntent = true;
                                    playbackStage = 4;
                                    state = playbackStage;
                                    logStatus("state BUFFERING restored");
                                } else {
                                    playbackStage = 3;
                                    state = playbackStage;
                                    logStatus("state READY restored");
                                }
                                emit = true;
                                break handled;
                            }
                            if (replayResetting && isActiveState(state)) {
                                replayResetting = false;
                            }
                            // Counts entries into buffering, not repeated reports while already
                            // buffering.
                            if (state == 4 && playbackStage != 4) {
                                bufferingCount += 1L;
                            }
                            if (state == 5) {
                                playIntent = true;
                            } else if (state == 6 || state == 8 || state == 9) {
                                playIntent = false;
                            }
                            // STOPPED holds the transport; COMPLETED releases it unless liveConfig
                            // holds it on completion.
                            if (state == 8 || state == 9 && !liveConfig.holdsOnCompletion()) {
                                if (state == 8) {
                                    holdTransport();
                                } else {
                                    releaseTransportHold();
                                }
                            }
                            playbackStage = state;
                            refreshCapabilities();
                            logStatus("state ".concat(CastHelpers.playbackStateLabel(state)));
                            restoreAdapter = null;
                            token = null;
                            snapshot = null;
                            volume = 1.0F;
                            speed = 1.0F;
                            emit = true;
                            break handled;
                        }
                        logStatus("state " + CastHelpers.playbackStateLabel(state) + " ignored after terminal ERROR");
                    }
                    restoreAdapter = null;
                    token = null;
                    snapshot = null;
                    volume = 1.0F;
                    speed = 1.0F;
                    emit = false;
                }
                SeekTracker tracker = seekTracker;
                int phase = tracker.state;
                // A seek announced or dispatched (phase 3 or 4) is dropped once the adapter
                // reports stage 8, 9, 10 or 11.
                if ((phase == 3 || phase == 4) && (state == 10 || state == 8 || state == 9 || state == 11)) {
                    tracker.resetSeek();
                }
            }
            event = emit ? createStateEvent(state) : null;
        }
        if (emit) {
            notifyStateChanged(event);
        }
        publishState();
        // Restore steps run outside the monitor: a seek unless the load was positioned
        // (isLoading), then volume, speed if not 1.0, and play if the snapshot was playing.
        if (snapshot != null && restoreAdapter != null) {
            if (!restoreAdapter.isLoading()) {
                restoreAdapter.seekWithCallback(snapshot.positionMs, 0L, token);
                synchronized (this) {
                    if (adapter == restoreAdapter) {
                        positionMs = Math.max(0L, snapshot.positionMs);
                    }
                }
            }
            restoreAdapter.setVolume(volume);
            if (Math.abs(speed - 1.0F) > 0.001F) {
                restoreAdapter.setSpeedWithListener(speed, token);
            }
            if (snapshot.playing) {
                restoreAdapter.removeListener(token);
            }
        }
    }

    public final void logAndPublish(String message) {
        synchronized (this) {
            logStatus(message);
        }
        publishState();
    }

    public final MatchCondition currentToken(PlayerAdapter target) {
        return adapterToken(target, mediaGeneration, false);
    }

    /**
     * Records a reported video size. A video with a known size keeps it when a report without one
     * arrives in stages 2 to 7; example: 1920x1080 known while playing stays 1920x1080 and only
     * publishes. Otherwise the size is stored, capabilities follow buildWindow if the adapter and
     * media still match, and listeners hear the size.
     */
    public final void onVideoSize(long adapterGen, long generation, VideoFormat size) {
        if (size == null) {
            size = VideoFormat.DEFAULT;
        }
        boolean ignored;
        PlayerAdapter current;
        MediaSource2 media;
        synchronized (this) {
            if (!isCallbackCurrent(adapterGen, generation)) {
                return;
            }
            VideoFormat known = videoSize;
            ignored = false;
            // Keep the last known size when a video reports an unknown size mid-playback.
            if (known != null && known.hasVideoSize() && (size == null || !size.hasVideoSize()) && isVideoMedia(currentMedia)) {
                int stage = playbackStage;
                if (stage == 2 || stage == 3 || stage == 4 || stage == 5 || stage == 6 || stage == 7) {
                    ignored = true;
                }
            }
            if (ignored) {
                logStatus("videoSize " + size.width + "x" + size.height + " ignored lastKnown=" + videoSize.width + "x"
                        + videoSize.height + " state=" + CastHelpers.playbackStateLabel(playbackStage));
                size = videoSize;
                current = adapter;
                media = currentMedia;
            } else {
                videoSize = size;
                current = adapter;
                media = currentMedia;
            }
        }
        if (ignored) {
            publishState();
            return;
        }
        PlaybackDecision decision = isImageMedia(media) ? PlaybackDecision.decide(0L, media) : buildWindow(media, current);
        synchronized (this) {
            if (adapter == current && currentMedia == media) {
                applyCapabilities(decision);
            } else {
                refreshCapabilities();
            }
            logStatus("videoSize " + videoSize.width + "x" + videoSize.height + " " + capabilities.describe());
        }
        notifyVideoSize(size);
        publishState();
    }

    /**
     * Reads the adapter outside the monitor, stores a positive reliable position, settles a seek
     * in phase 3 or 4 and may promote to PLAYING. A dispatched seek (phase 4) needs two increases
     * in a row: samples 5000, 5200, 5400 settle it on the third, while 5000 then 4900 resets the
     * count. The PLAYING event is queued and the seek result told after leaving the monitor.
     */
    public final void trackSeekProgress() {
        PlayerAdapter current;
        MediaSource2 media;
        long generation;
        synchronized (this) {
            if (!canDetectPlaying()) {
                return;
            }
            current = adapter;
            media = currentMedia;
            generation = mediaGeneration;
        }
        PlaybackTiming timing = MediaSourceUtils.resolveStats(current);
        if (timing.positionUnreliable) {
            return;
        }
        long position = timing.positionMs;
        if (position <= 0L) {
            return;
        }
        boolean promoted;
        SeekResult event;
        synchronized (this) {
            boolean stillCurrent = isTimingCurrent(current, media, generation, timing);
            promoted = false;
            event = null;
            progress: {
                if (stillCurrent && position > 0L) {
                    positionMs = position;
                    if (seekTracker.isSeekInProgress(position, System.currentTimeMillis())) {
                        SeekTracker tracker = seekTracker;
                        // A dispatched seek settles only after the position advances twice in a row.
                        if (tracker.state == 4) {
                            long last = tracker.lastPosition;
                            if (last < 0L) {
                                tracker.lastPosition = position;
                                tracker.confirmCount = 0;
                                break progress;
                            }
                            if (position > last) {
                                tracker.confirmCount++;
                            } else {
                                tracker.confirmCount = 0;
                            }
                            tracker.lastPosition = position;
                            if (tracker.confirmCount < 2) {
                                break progress;
                            }
                        }
                    }
                    int phase = seekTracker.state;
                    boolean settled = phase == 3 || phase == 4;
                    if (settled) {
                        MediaSource2 latest = currentMedia;
                        long duration = MediaSourceUtils.resolveDuration(latest != null ? latest.durationMs : 0L, latest);
                        MediaSource2 urlSource = currentMedia;
                        String url = urlSource == null ? "" : urlSource.uri;
                        long now = System.currentTimeMillis();
                        SeekTracker tracker = seekTracker;
                        event = tracker.confirmSeek(tracker.activeSeq, tracker.expectedMs, position, duration, url, now,
                                "position-progress");
                    }
                    promoted = promoteToPlaying(current, media, position);
                }
            }
        }
        if (promoted) {
            notifyPlayingAsync();
        }
        if (event != null) {
            notifySeekEvent(event);
        }
        if (promoted || event != null) {
            publishState();
        }
    }

    /**
     * Configures an adapter once the previous release finished. Checked before and after
     * configureAdapter, which runs outside the monitor; a later attach or release makes it return.
     * Then the attach state clears and parked video loads.
     */
    public final void attachAdapterWhenReady(PlayerAdapter target, SessionHandle callback, long sequence) {
        synchronized (this) {
            if (adapter != target || attachSequence != sequence || playbackStage == 11) {
                return;
            }
        }
        configureAdapter(target, callback);
        RenderConfig config;
        synchronized (this) {
            if (adapter != target || attachSequence != sequence || playbackStage == 11) {
                return;
            }
            adapterReleasePending = false;
            attachingAdapter = null;
            attachingCallback = null;
            attachGeneration = 0L;
            refreshCapabilities();
            config = takePendingVideo("previous adapter released");
            if (config == null && pendingVideoMedia == null) {
                logStatus("previous adapter released -> adapter attached");
            }
        }
        publishState();
        applyPendingVideo(config);
    }

    /**
     * Pauses. ERROR ignores it and images send command 3 to the renderer. While a release is
     * pending, the parked video and restore snapshot are only turned to not playing. Otherwise
     * decisionForState decides outside the monitor: media whose decision lacks requiresBuffering
     * is logged as not pausable; the rest clears playIntent and the adapter gets
     * addPositionListener with a current token.
     */
    public final void pause() {
        PlayerAdapter pauseTarget;
        PlayerAdapter candidate;
        MatchCondition token;
        int state;
        boolean checkDecision;
        boolean publish;
        MediaSource2 media;
        ImageRenderer renderer;
        synchronized (this) {
            if (playbackStage == 10) {
                return;
            }
            boolean image = isImageMedia(currentMedia);
            pauseTarget = null;
            if (image) {
                if (imageRenderer == null) {
                    throw new IllegalStateException("ImagePlaybackRenderer is not set.");
                }
                renderer = imageRenderer;
                token = imageToken(imageRenderer, mediaGeneration, false);
                media = null;
                state = 0;
                checkDecision = false;
                publish = false;
                candidate = null;
            } else {
                EligibilityChecker.requireAdapter(adapter);
                if (adapterReleasePending) {
                    playIntent = false;
                    pendingVideoAutoPlay = false;
                    PlaybackSnapshot snapshot = restoreState;
                    if (snapshot != null) {
                        restoreState = snapshot.playing
                                ? new PlaybackSnapshot(snapshot.media, snapshot.positionMs, snapshot.speed, snapshot.volume, false)
                                : snapshot;
                    }
                    logStatus("pause deferred until previous adapter release");
                    candidate = null;
                    renderer = null;
                    media = null;
                    token = null;
                    state = 0;
                    checkDecision = false;
                    publish = true;
                } else {
                    candidate = adapter;
                    media = currentMedia;
                    state = playbackStage;
                    token = null;
                    checkDecision = true;
                    publish = false;
                    renderer = null;
                }
            }
        }
        if (checkDecision) {
            PlaybackDecision decision = decisionForState(media, candidate, state);
            synchronized (this) {
                if (playbackStage == 10 || adapter != candidate) {
                    return;
                }
                MediaSource2 latest = currentMedia;
                if (latest != media || isImageMedia(latest)) {
                    return;
                }
                if (!decision.requiresBuffering) {
                    StringBuilder builder = new StringBuilder("pause ignored reason=not-pausable type=");
                    MediaSource2 current = currentMedia;
                    logStatus(builder.append(current == null ? "" : (Object) current.type).toString());
                    publish = true;
                } else {
                    playIntent = false;
                    token = currentToken(candidate);
                    pauseTarget = candidate;
                }
            }
        }
        if (publish) {
            publishState();
        }
        if (renderer != null) {
            RendererCommand command = new RendererCommand(3, renderer);
            renderer.runOnMain(new PlayerTaskRunnable(29, renderer, token, command));
            return;
        }
        if (pauseTarget != null) {
            pauseTarget.addPositionListener(token);
        }
    }

    /**
     * Shows the session's published canvas on its image renderer again, dropping any gesture
     * preview shown meanwhile (the image-sync engine, after a sender gesture ends or is reset).
     */
    public final void refreshImageWindow() {
        CanvasState canvas;
        long generation;
        synchronized (this) {
            canvas = canvasState;
            generation = mediaGeneration;
        }
        mediaSessionHolder.publish(((SessionEndpoint) mediaSessionHolder.host).snapshot(), canvas, generation, null);
    }

    /** Has the image renderer finish outstanding frame work before a viewport is shown on it. */
    public final void requestImageRefresh() {
        final ImageRenderer renderer = imageRenderer;
        if (renderer != null) {
            renderer.runOnMain(new Runnable() {
                @Override
                public void run() {
                    ImageRenderer.refreshIfNeeded(renderer);
                }
            });
        }
    }

    /**
     * The caller holds the monitor and has already dropped the enhancement surface and bumped the
     * surface generation; this records the release for the session's status.
     */
    public final void releaseEnhancement(String reason) {
        logStatus("enhancement released reason=" + reason + " surfaceGeneration=" + surfaceGeneration);
    }

    /**
     * After the enhancement was suppressed, the listeners get the session's state (capabilities
     * and tracks) again before the route reloads the media without it.
     */
    public final void restartPlayback() {
        publishState();
    }

    /**
     * Caller holds the monitor. Capabilities come from a decision built from the media alone: zero
     * length for images; for others the media's resolved duration, never live, seekable when that
     * duration is positive and VOD when classified for this generation. Suppression is applied
     * last.
     */
    public final void refreshCapabilities() {
        MediaSource2 media = currentMedia;
        if (media == null) {
            capabilities = EligibilityChecker.evaluateEligibility(controlsLocked, null, videoSize, null, adapterKind);
            applySuppression();
            return;
        }
        PlaybackDecision decision;
        if (isImageMedia(media)) {
            decision = PlaybackDecision.decide(0L, currentMedia);
        } else {
            MediaSource2 current = currentMedia;
            if (current == null) {
                decision = PlaybackDecision.decide(0L, null);
            } else {
                long duration = MediaSourceUtils.resolveDuration(current.durationMs, current);
                decision = PlaybackDecision.decideForSource(current, duration, false, duration > 0L,
                        vodGeneration == mediaGeneration && currentMedia == current);
            }
        }
        capabilities = EligibilityChecker.evaluateEligibility(controlsLocked, currentMedia, videoSize, decision, adapterKind);
        applySuppression();
    }

    /**
     * Surface and options are read under the monitor and applied outside it; the error listener is
     * installed before options and surface.
     */
    public final void configureAdapter(PlayerAdapter target, SessionHandle callback) {
        Surface current;
        int width;
        int height;
        PlaybackOptions options;
        synchronized (this) {
            current = surface;
            width = surfaceWidth;
            height = surfaceHeight;
            options = liveConfig.adapterOptions();
        }
        target.setErrorListener(callback);
        options.applyTo(target);
        target.setSurfaceSize(current, width, height);
    }

    /**
     * Sends a load from takePendingVideo or buildRestoreConfig if its token's scope is still
     * ready. A stale surface re-parks the video and retries with a fresh config. A restore loads
     * at its position when the adapter isLoading, otherwise at 0, and onStateChanged does the rest
     * on ready. A fresh load also sets volume, speed if not 1.0, and plays when asked and no
     * restore is pending.
     */
    public final void applyPendingVideo(RenderConfig config) {
        if (config != null && config.adapter != null && config.source != null && config.matchCondition.isReady()) {
            if (requeueIfSurfaceStale(config)) {
                RenderConfig refreshed;
                synchronized (this) {
                    refreshed = takePendingVideo("stale surface refreshed");
                }
                publishState();
                if (refreshed != null) {
                    applyPendingVideo(refreshed);
                }
                return;
            }
            PlaybackSnapshot restore = config.snapshot;
            if (restore != null) {
                long start = Math.max(0L, restore.positionMs);
                long generation = markStarted(config.adapter, config.source, config.matchCondition);
                if (generation <= 0L) {
                    return;
                }
                if (config.adapter.isLoading()) {
                    config.adapter.loadMedia(config.request.withWindow(start, generation), config.surface, start, generation,
                            adapterToken(config.adapter, generation, false), config.options);
                } else {
                    config.adapter.loadMedia(config.request.withWindow(0L, generation), config.surface, 0L, generation,
                            adapterToken(config.adapter, generation, false), config.options);
                }
                return;
            }
            long generation = markStarted(config.adapter, config.source, config.matchCondition);
            if (generation <= 0L) {
                return;
            }
            config.adapter.loadMedia(config.request.withWindow(0L, generation), config.surface, 0L, generation,
                    adapterToken(config.adapter, generation, false), config.options);
            config.adapter.setVolume(config.volume);
            if (Math.abs(config.speed - 1.0F) > 0.001F) {
                PlayerAdapter target = config.adapter;
                target.setSpeedWithListener(config.speed, adapterToken(target, generation, false));
            }
            if (config.visible) {
                PlayerAdapter target;
                boolean play;
                synchronized (this) {
                    PlayerAdapter current = adapter;
                    target = config.adapter;
                    play = current == target && currentMedia == config.source && restoreState == null;
                    if (play) {
                        playIntent = true;
                    }
                }
                if (play) {
                    target.removeListener(adapterToken(target, generation, false));
                }
            }
        }
    }

    public final void applyCapabilities(PlaybackDecision decision) {
        capabilities = EligibilityChecker.evaluateEligibility(controlsLocked, currentMedia, videoSize, decision, adapterKind);
        applySuppression();
    }

    /**
     * Marks the current media VOD for this generation, for HLS, RTSP, VIDEO and UNKNOWN media that
     * is not live, outside error and release; buildWindow and refreshCapabilities then report it
     * as VOD. Returns whether it did.
     */
    public final boolean classifyAsVod() {
        synchronized (this) {
            if (currentMedia == null || playbackStage == 10 || playbackStage == 11 || isImageMedia(currentMedia)
                    || PlaybackDecision.isLiveSource(currentMedia) || PlaybackDecision.isLiveStream(currentMedia)) {
                return false;
            }
            MediaType type = currentMedia.type;
            if (type == MediaType.HLS || type == MediaType.RTSP || type == MediaType.VIDEO || type == MediaType.UNKNOWN) {
                vodGeneration = mediaGeneration;
                refreshCapabilities();
                logStatus("content-classification=VOD source=DLNA_SEEK generation=" + mediaGeneration);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a recorded seek. Only a current request whose tracker still holds its id in phase 3 or
     * 4 goes out, moving the tracker to 4; stale media is logged. The adapter call runs outside
     * the monitor with the request's handle or a token for its generation; a runtime exception
     * resets the tracker and publishes if the media is still current.
     */
    public final void executeSeek(SessionConfig request, String kind) {
        if (request != null && request.adapter != null) {
            boolean stillCurrent = true;
            boolean dispatch;
            synchronized (this) {
                PlayerAdapter current = adapter;
                PlayerAdapter target = request.adapter;
                if (current == target && currentMedia == request.source && mediaGeneration == request.startMs
                        && playbackStage != 11) {
                    BitMatrix handle = request.matrix;
                    if (handle == null || handle.isReady()) {
                        SeekTracker tracker = seekTracker;
                        if (tracker.matchesSeek(request.maxRetryMs, request.startMs)) {
                            int phase = tracker.state;
                            if (phase == 3 || phase == 4) {
                                tracker.state = 4;
                                dispatch = true;
                            } else {
                                dispatch = false;
                            }
                        } else {
                            dispatch = false;
                        }
                    } else {
                        dispatch = false;
                    }
                } else {
                    dispatch = false;
                }
                if (!dispatch) {
                    if (adapter != request.adapter || currentMedia != request.source || mediaGeneration != request.startMs
                            || playbackStage == 11) {
                        logStatus("seek " + kind + " ignored reason=stale-media id=" + request.maxRetryMs + " source=" + request.seekSource
                                + " position=" + request.bufferMs + " generation=" + request.startMs
                                + " currentGeneration=" + mediaGeneration);
                    }
                } else {
                    logStatus("seek dispatched id=" + request.maxRetryMs + " kind=" + kind + " generation=" + request.startMs
                            + " position=" + request.bufferMs);
                }
            }
            if (!dispatch) {
                return;
            }
            publishState();
            try {
                PlayerAdapter target = request.adapter;
                long position = request.bufferMs;
                long id = request.maxRetryMs;
                BitMatrix handle = request.matrix;
                target.seekWithCallback(position, id, handle == null ? adapterToken(target, request.startMs, false) : handle);
            } catch (RuntimeException e) {
                synchronized (this) {
                    if (adapter == request.adapter && currentMedia == request.source && playbackStage != 11) {
                        SeekTracker tracker = seekTracker;
                        if (tracker.matchesSeek(request.maxRetryMs, request.startMs)) {
                            tracker.requestedMs = -1L;
                            tracker.startedAtMs = 0L;
                            tracker.source = SeekSource.UNKNOWN;
                            tracker.resetSeek();
                        }
                        logStatus("seek " + kind + " failed id=" + request.maxRetryMs + " source=" + request.seekSource + " position="
                                + request.bufferMs + " message=" + e.getMessage());
                    } else {
                        stillCurrent = false;
                    }
                }
                if (stillCurrent) {
                    publishState();
                }
            }
        }
    }

    /** The current adapter's playback window (state, playback id, since when); DEFAULT without an adapter. */
    public PlaybackWindow getBandwidthEstimate() {
        PlayerAdapter current = adapter;
        return current == null ? PlaybackWindow.DEFAULT : current.getSeekRange();
    }
}
