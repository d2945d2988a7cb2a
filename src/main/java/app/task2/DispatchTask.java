/*
 * A single Runnable carries an integer selector and two untyped slots, target and payload; run
 * switches on the selector and carries out one of many small deferred actions. These include
 * releasing players or pointing them at a new output surface, closing pointer-overlay channels,
 * retrying a session terminal notice, serving a LAN control socket, checking a player view's
 * surface and switching RTSP transport. Each case casts target and payload to the types it
 * expects, so the selector and the objects given to a constructor must agree, or run fails with
 * ClassCastException. Several cases post a new DispatchRunnable that wraps this task onto another
 * queue, so the work continues on a different thread. The private helpers hold the longer cases
 * and read the same two fields.
 */
package app.task2;

import app.access.LanListener;
import app.access.SessionInfo;
import app.cache.net.PlaybackEvent;
import app.cache.net.ReceiverRuntime;
import app.cache.net.SessionController;
import app.cast.PlaybackStats;
import app.cast.ReceiverEndpoint;
import app.cast.SessionControlChannel;
import app.cast.dlna.ProjectionSession;
import app.cast.timer.DecodedImage;
import app.cast.timer.EncodedImage;
import app.cast.timer.PointerOverlayView;
import app.cast.timer.SessionConfig;
import app.cast.timer.TaskRunnable;
import app.capability.BufferPolicy;
import app.capability.LiveTransportPlan;
import app.capability.MediaType;
import app.capability.PlaybackPosition;
import app.capability.PlaybackRequest;
import app.capability.PlaybackSession;
import app.capability.PlaybackTiming;
import app.capability.ReleaseCallback2;
import app.capability.SeekResult;
import app.capability.VideoFormat;
import app.capability.ViewportConfig;
import errors.PlaybackError;
import app.player.ui.PlayerView;
import app.player.ui.SurfaceSize;
import app.playback.ComponentHolder;
import common.CompletionPlan;
import app.playback.PlaybackAdapter;
import app.queue.TaskQueue;
import app.task.PlayerTaskRunnable;
import app.update.BitMatrix;
import app.update.DialogButtonListener;
import app.update.DispatchRunnable;
import app.update.MediaItemCard;
import app.update.PlaybackEventListener;
import app.update.PublishMode;
import app.update.ReleaseInfo;
import app.update.ResultForwarder;
import app.update.ShortLinkCache;
import app.update.ShortLinkRecord;
import app.update.ShortLinkResult;
import app.update.ShortLinks;
import cast.extension.CastHelpers;
import cast.extension.PlayerHandle;
import player.legacy.LegacyPlayerUtils;
import app.discovery.ServiceDiscoveryState;
import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.pelvilia.receiver.player.exolegacy.ClockSync;
import com.pelvilia.receiver.player.exolegacy.LegacyExoPlayer;
import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;
import com.pelvilia.receiver.player.exolegacy.RateLimitedLogger;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;
import com.pelvilia.receiver.screenruntime.castadapter.AndroidRuntimeMediaAdapter;
import com.jalrobex.labi.cast.receiver.PlaybackActivity;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class DispatchTask implements Runnable {
    /**
     * Chooses the branch in run: selectors 0 through 28 have their own cases, and any other value
     * falls to the default, which treats payload as a BitMatrix and target as a String.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * Takes payload first and target second, the reverse of the other constructor; the boolean is
     * never stored, so the two constructors differ only in parameter order.
     */
    public DispatchTask(Object payload, Object target, int kind, boolean ignoredSelectorFlag) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    public DispatchTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Selector 0 resets the player, notifies the optional release callback and then
                // quits the player's handler thread on every path.
                ReleaseCallback2 callback0 = (ReleaseCallback2) payload;
                SystemPlayer player0 = (SystemPlayer) target;
                try {
                    SystemPlayer.reset(player0);
                    // The state field is written directly before reportState(11) is called, so
                    // readers of playbackState already see 10 when the report goes out.
                    player0.playbackState = 10;
                    player0.reportState(11);
                    if (callback0 != null) {
                        callback0.onReleased();
                    }
                } catch (Throwable error) {
                    // A release failure is passed to the callback. If no callback exists, the
                    // failure is swallowed and the thread is still quit below.
                    if (callback0 != null) {
                        try {
                            callback0.onError(error);
                        } catch (Throwable callbackError) {
                            // If the callback's own onError throws, the thread is quit here before
                            // the exception propagates, because the quit below would not be
                            // reached.
                            player0.handlerThread.quitSafely();
                            throw callbackError;
                        }
                    }
                }
                player0.handlerThread.quitSafely();
                return;
            }
            case 1: {
                Surface surface = (Surface) payload;
                SystemPlayer player1 = (SystemPlayer) target;
                // The comparison is by object identity, so passing the same Surface again skips
                // the audio gate and the poller reset and only reapplies the surface.
                boolean surfaceChanged = player1.surface != surface;
                if (surfaceChanged) {
                    // bufferedUs is bumped once per distinct surface and is copied into
                    // durationOffsetUs only after setSurface succeeds, so the two fields match
                    // only when the newest surface has reached the media player.
                    player1.bufferedUs++;
                    // When a visible first frame is required, a new surface re-arms the audio gate
                    // under a fresh epoch. If applyVolume returns false while a media player
                    // exists, playback is paused and marked state 6, and any failure of that pause
                    // is ignored.
                    if (player1.requiresVisibleFrame) {
                        player1.audioGate.active = true;
                        long gate = player1.epochCounter.incrementAndGet();
                        boolean audioAllowed = player1.applyVolume();
                        if (!audioAllowed && player1.mediaPlayer != null) {
                            try {
                                player1.mediaPlayer.pause();
                                player1.playbackState = 6;
                            } catch (Throwable pauseError) {
                            }
                        } else if (audioAllowed) {
                            player1.reportInfo("system first-frame-audio-gate rearmed reason=surface epoch=" + gate);
                        }
                    }
                    // Stopping the poller and clearing firstFrameReported and lastPositionUs (-1)
                    // makes the next frame on the new surface count as a first frame again.
                    player1.handler.removeCallbacks(player1.positionPoller);
                    player1.firstFrameReported = false;
                    player1.lastPositionUs = -1L;
                }
                // The surface is stored even with no media player, so a player created later can
                // pick it up. In that case the only other step is the log line.
                player1.surface = surface;
                if (player1.mediaPlayer == null) {
                    player1.reportInfo("system surface cached valid=" + SystemPlayer.isValidSurface(surface));
                } else {
                    try {
                        player1.mediaPlayer.setSurface(surface);
                        player1.durationOffsetUs = player1.bufferedUs;
                        // Polling restarts only for a changed, valid surface while the state is 5
                        // or 4; an unchanged or invalid surface leaves the poller stopped.
                        if (surfaceChanged && SystemPlayer.isValidSurface(surface)
                                && (player1.playbackState == 5 || player1.playbackState == 4)) {
                            player1.startPositionPolling(player1.mediaPlayer);
                        }
                        player1.reportInfo("system setSurface valid=" + SystemPlayer.isValidSurface(surface));
                    } catch (Throwable error) {
                        // A setSurface failure is logged and not rethrown; durationOffsetUs then
                        // keeps its old value, because the copy comes after the failing call.
                        player1.reportInfo("system setSurface failed message=".concat(SystemPlayer.errorMessage(player1, error)));
                    }
                }
                return;
            }
            case 2:
                // Target is a pair whose first item is the session and whose second is the overlay
                // view; payload is the close reason. Under stateLock, a close that belongs to a
                // session the view no longer holds is dropped.
                synchronized (((PointerOverlayView) ((EncryptedPayload) target).second).stateLock) {
                    PointerOverlayView view0 = (PointerOverlayView) ((EncryptedPayload) target).second;
                    if (view0.session != ((SessionConfig) ((EncryptedPayload) target).first)) {
                        return;
                    }
                    // Resetting the asset id and both revision markers to -1 makes the next asset
                    // from a reconnected channel look new rather than already applied.
                    view0.pointerActive = false;
                    view0.state = "DISCONNECTED";
                    view0.reason = (String) payload;
                    view0.channel = null;
                    view0.activationPending = false;
                    view0.cursorAsset = null;
                    view0.boundAssetId = "";
                    view0.lastAssetContentRevision = -1L;
                    view0.lastAssetTransformRevision = -1L;
                }
                // Logging, redraw and reconnect happen after the lock is released, and the
                // reconnect is scheduled for the same session that was just closed.
                PointerOverlayView.LOG.debug("pointer", "channel_closed",
                        PointerOverlayView.logDetail(((SessionConfig) ((EncryptedPayload) target).first), (String) payload));
                ((PointerOverlayView) ((EncryptedPayload) target).second).invalidate();
                PointerOverlayView.scheduleReconnect((PointerOverlayView) ((EncryptedPayload) target).second, (SessionConfig) ((EncryptedPayload) target).first);
                return;
            case 3:
                completeHandshake();
                return;
            case 4:
                finishHandshake();
                return;
            case 5: {
                // mediaLoaded stays false unless a current service exists and its republish
                // returns true. A RuntimeException is logged, and the finally block always posts
                // the session with the result, so the BitMatrix payload is answered even on
                // failure.
                boolean mediaLoaded = false;
                try {
                    PlayerHandle service = ((ReceiverRuntime) target).currentService();
                    mediaLoaded = service != null && service.republish();
                } catch (RuntimeException error) {
                    ((ReceiverRuntime) target).diagnosticsLog.debug("runtime", "manual-republish-failed", "error=" + ReceiverRuntime.describeError(error));
                } finally {
                    ((ReceiverRuntime) target).postSession((BitMatrix) payload, mediaLoaded);
                }
                return;
            }
            // Selector 6 does no work on this thread: it wraps a PlayerTaskRunnable with selector
            // 23 in a DispatchRunnable and posts it to the primary queue's delegate.
            case 6:
                ((TaskQueue) ((PlaybackAdapter) payload).primary).delegate.post(new DispatchRunnable((TaskQueue) ((PlaybackAdapter) payload).primary, new PlayerTaskRunnable(23,
                        (PlaybackAdapter) payload,
                        (ServiceDiscoveryState) target,
                        (PublishMode) ((PlaybackAdapter) payload).secondary), 6));
                return;
            case 7: {
                // A null session is skipped, and any RuntimeException from pause is ignored, so
                // this case never fails.
                PlaybackSession playback5 = (PlaybackSession) payload;
                if (playback5 != null) {
                    try {
                        playback5.pause();
                    } catch (RuntimeException ignored) {
                    }
                }
                return;
            }
            case 8:
                rescheduleTimer();
                return;
            case 9: {
                // Payload is a pair: the endpoint to connect to first and the playback stats to
                // report second.
                EncryptedPayload encryptedPayload = (EncryptedPayload) payload;
                // Sends the terminal status up to four times, backing off between attempts.
                for (int attempt = 0; attempt <= 3; attempt++) {
                    // Each attempt uses a fresh latch, success flag and channel handed to a new
                    // PlaybackAdapter, so a late answer to an earlier attempt cannot mark a later
                    // one as done.
                    final CountDownLatch terminalLatch = new CountDownLatch(1);
                    final AtomicBoolean success1 = new AtomicBoolean(false);
                    SessionControlChannel terminalChannel = new SessionControlChannel();
                    try {
                        terminalChannel.connect((ReceiverEndpoint) encryptedPayload.first, new PlaybackAdapter(encryptedPayload, success1, terminalLatch, 5));
                        terminalChannel.sendFrame(SessionControlChannel.buildStatusJson("session_terminal", (PlaybackStats) encryptedPayload.second));
                        // The await result is ignored; after a timeout of 500 ms the code simply
                        // checks the success flag and goes on to the next attempt.
                        terminalLatch.await(500L, TimeUnit.MILLISECONDS);
                        if (success1.get()) {
                            return;
                        }
                    } catch (IOException ignored) {
                    } catch (InterruptedException interrupted) {
                        // An interrupt restores the thread's interrupt flag and abandons all
                        // remaining attempts without sleeping.
                        Thread.currentThread().interrupt();
                        return;
                    } finally {
                        // Because finally runs before the early return, the channel is
                        // disconnected after every attempt, including the successful one.
                        terminalChannel.disconnect();
                    }
                    // No sleep follows the last attempt. The backoff index runs 0 to 2, so
                    // RETRY_BACKOFF_MS needs at least three entries.
                    if (attempt < 3) {
                        try {
                            Thread.sleep(SessionController.RETRY_BACKOFF_MS[attempt]);
                        } catch (InterruptedException interrupted) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                }
                // After four failed attempts the case ends without logging or reporting anything.
                return;
            }
            case 10:
                // The runtime receives a card built from the projection session's fields.
                // publishAll runs in finally, so it happens even when the apply throws, and the
                // exception still propagates.
                try {
                    ((AndroidRuntimeMediaAdapter) target).runtime
                        .getProjectionPayload(new MediaItemCard("SCREEN_RUNTIME",
                            "runtime.media.apply.v1",
                            ((ProjectionSession) payload).receiverInfo,
                            ((ProjectionSession) payload).ownerId,
                            ((ProjectionSession) payload).mediaKind,
                            ((ProjectionSession) payload).uriSource,
                            ((ProjectionSession) payload).flag), ((ProjectionSession) payload).lastUpdate);
                } finally {
                    ((AndroidRuntimeMediaAdapter) target).publishAll();
                }
                return;
            case 11: {
                SessionInfo session1 = null;
                try {
                    // Payload is the accepted client socket and target is the listener. The first
                    // frame is the hello handed to handleRequest, and a null session means the
                    // client was not admitted.
                    InputStream inputStream = ((Socket) payload).getInputStream();
                    OutputStream outputStream = ((Socket) payload).getOutputStream();
                    String hello = LanListener.readFrame(inputStream);
                    session1 = ((LanListener) target).handleRequest(outputStream, hello);
                    if (session1 == null) {
                        // An early return still runs the finally block, so a rejected client is
                        // removed from the client list and its socket is closed.
                        return;
                    }
                    // The loop stops when the listener is closed, the socket is closed, the stream
                    // ends (a null frame) or the command router returns null.
                    while (!((LanListener) target).closed && !((Socket) payload).isClosed()) {
                        try {
                            String command = LanListener.readFrame(inputStream);
                            if (command == null) {
                                break;
                            }
                            String result = ((LanListener) target).routeStore.processControllerCommand(command, ((LanListener) target).controllerRegistry);
                            if (result == null) {
                                break;
                            }
                            // A read timeout is not an error: that exception is ignored, the
                            // iteration goes on to send a route snapshot, and the loop reads
                            // again.
                            LanListener.writeFrame(outputStream, result);
                        } catch (SocketTimeoutException ignored) {
                        }
                        LanListener listener = (LanListener) target;
                        // A route snapshot is sent after every iteration, whether a command was
                        // answered or the read timed out, so a connected controller keeps getting
                        // fresh routes.
                        listener.sendRouteSnapshot(outputStream, session1);
                    }
                } catch (IOException ignored) {
                } finally {
                    // The route is unregistered only if the hello produced a session. Client
                    // removal and socket close run on every exit, including an IOException, which
                    // otherwise ends the connection silently.
                    if (session1 != null) {
                        ((LanListener) target).routeStore.unregisterRoute(session1.generation, session1.sessionId, session1.startedAt);
                    }
                    ((LanListener) target).clients.remove(payload);
                    LanListener.closeQuietly((Socket) payload);
                }
                return;
            }
            // Selectors 12 to 15 pass the payload unchanged to the PlayerView callback that the
            // selector names.
            case 12:
                ((PlayerView) target).onTarget((VideoFormat) payload);
                return;
            case 13:
                ((PlayerView) target).onSeekResult((SeekResult) payload);
                return;
            case 14:
                ((PlayerView) target).onAttempt((ViewportConfig) payload);
                return;
            case 15:
                ((PlayerView) target).onAppInfoChanged((PlaybackError) payload);
                return;
            case 16:
                // The whole readiness check runs only when a player exists and both the container
                // and its surface view are VISIBLE; otherwise the task does nothing and schedules
                // no retry.
                if (((PlayerView) target).player != null && ((PlayerView) target).surfaceContainer.getVisibility() == View.VISIBLE && ((PlayerView) target).surfaceContainer.getSurfaceView().getVisibility() == View.VISIBLE) {
                    PlayerView pv = (PlayerView) target;
                    // Enhanced rendering and non-video content skip this path entirely.
                    if (!pv.enhancedRendering && pv.isVideoContent()) {
                        SurfaceHolder holder = pv.surfaceContainer.getSurfaceView().getHolder();
                        // A missing holder or surface clears the player's surface, with the
                        // payload path plus "-notReady" as the log tag, and schedules another
                        // attempt.
                        if (holder == null || holder.getSurface() == null) {
                            String path = (String) payload;
                            StringBuilder debugInfo = new StringBuilder();
                            String logMessage = ReceiverConstants.appendTwoAndGet(path, "-notReady", debugInfo);
                            pv.updateSurface(null, 0, 0, logMessage, false);
                            PlayerView.scheduleRetry((PlayerView) target);
                            return;
                        }
                        // The measured view size comes first, and the holder's frame is used only
                        // for an axis that is zero or less. For example, a view of 0x720 with a
                        // 1280x720 frame gives 1280x720.
                        Rect frameRect = holder.getSurfaceFrame();
                        int surfaceWidth = pv.surfaceContainer.getSurfaceView().getWidth();
                        int surfaceHeight = pv.surfaceContainer.getSurfaceView().getHeight();
                        if (surfaceWidth <= 0 && frameRect != null) {
                            surfaceWidth = frameRect.width();
                        }
                        if (surfaceHeight <= 0 && frameRect != null) {
                            surfaceHeight = frameRect.height();
                        }
                        // An invalid surface or a size that is still zero after the fallback is
                        // handled like a missing surface: the surface is cleared and a retry is
                        // scheduled.
                        if (!holder.getSurface().isValid() || surfaceWidth <= 0 || surfaceHeight <= 0) {
                            String path = (String) payload;
                            StringBuilder debugInfo = new StringBuilder();
                            String logMessage = ReceiverConstants.appendTwoAndGet(path, "-notReady", debugInfo);
                            pv.updateSurface(null, 0, 0, logMessage, false);
                            PlayerView.scheduleRetry((PlayerView) target);
                            return;
                        }
                        SurfaceSize currentSize = pv.surfaceContainer.getCurrentSurfaceLayout();
                        // If the recorded layout size differs from the measured one, the code
                        // retries without clearing the surface, so a resize in progress is waited
                        // out. Only when every check passes are the retry counter and the pending
                        // retry reset and the surface handed over.
                        if (currentSize != null && (surfaceWidth != currentSize.width || surfaceHeight != currentSize.height)) {
                            PlayerView.scheduleRetry((PlayerView) target);
                            return;
                        }
                        ((PlayerView) target).retryCount = 0;
                        ((PlayerView) target).mainHandler.removeCallbacks(((PlayerView) target).retryTask);
                        ((PlayerView) target).updateSurface(holder.getSurface(), surfaceWidth, surfaceHeight, (String) payload, false);
                    }
                }
                return;
            case 17: {
                // Whether the old surface was usable is read before the field is overwritten,
                // because the restart and rebuild decisions below compare the old surface with the
                // new one.
                boolean previousSurfaceReusable = LegacyPlayerUtils.isSurfaceValid(((LegacyExoPlayer) target).surface);
                boolean sameUsableSurface = ((LegacyExoPlayer) target).surface == payload
                        && LegacyPlayerUtils.isSurfaceValid((Surface) payload);
                // Only the same object that is still valid counts as unchanged; a new object or
                // the same object gone invalid both go through the replacement path.
                boolean surfaceErrorCandidate = !sameUsableSurface;
                // outputGeneration rises only when the surface object changes, so reapplying the
                // same object, even an invalid one, keeps the generation.
                if (((LegacyExoPlayer) target).surface != payload) {
                    ((LegacyExoPlayer) target).outputGeneration++;
                }
                ((LegacyExoPlayer) target).surface = (Surface) payload;
                if (surfaceErrorCandidate) {
                    ((LegacyExoPlayer) target).frameRendered = false;
                    ((LegacyExoPlayer) target).firstFrameNotified = false;
                    LegacyExoPlayer.onSurfaceReplaced((LegacyExoPlayer) target, "surface");
                }
                // An invalid surface, including null, also detaches output from the player.
                if (!LegacyPlayerUtils.isSurfaceValid((Surface) payload)) {
                    ((LegacyExoPlayer) target).detachSurface();
                }
                // When output comes back from an unusable surface during startup with
                // playWhenReady set, startupStartedAt is reset, so startup time is measured from
                // the recovery rather than from the original start.
                if (!previousSurfaceReusable
                        && LegacyPlayerUtils.isSurfaceValid((Surface) payload)
                        && ((LegacyExoPlayer) target).playWhenReady
                        && !((LegacyExoPlayer) target).startupComplete) {
                    ((LegacyExoPlayer) target).startupStartedAt = SystemClock.elapsedRealtime();
                    ((LegacyExoPlayer) target).log("exo startup timer reset reason=surface-recovered");
                }
                // With no player, or with a rebuild pending, the surface is only stored;
                // appliedOutputGeneration is not updated, so the rebuild or later creation applies
                // it.
                if (((LegacyExoPlayer) target).player == null) {
                    ((LegacyExoPlayer) target).log("exo surface cached valid=" + LegacyPlayerUtils.isSurfaceValid((Surface) payload));
                } else if (((LegacyExoPlayer) target).rebuildPending) {
                    ((LegacyExoPlayer) target).log("exo surface cached for rebuild outputGeneration=" + ((LegacyExoPlayer) target).outputGeneration);
                } else {
                    // Below API 23 a changed surface on a seekable, non-live item rebuilds the player at its position.
                    boolean nativeRecreate = Build.VERSION.SDK_INT < 23
                            && previousSurfaceReusable
                            && LegacyPlayerUtils.isSurfaceValid((Surface) payload)
                            && surfaceErrorCandidate
                            && ((LegacyExoPlayer) target).requestFactory != null
                            && ((LegacyExoPlayer) target).mediaType != MediaType.AUDIO
                            && !((LegacyExoPlayer) target).rtspActive
                            && !((LegacyExoPlayer) target).failed
                            && (((LegacyExoPlayer) target).operationGuard == null || ((LegacyExoPlayer) target).operationGuard.isReady());
                    // Any failed check inside this labeled block breaks out to the in-place
                    // applySurface below, so replacing the surface in place is the default path.
                    rebuild: {
                        if (nativeRecreate) {
                            long positionMs;
                            try {
                                // The item must report exactly Boolean.TRUE for seekable and
                                // exactly Boolean.FALSE for live; a null or non-Boolean result
                                // from the reflective call counts as unsupported.
                                boolean windowSeekable = Boolean.TRUE.equals(
                                        LegacyPlayerUtils.invokeNoArgMethod(((LegacyExoPlayer) target).player, "isCurrentMediaItemSeekable"));
                                if (!windowSeekable) {
                                    break rebuild;
                                }
                                boolean windowNotLive = Boolean.FALSE.equals(
                                        LegacyPlayerUtils.invokeNoArgMethod(((LegacyExoPlayer) target).player, "isCurrentMediaItemLive"));
                                if (!windowNotLive) {
                                    break rebuild;
                                }
                                Object positionValue = LegacyPlayerUtils.invokeNoArgMethod(
                                        ((LegacyExoPlayer) target).player, "getCurrentPosition");
                                if (!(positionValue instanceof Number)) {
                                    break rebuild;
                                }
                                // A negative position is clamped to 0, and any exception from the
                                // reflective calls falls back to the in-place path.
                                positionMs = Math.max(0L, ((Number) positionValue).longValue());
                            } catch (Throwable exc1) {
                                break rebuild;
                            }
                            PlaybackRequest rebuildRequest = ((LegacyExoPlayer) target).requestFactory.create(
                                    positionMs, ((LegacyExoPlayer) target).requestOptions);
                            // playWhenReady, speed, guard and the old player are captured before
                            // the rebuild, because rebuildPlayer may replace the player and change
                            // these fields.
                            boolean playWhenReady = ((LegacyExoPlayer) target).playWhenReady;
                            float speed = ((LegacyExoPlayer) target).playbackSpeed;
                            PlaybackPosition guard = ((LegacyExoPlayer) target).operationGuard;
                            Object previousPlayer = ((LegacyExoPlayer) target).player;
                            ((LegacyExoPlayer) target).rebuildPlayer(rebuildRequest,
                                    (Surface) payload, false,
                                    guard, ((LegacyExoPlayer) target).sourceOptions, true);
                            // The rebuild counts only if the player did not fail, a new non-null
                            // player object exists and the guard is still ready.
                            boolean rebuilt = !((LegacyExoPlayer) target).failed
                                    && ((LegacyExoPlayer) target).player != null
                                    && ((LegacyExoPlayer) target).player != previousPlayer
                                    && (guard == null || guard.isReady());
                            if (rebuilt) {
                                // Speed is reapplied only when it differs from 1.0; the play or
                                // pause command then carries 5 or 6 to match playWhenReady.
                                if (speed != 1.0f) {
                                    ((LegacyExoPlayer) target).applySpeed(speed, guard);
                                }
                                ((LegacyExoPlayer) target).runCommand(playWhenReady ? "play" : "pause",
                                        playWhenReady ? 5 : 6, guard);
                            }
                            // This return runs whether or not the rebuild counted, so the in-place
                            // surface path and the appliedOutputGeneration update are skipped on
                            // this branch.
                            return;
                        }
                    }
                    ((LegacyExoPlayer) target).applySurface(
                        (Surface) payload, "surface update");
                    ((LegacyExoPlayer) target).appliedOutputGeneration = ((LegacyExoPlayer) target).outputGeneration;
                    ((LegacyExoPlayer) target).startMonitoring();
                }
                return;
            }
            case 18: {
                // A null policy becomes BufferPolicy.DISABLED, so livePlaybackMode and the log
                // line below always read a non-null policy.
                BufferPolicy requestedBufferPolicy =
                        (BufferPolicy) payload;
                ((LegacyExoPlayer) target).bufferPolicy = requestedBufferPolicy != null
                        ? requestedBufferPolicy
                        : BufferPolicy.DISABLED;
                ((LegacyExoPlayer) target).livePlaybackMode = ((LegacyExoPlayer) target).bufferPolicy.mode;
                ((LegacyExoPlayer) target).log("exo livePlaybackMode=" + CastHelpers.latencyModeName(((LegacyExoPlayer) target).livePlaybackMode) + " custom=" + ((LegacyExoPlayer) target).bufferPolicy.adaptive + " minMs=" + ((LegacyExoPlayer) target).bufferPolicy.prefillMs + " maxMs=" + ((LegacyExoPlayer) target).bufferPolicy.maxBufferMs + " playMs=" + ((LegacyExoPlayer) target).bufferPolicy.lowWatermarkMs + " rebufferMs=" + ((LegacyExoPlayer) target).bufferPolicy.targetMs + " floorMs=" + ((LegacyExoPlayer) target).bufferPolicy.reserveMs);
                return;
            }
            // A null plan is allowed and is logged as "none".
            case 19:
                ((LegacyExoPlayer) target).liveTransportPlan = (LiveTransportPlan) payload;
                ((LegacyExoPlayer) target).log("exo liveTransportTopology=".concat(((LegacyExoPlayer) target).liveTransportPlan == null ? "none" : CastHelpers.topologyName(((LegacyExoPlayer) target).liveTransportPlan.topology)));
                return;
            case 20:
                releasePlayer();
                return;
            case 21:
                // The TCP fallback applies only while RTSP is active and the requested URI equals
                // the current one; a request for any other URI is logged as stale and ignored.
                if (((LegacyExoPlayer) target).rtspActive && payload != null && payload.equals(((LegacyExoPlayer) target).currentUri)) {
                    ((LegacyExoPlayer) target).monitor.recordSwitch(((LegacyExoPlayer) target).sessionId, "standard-tcp-fallback", false);
                    try {
                        // Playback resumes after the fallback if it was set to play or was
                        // playing, and a non-numeric or negative position becomes 0.
                        boolean resume = ((LegacyExoPlayer) target).playWhenReady || ((LegacyExoPlayer) target).wasPlaying;
                        long positionMs = 0L;
                        if (((LegacyExoPlayer) target).player != null) {
                            Object positionValue = LegacyPlayerUtils.invokeNoArgMethod(((LegacyExoPlayer) target).player, "getCurrentPosition");
                            positionMs = Math.max(0L, positionValue instanceof Number ? ((Number) positionValue).longValue() : 0L);
                        }
                        ((LegacyExoPlayer) target).failed = false;
                        ((LegacyExoPlayer) target).startupComplete = false;
                        ((LegacyExoPlayer) target).firstFrameNotified = false;
                        ((LegacyExoPlayer) target).renderConfirmed = false;
                        ((LegacyExoPlayer) target).startupTimedOut = false;
                        ((LegacyExoPlayer) target).statsTracker.resetStartup();
                        // The source is rebuilt from the same URI with the flag true, placed at
                        // the saved position, given the current surface again, and then prepared.
                        // Play is called only when resume is set.
                        Uri mediaUri = Uri.parse((String) payload);
                        Object mediaItem = ((LegacyExoPlayer) target).mediaItemFactory.buildMediaItem(mediaUri);
                        Object source = ((LegacyExoPlayer) target).buildMediaSource(mediaItem, true);
                        ((LegacyExoPlayer) target).setSourceAt(positionMs, source);
                        ((LegacyExoPlayer) target).applySurface(((LegacyExoPlayer) target).surface, "rtsp tcp compatibility fallback");
                        LegacyPlayerUtils.invokeNoArgMethod(((LegacyExoPlayer) target).player, "prepare");
                        if (resume) LegacyPlayerUtils.invokeNoArgMethod(((LegacyExoPlayer) target).player, "play");
                        ((LegacyExoPlayer) target).resetStallDetection();
                        ((LegacyExoPlayer) target).reportState(4);
                        ((LegacyExoPlayer) target).startMonitoring();
                        ((LegacyExoPlayer) target).schedulePositionUpdates();
                        ((LegacyExoPlayer) target).log("rtsp standard-transport-retry started from=udp to=tcp_interleaved positionMs=" + positionMs + " resume=" + resume + " uri=" + payload);
                    } catch (Throwable error) {
                        ((LegacyExoPlayer) target).log("rtsp standard-transport-retry failed message=" + LegacyPlayerUtils.describeError(error) + " uri=" + payload);
                        ((LegacyExoPlayer) target).reportError(LegacyMediaUtils.toPlaybackError(error));
                    }
                } else {
                    // The stale-media log records both the requested URI and the current URI so
                    // that the mismatch can be seen.
                    String uri = (String) payload;
                    ((LegacyExoPlayer) target).log(AirPlayStatusCodes.buildMessage("rtsp standard-transport-retry skipped reason=stale-media uri=",
                            uri, " currentUri=").append(((LegacyExoPlayer) target).currentUri).toString());
                }
                return;
            case 22:
                retryStickyTcp();
                return;
            case 23:
                resetPendingUri();
                return;
            case 24:
                ((TaskQueue) ((ComponentHolder) target).anchor).post(new DispatchRunnable(this, (EditText) payload, 2));
                return;
            case 25:
                ((TaskQueue) ((DialogButtonListener) target).host.anchor).post(new DispatchRunnable(this, (String) payload, 4));
                return;
            case 26: {
                ResultForwarder forwarder = (ResultForwarder) target;
                // The event is forwarded only while the activity is alive, not in recovery and
                // still on the generation that matches this request id; events from an earlier
                // request are dropped.
                if (!forwarder.activity.destroyed && !forwarder.activity.recoveryMode && forwarder.activity.sessionGeneration == forwarder.requestId) {
                    forwarder.activity.postToRuntime(new DispatchRunnable(this, (PlaybackEvent) payload, 9));
                }
                return;
            }
            case 27:
                PlaybackActivity.applyPlaybackState(((PlaybackEventListener) target).activity, (PlaybackEvent) payload);
                return;
            case 28:
                applyResolveResult();
                return;
            // Every selector without its own case lands here: target is the string delivered to
            // the BitMatrix payload.
            default:
                ((BitMatrix) payload).deliver((String) target);
        }
    }

    /**
     * Opens the overlay channel for the session in payload, but only if the view still holds that
     * same session object and has no channel yet. The check is made under stateLock, and
     * openChannel runs after the lock is released.
     */
    private void completeHandshake() {
        synchronized (((PointerOverlayView) target).stateLock) {
            PointerOverlayView view1 = (PointerOverlayView) target;
            if (view1.session != (SessionConfig) payload
                    || view1.channel != null) {
                return;
            }
        }
        ((PointerOverlayView) target).openChannel((SessionConfig) payload);
    }

    /**
     * Applies a decoded cursor image: target carries the view, the session (second) and the
     * encoded image (first); payload is the decoded image or null. If the session is stale, the
     * bitmap is recycled and no acknowledgement is sent. Otherwise the asset is stored under the
     * lock, and afterwards READY, or REJECTED for a null payload, is sent with the image key.
     */
    private void finishHandshake() {
        synchronized (((PointerOverlayView) ((TaskRunnable) target).target).stateLock) {
            PointerOverlayView view2 = (PointerOverlayView) ((TaskRunnable) target).target;
            if (view2.session != (SessionConfig) ((TaskRunnable) target).second) {
                if (payload != null) {
                    ((DecodedImage) payload).bitmap.recycle();
                }
                return;
            }
            if (payload != null) {
                PointerOverlayView.putCursorAsset(view2, (DecodedImage) payload);
            }
        }
        ((PointerOverlayView) ((TaskRunnable) target).target).sendAssetAck((SessionConfig) ((TaskRunnable) target).second, ((EncodedImage) ((TaskRunnable) target).first).key, payload == null ? "REJECTED" : "READY");
    }

    /**
     * Applies a completion plan only if its serial still equals the runtime's completionSerial,
     * checked under the runtime's monitor. Any posted completion task is always cancelled, and it
     * is reposted with the plan's delay only when planned is set, so an unplanned plan just
     * cancels.
     */
    private void rescheduleTimer() {
        synchronized ((ReceiverRuntime) target) {
            if (((CompletionPlan) payload).serial != ((ReceiverRuntime) target).completionSerial) {
                return;
            }
        }
        ((ReceiverRuntime) target).mainHandler.removeCallbacks(((ReceiverRuntime) target).completionTask);
        if (((CompletionPlan) payload).planned) {
            ((ReceiverRuntime) target).mainHandler.postDelayed(((ReceiverRuntime) target).completionTask, ((CompletionPlan) payload).delayMs);
        }
    }

    /**
     * Releases the player on its own thread. Pending work is cancelled and the executor is shut
     * down, then handler tasks, stats, flags and fields are reset, the player instance is released
     * and state 11 is reported. The callback hears the result, and the playback thread is quit in
     * finally on every path.
     */
    private void releasePlayer() {
        try {
            ((LegacyExoPlayer) target).cancelPending();
            RateLimitedLogger executor = ((LegacyExoPlayer) target).backgroundExecutor;
            if (executor != null) {
                AtomicLong droppedTasks = (AtomicLong) executor.droppedCount;
                try {
                    // shutdownNow returns the queued tasks that never ran, and their count is
                    // added to droppedCount; if shutdown throws a RuntimeException, one drop is
                    // counted instead.
                    droppedTasks.addAndGet(((ThreadPoolExecutor) executor.executor).shutdownNow().size());
                } catch (RuntimeException shutdownError) {
                    droppedTasks.incrementAndGet();
                }
            }
            ((LegacyExoPlayer) target).handler.removeCallbacks(((LegacyExoPlayer) target).positionTask);
            ((LegacyExoPlayer) target).handler.removeCallbacks(((LegacyExoPlayer) target).bufferCheckTask);
            ((LegacyExoPlayer) target).handler.removeCallbacks(((LegacyExoPlayer) target).stallCheckTask);
            ((LegacyExoPlayer) target).monitoring.set(false);
            ((LegacyExoPlayer) target).stopPositionUpdates();
            ((LegacyExoPlayer) target).statsTracker.stop();
            ((LegacyExoPlayer) target).handler.removeCallbacks(((LegacyExoPlayer) target).recoveryTask);
            ((LegacyExoPlayer) target).lastErrorCode = "";
            ((LegacyExoPlayer) target).stallReported = false;
            ((LegacyExoPlayer) target).stallRecovering = false;
            ((LegacyExoPlayer) target).stallRetried = false;
            ((LegacyExoPlayer) target).statsTracker.reset();
            ((LegacyExoPlayer) target).resetRecovery();
            ((LegacyExoPlayer) target).retryCount = 0;
            ((LegacyExoPlayer) target).videoFormat = VideoFormat.DEFAULT;
            ((LegacyExoPlayer) target).firstFrameNotified = false;
            ((LegacyExoPlayer) target).surface = null;
            ((LegacyExoPlayer) target).currentSource = null;
            ((LegacyExoPlayer) target).sourcePrepared = false;
            ((LegacyExoPlayer) target).currentUri = "";
            ((LegacyExoPlayer) target).rtspActive = false;
            ((LegacyExoPlayer) target).liveSource = false;
            ((LegacyExoPlayer) target).ended = false;
            ((LegacyExoPlayer) target).decoderStats.clear();
            ((LegacyExoPlayer) target).bufferingStarted = false;
            ((LegacyExoPlayer) target).bufferingReported = false;
            ((LegacyExoPlayer) target).startupStartedAt = 0L;
            ((LegacyExoPlayer) target).startupTimedOut = false;
            ((LegacyExoPlayer) target).audioReady = false;
            ((LegacyExoPlayer) target).videoReady = false;
            ((LegacyExoPlayer) target).audioRendered = false;
            ((LegacyExoPlayer) target).videoRendered = false;
            ((LegacyExoPlayer) target).playbackState = 1;
            ((LegacyExoPlayer) target).buffering = false;
            ((LegacyExoPlayer) target).wasPlaying = false;
            ((LegacyExoPlayer) target).timing = PlaybackTiming.EMPTY;
            ((LegacyExoPlayer) target).statsTracker.resetStartup();
            ((LegacyExoPlayer) target).releasePlayerInstance();
            ((LegacyExoPlayer) target).statsTracker.clearSession();
            ((LegacyExoPlayer) target).reportState(11);
            // The slot sequencer's current entry is cleared under its own monitor, after the
            // release has been reported and before the callback is told.
            synchronized (((LegacyExoPlayer) target).slotSequencer) {
                ((LegacyExoPlayer) target).slotSequencer.current = null;
            }
            if (payload != null) {
                ((ReleaseCallback2) payload).onReleased();
            }
        } catch (Throwable error) {
            // A failure at any step skips the remaining resets, passes the error to the callback
            // if present, and logs that resource completion is unconfirmed.
            if (payload != null) {
                ((ReleaseCallback2) payload).onError(error);
            }
            ((LegacyExoPlayer) target).log("exo release failed; resource completion unconfirmed");
        } finally {
            ((LegacyExoPlayer) target).playbackThread.quitSafely();
        }
    }

    /**
     * Switches a live RTSP stream to sticky TCP. It acts only while RTSP is active, the strategy
     * is 4, autoStickyTcp is on, the URI still matches and playback is wanted and not failed;
     * otherwise it does nothing.
     */
    private void retryStickyTcp() {
        ClockSync monitor = ((ClockSync) target).session.monitor;
        String uri = (String) payload;
        LegacyExoPlayer session2 = monitor.session;
        if (session2.rtspActive && session2.liveTransportStrategy == 4 && session2.autoStickyTcp && uri != null && uri.equals(monitor.session.currentUri)) {
            LegacyExoPlayer current = monitor.session;
            if (current.playWhenReady && !current.failed) {
                // The switch is recorded before the rebuild is attempted, so it is logged even if
                // a step below throws.
                current.monitor.recordSwitch(current.sessionId, "auto-sticky-tcp", false);
                try {
                    monitor.session.log("rtsp auto sticky-tcp rebuild reason=wait-idr-window uri=".concat(uri));
                    // The player is stopped before the new source is built, and the source is
                    // registered with the stats tracker before prepare. The startup timeout flag
                    // is cleared and prepareStartedAt restarts, so startup is timed afresh.
                    LegacyPlayerUtils.invokeNoArgMethod(monitor.session.player, "stop");
                    Object mediaItem0 = monitor.session.mediaItemFactory.buildMediaItem(Uri.parse(uri));
                    Object source0 = monitor.session.buildMediaSource(mediaItem0, true);
                    monitor.session.statsTracker.setSource(source0);
                    monitor.session.applySurface(monitor.session.surface, "rtsp auto sticky tcp");
                    monitor.session.startupTimedOut = false;
                    monitor.session.prepareStartedAt = SystemClock.elapsedRealtime();
                    LegacyPlayerUtils.invokeNoArgMethod(monitor.session.player, "prepare");
                    LegacyPlayerUtils.invokeNoArgMethod(monitor.session.player, "play");
                    LegacyExoPlayer scheduler;
                    // The fallback counters, reason, from/to transports, time and recovery fields
                    // are written together under stateLock, so readers never see a half-updated
                    // fallback record; reportState is called after the lock is released.
                    synchronized (monitor.session.stateLock) {
                        monitor.session.transportFallbackCount++;
                        monitor.session.fallbackReason = "udp-quality-degraded";
                        monitor.session.fallbackFrom = "udp";
                        monitor.session.fallbackTo = "tcp-interleaved";
                        monitor.session.fallbackAt = SystemClock.elapsedRealtime();
                        scheduler = monitor.session;
                        scheduler.recoveryKind = "transport_fallback";
                        scheduler.recoveryDetail = "udp-quality-degraded:wait-idr-window";
                    }
                    scheduler.reportState(4);
                    monitor.session.startMonitoring();
                    monitor.session.schedulePositionUpdates();
                    monitor.session.statsTracker.onPlaybackStarted();
                } catch (Throwable error) {
                    // Any failure is logged with its description and reported as a playback error;
                    // the count of recorded switches is unaffected.
                    monitor.session.log("rtsp auto sticky-tcp failed reason=".concat(LegacyPlayerUtils.describeError(error)));
                    monitor.session.reportError(LegacyMediaUtils.toPlaybackError(error));
                }
            }
        }
    }

    /**
     * Clears the urlResolving flag under stateLock, then notifies the stats tracker of the
     * resolved URL outside the lock.
     */
    private void resetPendingUri() {
        String mediaUrl = (String) payload;
        synchronized (((ClockSync) target).session.stateLock) {
            ((ClockSync) target).session.urlResolving = false;
        }
        ((ClockSync) target).session.statsTracker.onUrlResolved(mediaUrl);
    }

    private void applyResolveResult() {
        TaskRunnable resolveTask = (TaskRunnable) target;
        ShortLinkCache cache = (ShortLinkCache) resolveTask.target;
        ShortLinkRecord record = (ShortLinkRecord) resolveTask.first;
        ShortLinkResult result = (ShortLinkResult) payload;
        BitMatrix future = (BitMatrix) resolveTask.second;
        // The whole result is applied under the cache's monitor, and the key is removed from
        // inFlightKeys whatever the outcome, so a later request for the same record can start
        // again.
        synchronized (cache) {
            String cacheKey = ShortLinkCache.hashPayload(record);
            cache.inFlightKeys.remove(cacheKey);
            long now = cache.clock.now();
            // A result is accepted only with a non-empty short URL that matches its code and an
            // expiry later than now.
            if (result != null && result.shortUrl.length() > 0 && ShortLinks.isShortUrlFor(result.shortUrl, result.code) && result.expiresAtMillis > now) {
                // Success stores the entry and clears lastKey, nextAttemptAt and failureCount, so
                // the failure backoff starts over.
                ReleaseInfo entry = new ReleaseInfo(2, cacheKey, result.shortUrl, result.code, result.expiresAtMillis, result.ttlSeconds, result.refreshAfterSeconds, now, "");
                cache.remoteConfig.saveShortLink(entry);
                cache.lastKey = "";
                cache.nextAttemptAt = 0L;
                cache.failureCount = 0;
                ShortLinkCache.computeBackoff(entry, now);
                cache.refreshCallback.onStateChanged(result);
                // The waiting future is resolved only when the key equals cache.lastError; on
                // success it receives the short URL.
                if (cacheKey.equals(cache.lastError)) {
                    cache.pendingKey = cacheKey;
                    future.resolve(result.shortUrl);
                }
            } else {
                // A null result is labeled "null_result", and otherwise the result's own error is
                // used.
                String error = result == null ? "null_result" : result.error;
                // A result with a short URL but no error text gets a label: expiresAtMillis 0 or
                // less gives missing_expires_at, and any other value, even a future expiry whose
                // URL failed the code check, gives expired_short_url.
                if (result != null && result.shortUrl.length() > 0 && error.length() == 0) {
                    error = result.expiresAtMillis <= 0L ? "missing_expires_at" : "expired_short_url";
                }
                // The failure records the HTTP status, 0 for a null result, together with the key
                // and the label.
                cache.recordFailure(result == null ? 0 : result.httpStatus, cacheKey, error);
                if (cacheKey.equals(cache.lastError)) {
                    // On failure, a matching future is resolved with the record's own cacheKey()
                    // value instead of a short URL.
                    future.resolve(record.cacheKey());
                }
            }
        }
    }
}
