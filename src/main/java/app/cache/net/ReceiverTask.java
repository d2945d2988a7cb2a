/*
 * Runs one of several deferred actions, chosen by kind, on an owner object with a payload and a
 * long generation captured when the task was built. Most kinds compare that generation with the
 * owner's current counter under the owner's lock and do nothing once it has moved on. This drops
 * work posted for a superseded session, switch or connection. Kinds 4 and 6 unwrap a nested task
 * or Runnable. Kind 5 serves one DLNA HTTP connection end to end, kind 7 resets an image renderer
 * for a new source, and kind 8 opens an outbound channel and schedules its connect timeout.
 */
package app.cache.net;

import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;
import android.view.View;

import app.capability.CanvasState;
import app.capability.MediaSource2;
import app.capability.SessionFlags;
import app.cast.CastLog;
import app.cast.CastReceiver;
import app.cast.DelayedTaskRunner;
import app.cast.SessionEndpoint;
import app.cast.TaskRunner;
import app.cast.VideoFormat;
import app.image.ImageRenderer;
import app.runtime.control.ProjectionRequest;
import app.task.SampleDataQueue;
import app.update.BitMatrix;
import cast.extension.CastHelpers;
import cast.extension.DebugHttpHandler;
import cast.extension.DelayedTaskQueue;
import cast.extension.DlnaHttpServer;
import cast.extension.SsdpMessage;
import cast.extension.TaskHandles;
import cast.extension.TaskScheduler;
import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.pelvilia.receiver.player.exolegacy.LegacyExoPlayer;
import com.pelvilia.receiver.player.exolegacy.LoadSlot;
import com.pelvilia.receiver.player.exolegacy.PositionAnchor;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import fenribex.FenriBexEngine;
import fenribex.OutboundChannel;

import java.io.BufferedInputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Deferred action; {@code kind} selects which of the bundled actions runs.
 */
public final class ReceiverTask implements Runnable {
    /**
     * Selects the branch in run: values 0 to 8 have their own cases, and any other value takes the
     * default stop-grace timeout branch.
     */
    public final int kind;
    public final Object owner;
    /**
     * A counter value captured at scheduling time. Its meaning depends on kind: runtime,
     * controller or runner generation, dispatch generation, route sequence, request id, media
     * generation or connection epoch.
     */
    public final long generation;
    public final Object payload;

    public ReceiverTask(Object owner, long generation, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.generation = generation;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                try {
                    // A failure is logged and reported only while this generation and receiver are
                    // still current, so an error from a replaced configuration stays silent.
                    ReceiverRuntime.reconcileHost((ReceiverRuntime) owner, generation, (CastReceiver) payload);
                } catch (Throwable error) {
                    synchronized ((ReceiverRuntime) owner) {
                        if (((ReceiverRuntime) owner).isCurrent(generation, (CastReceiver) payload)) {
                            ((ReceiverRuntime) owner).diagnosticsLog.warn("runtime-config", "receiver-reconfigure-failed", ReceiverRuntime.describeError(error));
                            ((ReceiverRuntime) owner).notifyState("receiver-reconfigure-failed");
                        }
                    }
                }
                return;
            case 1:
                // stateFuture is cleared only while it still belongs to this generation, which
                // leaves any newer scheduled future in place; the pending state is then applied
                // outside the lock.
                synchronized (((SessionController) owner).lock) {
                    if (((SessionController) owner).generation == generation) {
                        ((SessionController) owner).stateFuture = null;
                    }
                }
                SessionController.applyPendingState((SessionController) owner, (CastStatus) payload, generation);
                return;
            case 2:
                LegacyExoPlayer player = (LegacyExoPlayer) ((RuntimeTask) owner).target;
                // Deferred play is dropped unless the load slot is ready, the optional gate allows
                // it, and nothing about the player has changed since scheduling.
                if (!((LegacyExoPlayer) ((RuntimeTask) owner).target).slots.isReady((LoadSlot) payload)) {
                    player.logDebug(ReceiverConstants.messageBuilder(generation, "exo replay deferred-play skipped generation=", " currentDispatchGeneration=").append(player.dispatchGeneration.get()).toString());
                    return;
                }
                SessionFlags gate = (SessionFlags) ((RuntimeTask) owner).callback;
                if (gate != null && !gate.isReady()) {
                    player.logDebug(ReceiverConstants.messageBuilder(generation, "exo replay deferred-play skipped generation=", " currentDispatchGeneration=").append(player.dispatchGeneration.get()).toString());
                    return;
                }
                boolean surfaceAttached = player.surface != null;
                boolean released = player.released;
                long currentDispatchGeneration = player.dispatchGeneration.get();
                // A negative owner generation is clamped to 0 before it is compared with
                // lastGeneration.
                long pendingDispatchGeneration = Math.max(0L, ((RuntimeTask) owner).generation);
                long currentLoadGeneration = player.lastGeneration;
                boolean playbackSurfaceCurrent = player.renderSurface == (Surface) ((RuntimeTask) owner).surface;
                boolean keyCurrent = player.currentKey == player.pendingKey;
                // Each condition rejects a stale request: no surface, a released player, a
                // non-positive or superseded dispatch generation, a newer load, a different render
                // surface, or a changed key.
                if (!surfaceAttached || released || generation <= 0L || generation != currentDispatchGeneration || pendingDispatchGeneration != currentLoadGeneration || !playbackSurfaceCurrent || !keyCurrent) {
                    player.logDebug(ReceiverConstants.messageBuilder(generation, "exo replay deferred-play skipped generation=", " currentDispatchGeneration=").append(player.dispatchGeneration.get()).toString());
                    return;
                }
                player.logDebug("exo replay deferred-play generation=" + generation);
                player.sendCommand("play", 5, null);
                return;
            case 3:
                CastReceiver receiver = (CastReceiver) payload;
                VideoFormat routeSwitch = (VideoFormat) owner;
                boolean timedOut;
                synchronized (receiver) {
                    // A timeout applies only while this switch is still the active one, for the
                    // same generation, and its guard still sees the same media generation and
                    // playback mode. Otherwise the switch already finished or was replaced.
                    timedOut = receiver.activeRoute == routeSwitch && receiver.routeSequence == generation && routeSwitch.trackInfo.isReady();
                }
                // The timeout handling runs after the receiver lock is released, using the
                // decision taken inside it.
                if (timedOut) {
                    receiver.logger.warn("core-route", "switch-timeout", "from=" + CastHelpers.rendererTypeName(routeSwitch.width) + " to=" + CastHelpers.rendererTypeName(routeSwitch.height) + " timeoutMs=" + routeSwitch.timeoutMs + " positionMs=" + routeSwitch.format.positionMs);
                    receiver.restoreOriginalRoute(routeSwitch, AirPlayStatusCodes.appendValue(new StringBuilder("route switch timeout after "), routeSwitch.timeoutMs, "ms"), routeSwitch.trackInfo);
                }
                return;
            case 4:
                synchronized ((DelayedTaskRunner) owner) {
                    // A generation mismatch means the runner was rescheduled or cancelled, so the
                    // wrapped task is skipped; otherwise pendingTask is cleared before the wrapped
                    // task runs outside the lock.
                    if (generation != ((DelayedTaskRunner) owner).generation) {
                        return;
                    }
                    ((DelayedTaskRunner) owner).pendingTask = null;
                }
                ((ReceiverTask) payload).run();
                return;
            case 5:
                CastLog log = ((DlnaHttpServer) owner).log;
                Socket socket = (Socket) payload;
                String remoteAddress = socket.getInetAddress() == null ? "" : socket.getInetAddress().getHostAddress();
                String localAddress = socket.getLocalAddress() == null ? "" : socket.getLocalAddress().getHostAddress();
                int port = socket.getPort();
                AtomicBoolean responded = new AtomicBoolean(false);
                AtomicBoolean finished = new AtomicBoolean(false);
                TaskHandles handles = new TaskHandles((TaskScheduler) null);
                try {
                    // A 1500 ms read timeout bounds how long a silent client holds this thread;
                    // hitting it lands in the SocketTimeoutException handler.
                    socket.setSoTimeout(1500);
                    long readStartedAt = System.currentTimeMillis();
                    BufferedInputStream input = new BufferedInputStream(socket.getInputStream(), 8192);
                    ProjectionRequest headerResult = DlnaHttpServer.readHeaders(input);
                    String headers = headerResult.text;
                    long readMs = Math.max(0L, System.currentTimeMillis() - readStartedAt);
                    // An empty header block returns early, and the finally block still closes the
                    // socket and finishes the request.
                    if (headers.trim().length() == 0) {
                        log.warn("dlna-http", "empty-request", "remote=" + DlnaHttpServer.hostPort(port, remoteAddress) + " readMs=" + readMs);
                        return;
                    }
                    // The headers are parsed as an SSDP-style message with the blank-line
                    // terminator restored.
                    SsdpMessage ssdpRequest = SsdpMessage.parse(headers.concat("\r\n\r\n"));
                    DebugHttpHandler debugHandler = ((DlnaHttpServer) owner).deviceListener;
                    if (debugHandler != null) {
                        synchronized (debugHandler) {
                        }
                    }
                    // The request is scheduled before the body is read, so the returned handles
                    // can be cancelled in finally once the request ends.
                    handles = ((DlnaHttpServer) owner).scheduleRequest(generation, remoteAddress, port, ssdpRequest, responded, finished, socket);
                    long bodyReadStartedAt = System.currentTimeMillis();
                    // The body length comes from the headers, and the body is read from the same
                    // buffered stream so bytes the buffer already holds are not lost.
                    int bodyLength = DlnaHttpServer.contentLength(headers);
                    String body = DlnaHttpServer.readBody(input, bodyLength);
                    long bodyReadMs = Math.max(0L, System.currentTimeMillis() - bodyReadStartedAt);
                    String httpRequest = headers + "\r\n\r\n" + body;
                    String response = ((DlnaHttpServer) owner).handleRequest(httpRequest, remoteAddress, port, localAddress, readMs, bodyReadMs, generation);
                    // Write time is measured with nanoTime and logged in whole milliseconds; for
                    // example 2,500,000 ns logs writeMs=2.
                    long writeStartedAt = System.nanoTime();
                    ((DlnaHttpServer) owner).writeResponse(socket.getOutputStream(), response);
                    // The isEnabled check skips building the message when this debug event is off.
                    if (log.isEnabled("dlna-http", "write-complete")) {
                        log.debug("dlna-http", "write-complete", DlnaHttpServer.requestIdPrefix(generation) + "remote=" + DlnaHttpServer.hostPort(port, remoteAddress) + " writeMs=" + Math.max(0L, (System.nanoTime() - writeStartedAt) / 1000000L));
                    }
                } catch (SocketTimeoutException error) {
                    log.warn("dlna-http", "request-read-timeout", DlnaHttpServer.requestIdPrefix(generation) + "remote=" + DlnaHttpServer.hostPort(port, remoteAddress) + " timeoutMs=1500");
                } catch (Exception error) {
                    log.warn("dlna-http", "socket-error", DlnaHttpServer.requestIdPrefix(generation) + "remote=" + DlnaHttpServer.hostPort(port, remoteAddress) + " error=" + error.getClass().getSimpleName() + " message=" + (error.getMessage() == null ? "" : error.getMessage()));
                } finally {
                    // Every path marks the request handled, releases the scheduled handles and closes the socket once.
                    responded.set(true);
                    // If scheduleRequest was never reached, handles is still the placeholder
                    // created before the try.
                    if (handles.owner != null) {
                        handles.owner.cancelTask(handles);
                    }
                    try {
                        socket.close();
                    } catch (Exception closeError) {
                    }
                    ((DlnaHttpServer) owner).finishRequest(generation, remoteAddress, port, finished, "connection-closed", "");
                }
                return;
            case 6:
                synchronized ((DelayedTaskQueue) owner) {
                    // The same generation guard as kind 4; it also clears pendingTag, so the queue
                    // shows no pending work before the Runnable runs.
                    if (generation != ((DelayedTaskQueue) owner).generation) {
                        return;
                    }
                    ((DelayedTaskQueue) owner).pendingTask = null;
                    ((DelayedTaskQueue) owner).pendingTag = "";
                }
                ((Runnable) payload).run();
                return;
            case 7:
                ImageRenderer renderer = (ImageRenderer) owner;
                MediaSource2 source = (MediaSource2) payload;
                // In-flight rendering is cancelled and generation is bumped before the reset, so
                // results keyed to the previous generation can be told apart from the new source.
                ImageRenderer.cancelRender(renderer);
                renderer.generation++;
                renderer.reset();
                renderer.pendingRequests.clear();
                renderer.page = -1;
                renderer.clearPrefetch();
                renderer.viewModel = CanvasState.EMPTY;
                renderer.title = "";
                // For this kind, the generation field carries the media generation of the load,
                // which the image states are published under. A negative value is read as 0.
                renderer.requestId = Math.max(0L, generation);
                renderer.currentItem = source;
                // The session key is derived from the bumped generation and also serves as the id
                // in the timing log.
                renderer.sourceKey = ImageRenderer.keyFor(renderer, renderer.generation);
                renderer.startNanos = System.nanoTime();
                renderer.pendingBitmap = null;
                renderer.prefetchPending = false;
                renderer.usingPrefetch = false;
                renderer.showPending = false;
                renderer.imageView.setVisibility(View.VISIBLE);
                String sessionId = renderer.sourceKey;
                renderer.logTiming(renderer.startNanos, sessionId, "prepare", source.uri);
                // The load is scheduled before the state change is published: a prefetched bitmap
                // is taken at once, otherwise a render is queued.
                ImageRenderer.applyPrefetch(renderer);
                renderer.setState(3);
                return;
            case 8:
                FenriBexEngine engine = (FenriBexEngine) owner;
                synchronized (engine.lock) {
                    // Connecting goes ahead only if the session and connection epoch are
                    // unchanged, no channel exists yet and the engine has not been stopped.
                    if (engine.session != (SampleDataQueue) payload || engine.connectionEpoch != generation || engine.outbound != null || "STOPPED".equals(engine.state)) {
                        return;
                    }
                    engine.state = "CONNECTING";
                    SampleDataQueue queue = (SampleDataQueue) payload;
                    engine.outbound = new OutboundChannel(queue, new BitMatrix(engine, queue));
                    engine.outbound.start();
                    OutboundChannel channel = engine.outbound;
                    Handler handler = engine.handler;
                    TaskRunner connectTimeout = new TaskRunner(this, channel, 9);
                    PositionAnchor lastConnect = engine.reconnectBudget;
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    // The timeout fires 10 s after the reconnect anchor, clamped at 0. For
                    // example, an anchor of 5000 with elapsedRealtime 12000 gives a 3000 ms delay,
                    // and an anchor more than 10 s old posts it immediately.
                    handler.postDelayed(connectTimeout, Math.max(0L, lastConnect.anchorId + 10000L - elapsedRealtime));
                }
                return;
            default:
                boolean current;
                synchronized ((DelayedTaskRunner) owner) {
                    DelayedTaskRunner runner = (DelayedTaskRunner) owner;
                    // A stale timeout only increments cancelCount. A current one clears
                    // pendingTask and finishes the stop grace outside the lock.
                    current = generation == runner.generation;
                    if (current) {
                        runner.pendingTask = null;
                    } else {
                        runner.cancelCount += 1L;
                    }
                }
                if (current) {
                    ((SessionEndpoint) payload).session.finishStopGrace(generation);
                }
                return;
        }
    }

    /**
     * Builds the route-switch timeout task (kind 3) with the switch as owner and the receiver as
     * payload.
     */
    public ReceiverTask(CastReceiver receiver, VideoFormat target, long generation) {
        this.kind = 3;
        this.payload = receiver;
        this.owner = target;
        this.generation = generation;
    }

    /**
     * Sets the same fields as the first constructor, with payload and generation in swapped
     * argument positions.
     */
    public ReceiverTask(Object owner, Object payload, long generation, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.generation = generation;
    }
}
