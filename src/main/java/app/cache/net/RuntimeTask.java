/*
 * Runnable carrying one of three jobs, fixed by the constructor used and dispatched in run by
 * mode. Mode 0 resumes a receiver session and records the outcome on the runtime only while the
 * task is still current. Mode 1 replays legacy playback, reusing the prepared player when every
 * compatibility check passes and otherwise re-preparing it. Mode 2 applies a canvas state to an
 * image renderer and finishes the event session with a clock result whether it applies, skips or
 * hits a RuntimeException.
 */
package app.cache.net;

import android.content.Context;
import android.os.Build;
import android.view.Surface;

import app.capability.CanvasState;
import app.capability.MediaType;
import app.capability.PlaybackPosition;
import app.capability.PlaybackRequest;
import app.cast.CastReceiver;
import app.cast.StatusSnapshot;
import app.castplayer.StandaloneClock;
import app.image.ImageRenderer;
import app.task.RuntimeStateHolder;
import com.pelvilia.receiver.player.exolegacy.LegacyExoPlayer;
import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;
import com.pelvilia.receiver.player.exolegacy.LoadSlot;
import com.pelvilia.receiver.player.exolegacy.SlotSequencer;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;
import player.legacy.LegacyPlayerUtils;
import receiver.support.ReceiverSupport;
import pritetia.upload.EventSession;

public final class RuntimeTask implements Runnable {
    /**
     * These Object fields hold different types per constructor, and run casts them back by mode,
     * so each must be read as the type its mode's constructor stored.
     */
    public final Object target;
    public final Object request;
    public final long generation;
    public final Object surface;
    public final Object callback;
    /** 0 starts the receiver runtime, 1 replays legacy playback, 2 applies a canvas state. */
    public final int mode;

    public RuntimeTask(ReceiverRuntime target, long generation, CastReceiver request, Context surface, EncryptedPayload callback) {
        this.target = target;
        this.generation = generation;
        this.request = request;
        this.surface = surface;
        this.callback = callback;
        this.mode = 0;
    }

    public RuntimeTask(ImageRenderer target, MatchCondition request, EventSession surface, long generation, CanvasState callback) {
        this.target = target;
        this.request = request;
        this.surface = surface;
        this.generation = generation;
        this.callback = callback;
        this.mode = 2;
    }

    /**
     * The generation later feeds withWindow and must equal the player's current generation for the
     * fast path.
     */
    public RuntimeTask(LegacyExoPlayer target, PlaybackRequest request, long generation, Surface surface, PlaybackPosition callback) {
        this.target = target;
        this.request = request;
        this.generation = generation;
        this.surface = surface;
        this.callback = callback;
        this.mode = 1;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                ReceiverRuntime runtime = (ReceiverRuntime) this.target;
                long generation = this.generation;
                CastReceiver request = (CastReceiver) this.request;
                // The resume runs before the runtime lock is taken; any Throwable is caught and
                // held so the state update below still runs.
                RuntimeStateHolder starter = new RuntimeStateHolder(3, this);
                Throwable error;
                try {
                    starter.resumeSession();
                    error = null;
                } catch (Throwable failure) {
                    error = failure;
                }
                synchronized (runtime) {
                    // When isCurrent rejects this generation and request, runtime fields are left
                    // untouched.
                    if (runtime.isCurrent(generation, request)) {
                        runtime.startInFlight = false;
                        runtime.startTaskVersion = 0L;
                        runtime.startTaskPending = false;
                        if (error == null) {
                            runtime.running = true;
                            runtime.notifyState("runtime-started");
                            runtime.computeState();
                            // Returning here releases the monitor and skips currentState below.
                            return;
                        }
                        runtime.starting = false;
                        // The message names only the exception's simple class, e.g. "Receiver
                        // service failed to start: IOException".
                        runtime.serviceHealth =
                                StatusSnapshot.withError("Receiver service failed to start: "
                                        + error.getClass().getSimpleName());
                        runtime.notifyState("runtime-start-failed");
                    }
                }
                // The failure is rethrown even for a non-current task; unchecked throwables keep
                // their type, and checked ones are wrapped in IllegalStateException.
                if (error != null) {
                    if (error instanceof RuntimeException) {
                        throw (RuntimeException) error;
                    } else if (error instanceof Error) {
                        throw (Error) error;
                    } else {
                        throw new IllegalStateException("Receiver service failed to start.", error);
                    }
                }
                // Reached only when the resume succeeded but the task was no longer current.
                runtime.currentState();
                break;
            }
            case 1:
                LegacyExoPlayer reprepare = (LegacyExoPlayer) this.target;
                // Reuse needs the same source object (compared by identity) and the same window
                // start as the last prepared request.
                boolean canReuse = reprepare.lastRequest != null
                        && reprepare.lastRequest.source == ((PlaybackRequest) this.request).source
                        && reprepare.lastRequest.windowStartMs
                        == ((PlaybackRequest) this.request).windowStartMs;
                boolean hasPlayer = reprepare.player != null;
                boolean failed = reprepare.failed;
                // A negative task generation is compared as 0, so -3 matches a current generation
                // of 0.
                boolean generationMatch = reprepare.currentGeneration
                        == Math.max(0L, this.generation);
                boolean surfaceMatch = reprepare.surface == (Surface) this.surface;
                boolean outputSync = reprepare.outputGeneration
                        == reprepare.configuredOutputGeneration;
                // Compares the existing player setup with the new source's live transport mode and
                // the device-dependent legacy MP4 workaround result.
                boolean replaySafe = LegacyExoPlayer.isCompatibleConfig(
                        reprepare,
                        reprepare.mediaType,
                        LegacyMediaUtils.resolveLiveTransportMode(((PlaybackRequest) this.request)
                                .source
                                .source),
                        LegacyMediaUtils.isLegacyMp4Workaround(((PlaybackRequest) this.request),
                                Build.VERSION.SDK_INT,
                                Build.MANUFACTURER,
                                Build.DEVICE)
                );
                boolean audioReplay = reprepare.mediaType == MediaType.AUDIO;
                boolean surfaceValid = LegacyPlayerUtils.isSurfaceValid((Surface) this.surface);
                // Audio replays without a valid surface, but video needs one; any failed check
                // falls through to the full re-prepare branch.
                if (hasPlayer && canReuse && !failed && generationMatch && surfaceMatch && outputSync
                        && replaySafe && (audioReplay || surfaceValid)) {
                    reprepare.logEvent("exo replay path=fast generation="
                            + this.generation);
                    reprepare.fastPathPending = false;
                    reprepare.fastPathStarted = false;
                    reprepare.attachSurface((Surface) this.surface);
                    // The incremented counter value becomes the token handed to the posted task.
                    long token2 = reprepare.generationCounter.incrementAndGet();
                    reprepare.resetPlayback(0L, 0L, null);
                    SlotSequencer sequencer = reprepare.slotSequencer;
                    LoadSlot slot;
                    synchronized (sequencer) {
                        slot = (LoadSlot) sequencer.current;
                    }
                    // The slot and token go to a mode-2 ReceiverTask posted on the player's
                    // handler instead of running on this thread.
                    reprepare.handler.post(new ReceiverTask(this, slot, token2, 2));
                } else {
                    boolean player = reprepare.player != null;
                    // Logs the inputs to the fast-path decision except the compatibility and
                    // surface checks.
                    reprepare.logEvent("exo replay path=reprepare player=" + player
                            + " sameRequest=" + canReuse
                            + " failed=" + reprepare.failed
                            + " generation=" + this.generation
                            + " currentGeneration=" + reprepare.currentGeneration
                            + " outputGeneration=" + reprepare.outputGeneration
                            + " configuredOutputGeneration=" +
                            reprepare.configuredOutputGeneration);
                    // Full re-prepare, passing the request rebuilt by withWindow with start 0 and
                    // this task's generation.
                    reprepare.prepareWithSurface(
                            ((PlaybackRequest) this.request).withWindow(0L, this.generation),
                            (Surface) this.surface,
                            true,
                            (PlaybackPosition) this.callback,
                            reprepare.renderFlag,
                            false
                    );
                }
                break;
            default:
                // Because && binds tighter than ||, this skips when the renderer is cancelled, or
                // when a condition is present and is not ready or holds a position other than the
                // renderer's requestId. A null condition only needs the renderer to be live.
                if (!((ImageRenderer)this.target).isNotCancelled() || this.request != null && (!((MatchCondition) this.request).isReady() || ((MatchCondition)this.request).position != ((ImageRenderer)this.target).requestId)) {
                    ((EventSession) this.surface).finish(StandaloneClock.create(this.generation, (CanvasState)this.callback));
                    return;
                }

                try {
                    // A RuntimeException from here finishes the session with a clock built from
                    // the requested state instead of the renderer's.
                    ImageRenderer.updateState((ImageRenderer)this.target, (CanvasState)this.callback);
                    CanvasState state = ((ImageRenderer) this.target).viewModel;
                    if (state == null) {
                        // A null view model is replaced by the empty state so its ids and revision
                        // can still be read.
                        state = CanvasState.EMPTY;
                    }
                    ((EventSession) this.surface).finish(new StandaloneClock(this.generation, state.canvasId, state.focusedWindowId, state.revision, true));
                } catch (RuntimeException ignored) {
                    ((EventSession) this.surface).finish(StandaloneClock.create(this.generation, (CanvasState)this.callback));
                }
        }
    }
}
