/*
 * Coordinates zoom and pan gestures on a shared canvas between a remote sender and local touch on
 * the receiver, and allows only one gesture lease at a time. Sessions are opened by start and
 * closed by stop; reportFailure and scheduleReconnect move them through DISCONNECTED, FAILED and
 * RECONNECTING. Sender input enters through dispatchInbound, and local touch enters through
 * beginReceiverGesture, applyReceiverViewport, commitOperation and cancelReceiverGesture. All of
 * these share the gesture fields under lock. The usual pattern is to take a snapshot under the
 * lock, call playbackSession without holding it, then take the lock again and check that the
 * session and generation have not changed. Replies are JSON strings built by the static helpers
 * and are queued by sendOutbound only while the state is ACTIVE.
 */
package fenribex;

import app.cache.media.LruMap;
import app.cache.net.ReceiverTask;
import app.capability.CanvasState;
import app.capability.ErrorInfo;
import app.capability.PlaybackSession;
import app.capability.WindowState;
import app.capability.ZoomState;
import app.cast.CastLog;
import app.task.BufferNode;
import app.task.ReliableQueue;
import app.task.SampleDataQueue;
import app.update.BitMatrix;
import cast.extension.CastHandler;
import cast.extension.CastHelpers;
import com.pelvilia.receiver.player.exolegacy.PositionAnchor;
import navigation.ImageNavigation;
import outbound.WebSocketSession;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * The engine's mutable fields are public and are read and written under lock by the methods below.
 * Any outside change to them should take the same monitor.
 */
public final class FenriBexEngine implements SyncEngine {

    public final CastLog stateFlag = new CastLog(false);
    public final PlaybackSession playbackSession;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This is the single monitor that guards session, state, every gesture field and every
     * counter. Calls into playbackSession are made outside it.
     */
    public final Object lock = new Object();
    public final ReliableQueue sendQueue = new ReliableQueue(32);

    /**
     * The state is compared as a string, and sendOutbound only enqueues while it equals "ACTIVE".
     * The code also sets the values CONNECTING, STOPPED, RECONNECTING, DISCONNECTED and FAILED.
     */
    public String state = "STOPPED";
    public SampleDataQueue session;
    public OutboundChannel outbound;
    public String statusReason = "notStarted";
    public String lastError = "";
    public String firstError = "";
    public int inboundCount;
    /**
     * receivedSeq and appliedSeq are reset by start and are written into the reportFailure detail
     * and into buildStatus.
     */
    public long receivedSeq;
    public long appliedSeq;
    public long droppedCount;
    public long coalescedCount;
    public String detail = "";
    public String gestureId = "";
    public String gestureOwner = "";
    /**
     * This holds the canvas revision that the current lease was based on. It is -1 when no gesture
     * exists, and beginGestureLease rejects negative bases.
     */
    public long gestureSeq = -1L;
    public String windowId = "";
    public String imageId = "";
    public ZoomState gestureViewport;
    public ZoomState pendingViewport;
    /**
     * The generation increases on every beginGestureLease and resetGesture and wraps to 1 rather
     * than 0. Work that captured an older value sees the mismatch in isCurrentGesture and stops.
     */
    public long generation;
    public final IdleTimeoutTask idleTimeoutTask = new IdleTimeoutTask(this, 0);
    public long timeoutGeneration;
    public boolean timeoutArmed;
    /**
     * While this is true, viewport updates are only stored in pendingViewport and are not
     * rendered. The flag is cleared only by flushDeferredViewport or releaseLease, and only when
     * the generation they pass equals deferredGeneration.
     */
    public boolean leaseDeferred;
    public long deferredGeneration;
    /**
     * localSeq is the counter for outbound seq values. start resets it to 0, so the first message
     * of a session carries seq 1.
     */
    public long localSeq;
    public boolean pendingFlag;
    public long gestureStartMs;

    public final PositionAnchor reconnectBudget = new PositionAnchor(1);
    public int reconnectAttempts;

    /**
     * The epoch increases on start, stop and every reportFailure. scheduleReconnect drops requests
     * carrying an older epoch, so reconnects queued for a dead connection do nothing.
     */
    public long connectionEpoch;
    /**
     * Commit outcomes are keyed by operationId so that a repeated commit gets the same answer
     * again. The map is cleared on start, on stop and on any failure that drops the session.
     */
    public final LruMap commitResults = new LruMap(4, (byte) 0);
    public long lastViewportSentUs;
    public long pendingAppliedSeq;
    public long measuredTimeUs;
    public boolean viewportScheduled;
    /**
     * This is the reason the last gesture ended with. It stays set after the lease is cleared so
     * that buildStatus can still report it.
     */
    public String terminalReason = "";

    public FenriBexEngine(PlaybackSession playbackSession) {
        // The handler is installed on playbackSession under that object's own monitor, which keeps
        // rendererHost and the image renderer's decoder assigned together.
        if (playbackSession == null) throw new IllegalArgumentException("playbackSession is required");
        this.playbackSession = playbackSession;
        CastHandler castHandler = new CastHandler(10, this);
        synchronized (playbackSession) {
            playbackSession.rendererHost = castHandler;
            if (playbackSession.imageRenderer != null) playbackSession.imageRenderer.decoder = castHandler;
        }
    }

    @Override
    public final SessionStatus start(SampleDataQueue sess) {
        // A request that fails validation is rejected before the current session is touched, so a
        // bad start leaves the running session alive.
        if (!sess.isValidWebSocketRequest()) return SessionStatus.rejected("invalidConfig");
        // The old session is stopped before the lock is taken, because stop takes the lock itself
        // and then refreshes and closes the old channel without holding it.
        stopCurrentSession();
        synchronized (lock) {
            session = sess;
            // Moving the epoch makes any reconnect still pending for the previous connection a
            // no-op. The budget reset gives the new session a fresh recovery window.
            connectionEpoch += 1L;
            reconnectBudget.anchorId = -1L;
            reconnectBudget.anchorTime = -1L;
            reconnectBudget.state = 0;
            state = "CONNECTING";
            statusReason = "";
            lastError = "";
            firstError = "";
            detail = "";
            inboundCount = 0;
            receivedSeq = 0L;
            appliedSeq = 0L;
            droppedCount = 0L;
            coalescedCount = 0L;
            reconnectAttempts = 0;
            localSeq = 0L;
            lastViewportSentUs = 0L;
            pendingAppliedSeq = 0L;
            measuredTimeUs = 0L;
            viewportScheduled = false;
            terminalReason = "";
            commitResults.clear();
            // A new channel is created for every start and started while the lock is still held,
            // so no other thread can observe the session without its channel.
            outbound = new OutboundChannel(sess, new BitMatrix(this, sess));
            outbound.start();
            return buildStatus();
        }
    }

    @Override
    public final SessionStatus stop(long gen, String sid) {
        OutboundChannel closing;
        SessionStatus stopped;

        synchronized (lock) {
            // A stop for another generation or session id is ignored and only reports the current
            // status. A null sid is compared as the empty string.
            if (session == null || session.writePosition != gen || !((String) session.allocator).equals(sid == null ? "" : sid)) return buildStatus();

            closing = outbound;
            connectionEpoch += 1L;
            outbound = null;
            state = "STOPPED";
            statusReason = "";
            lastError = "";
            ((ArrayDeque) sendQueue.queue).clear();
            sendQueue.pending = null;
            commitResults.clear();
            resetGesture();
            // The stop is answered for the session it stopped, before the session is dropped.
            stopped = buildStatus();
            session = null;
        }

        // The window refresh and the channel close run after the lock is released, because both
        // reach into other objects.
        playbackSession.refreshImageWindow();
        if (closing != null) closing.close();
        return stopped;
    }

    @Override
    public final SessionStatus getStatus() {
        // An expired lease is cleared before the snapshot so that the status never reports a
        // gesture whose 5 s lease has already passed.
        expireStaleGesture();
        synchronized (lock) {
            return buildStatus();
        }
    }

    /**
     * A gesture counts as current only if the session is the same object, a lease exists, no newer
     * lease or reset has moved the generation, and rendering is not deferred.
     */
    public final boolean isCurrentGesture(SampleDataQueue s, long g, ZoomState viewport) {
        return session == s && !gestureId.isEmpty() && g == generation && !leaseDeferred && viewport != null;
    }

    public final boolean isIdentityMatching(InboundMessage msg, SampleDataQueue s) {
        // The message must name the current canvas id and exact revision, and its window and image
        // ids must equal those of the focused window. If the focused window has invalid ids, every
        // message is refused.
        if (msg == null || !isCurrentViewport(msg.canvasRevision, s)) return false;
        CanvasState canvas = playbackSession.mediaSessionHolder.canvas();
        WindowState window = canvas.getFocusedWindow();
        return isValidIdentity(window) && msg.windowId.equals(window.windowId) && msg.imageId.equals(window.imageId);

    }

    /**
     * This handles a sender's navigation commit. A receiver-owned lease answers
     * LOCAL_TOUCH_PREEMPTED, and a sender lease with another gesture id answers IDENTITY_MISMATCH.
     * A matching sender lease is ended before the navigation runs. The outcome is cached by
     * operationId and sent only if the session has not changed in the meantime.
     */
    public final void handleCommitRequest(InboundMessage msg) {
        expireStaleGesture();
        CanvasState canvas = playbackSession.mediaSessionHolder.canvas();
        SampleDataQueue commitSession;
        boolean replaceSenderGesture = false;
        CommitResult conflict = null;
        synchronized (lock) {
            commitSession = session;
            if ("receiver".equals(gestureOwner)) {
                if (commitSession != null) {
                    // A cached preemption answer is reused, so retries of the same operationId
                    // keep getting the identical reply.
                    CommitResult result = (CommitResult) commitResults.get(msg.operationId);
                    if (result == null) {
                        result = new CommitResult(false, "LOCAL_TOUCH_PREEMPTED", canvas);
                        commitResults.put(msg.operationId, result);
                    }
                    sendOutbound(commitResultForInput(commitSession, msg, result, nextLocalSeq()));
                }
                return;
            }
            // only the gesture id decides whether a sender lease is replaced here
            int owner;
            if (!"sender".equals(gestureOwner)) owner = 1;
            else if (gestureId != null && gestureId.equals(msg.gestureId)) owner = 3;
            else owner = 4;
            if (owner == 3) replaceSenderGesture = true;
            else if (owner == 4) {
                conflict = new CommitResult(false, "IDENTITY_MISMATCH", canvas);
                if (commitSession != null) {
                    commitResults.put(msg.operationId, conflict);
                    sendOutbound(commitResultForInput(commitSession, msg, conflict, nextLocalSeq()));
                }
            }
            if (replaceSenderGesture) resetGesture();
            if (conflict == null) {
                // This check runs after any sender lease has been reset. A replayed operationId is
                // answered from the cache and does not navigate a second time.
                CommitResult duplicate = (CommitResult) commitResults.get(msg.operationId);
                if (duplicate != null && commitSession != null) {
                    sendOutbound(commitResultForInput(commitSession, msg, duplicate, nextLocalSeq()));
                    return;
                }
            }
        }
        if (replaceSenderGesture) playbackSession.refreshImageWindow();
        if (conflict != null) return;
        // The identity is checked outside the lock because it reads the canvas. The session could
        // change meanwhile, so the reject is recorded only if it still matches.
        if (!isIdentityMatching(msg, commitSession)) {
            ErrorInfo reject = ErrorInfo.of("IDENTITY_MISMATCH", playbackSession.mediaSessionHolder.canvas());
            synchronized (lock) {
                if (session == commitSession && commitSession != null) {
                    CommitResult result = new CommitResult(reject.retryable, reject.message, reject.state);
                    commitResults.put(msg.operationId, result);
                    sendOutbound(commitResultForInput(commitSession, msg, result, nextLocalSeq()));
                }
            }
            return;
        }
        // Direction NEXT maps to true, and any other value maps to false. The group id comes from
        // the session's scratch field. The anchor policy readingContinuity maps to 2, and every
        // other value maps to 1.
        ErrorInfo commitResult = playbackSession.navigateImage(new ImageNavigation(
                "NEXT".equals(msg.direction), commitSession == null ? "" : (String) commitSession.scratch,
                msg.targetImageId, msg.targetFitMode, "readingContinuity".equals(msg.anchorPolicy) ? 2 : 1, msg.canvasRevision));
        synchronized (lock) {
            if (session == commitSession && commitSession != null) {
                CommitResult result = new CommitResult(commitResult.retryable, commitResult.message, commitResult.state);
                commitResults.put(msg.operationId, result);
                sendOutbound(commitResultForInput(commitSession, msg, result, nextLocalSeq()));
            }
        }
    }

    /**
     * This must be called with lock held. It throws instead of wrapping, so outbound seq values
     * never repeat or go negative within a session.
     */
    public final long nextLocalSeq() {
        if (localSeq == Long.MAX_VALUE) throw new IllegalStateException("local outbound sequence exhausted");
        localSeq += 1L;
        return localSeq;
    }

    /**
     * This starts a local touch gesture. The cheap checks run first without the lock, then
     * everything is checked again under it, because the session or state may have changed.
     */
    public final boolean beginReceiverGesture(String gid, long base, ZoomState viewport) {
        SampleDataQueue commitSession;
        synchronized (lock) { commitSession = session; }
        if (commitSession == null || !isValidId(gid) || viewport == null || !isCurrentViewport(base, commitSession)) return false;
        WindowState window = playbackSession.mediaSessionHolder.canvas().getFocusedWindow();
        if (!isValidIdentity(window)) return false;
        long gen;
        boolean apply, deferRefresh;
        synchronized (lock) {
            if (session != commitSession || !"ACTIVE".equals(state) || !isValidSequence(base, commitSession)) return false;
            boolean preempt = !gestureId.isEmpty();
            String cancelledId = gestureId;

            // 结束之前的 gesture
            if (preempt) {
                sendOutbound(gestureCancelledJson(commitSession, cancelledId, gestureSeq, windowId, imageId, "LOCAL_TOUCH_PREEMPTED", nextLocalSeq()));
                // sendOutbound can fail the connection through reportFailure and change the state.
                // That is why the state is checked again after every send.
                if (session != commitSession || !"ACTIVE".equals(state)) return false;
            }

            // begin 新 gesture
            beginGestureLease(commitSession, "receiver", gid, base, window.windowId, window.imageId, viewport);
            sendOutbound("{\"type\":\"gesture_begin\"," + canvasFields(commitSession, gid, nextLocalSeq(), windowId, imageId, base) + ",\"inputKind\":\"receiverTouch\"" + viewportJson(viewport) + "}");
            if (session != commitSession || !"ACTIVE".equals(state)) return false;

            // 本地触屏可以临时延迟 sender stream 的渲染
            deferRefresh = preempt && !leaseDeferred;
            if (deferRefresh) {
                leaseDeferred = true;
                deferredGeneration = generation;
            }
            apply = !leaseDeferred;
            gen = generation;
        }

        // When rendering was deferred, the viewport is drawn by flushDeferredViewport from
        // pendingViewport after the refresh. In that case apply is false and the direct path below
        // is skipped.
        if (deferRefresh) {
            playbackSession.refreshImageWindow();
            flushDeferredViewport(gen);
        }
        if (apply) applyViewportIfCurrent(commitSession, gen, viewport);
        return true;
    }

    /**
     * Only the receiver's own lease with the same id can be cancelled. Any other gid is ignored.
     */
    public final void cancelReceiverGesture(String gid, String reason) {
        synchronized (lock) {
            if (!"receiver".equals(gestureOwner) || !gestureId.equals(gid)) return;
            SampleDataQueue commitSession = session;
            // The lease fields are copied before resetGesture because the reset clears them, and
            // the cancel message still needs the old base revision, window and image.
            long seq = gestureSeq;
            String currentWindow = windowId, currentImage = imageId;
            resetGesture();
            terminalReason = normalizeReason(reason);
            if (commitSession != null) sendOutbound(gestureCancelledJson(commitSession, gid, seq, currentWindow, currentImage, normalizeReason(reason), nextLocalSeq()));
        }
        playbackSession.refreshImageWindow();
    }

    /**
     * This handles a sender's viewport commit. The gesture must match the current sender lease on
     * every field, and the identity must match the canvas. Any matching commit ends the sender
     * lease, whether or not it is accepted.
     */
    public final void handleViewportCommit(InboundMessage msg) {
        expireStaleGesture();
        CanvasState canvas = playbackSession.mediaSessionHolder.canvas();
        SampleDataQueue commitSession;
        boolean preemptedByReceiver;
        synchronized (lock) {
            commitSession = session;
            // A repeated operationId is answered from the cache before any ownership check, so
            // retries are never re-evaluated.
            CommitResult cached = (CommitResult) commitResults.get(msg.operationId);
            if (cached != null && commitSession != null) {
                sendOutbound(commitResultForInput(commitSession, msg, cached, nextLocalSeq()));
                return;
            }
            preemptedByReceiver = "receiver".equals(gestureOwner);
            if (preemptedByReceiver && commitSession != null) {
                CommitResult result = new CommitResult(false, "LOCAL_TOUCH_PREEMPTED", canvas);
                commitResults.put(msg.operationId, result);
                sendOutbound(commitResultForInput(commitSession, msg, result, nextLocalSeq()));
            }
        }
        if (preemptedByReceiver) return;
        boolean authorized = isIdentityMatching(msg, commitSession);
        boolean ownedBySender;
        boolean terminalReset;
        boolean resetGesture = false;
        BufferNode expired = null;
        synchronized (lock) {
            // classifyOwner returns 3 only when the gesture id, base revision, window and image
            // all match the message, so a partial match is handled as a mismatch.
            ownedBySender = classifyOwner(gestureOwner, gestureId, gestureSeq, windowId, imageId, msg) == 3 && session == commitSession;
            if (ownedBySender && isGestureExpired()) {
                expired = expireLease();
                terminalReset = false;
            } else {
                terminalReset = ownedBySender && authorized && isValidSequence(gestureSeq, commitSession);
            }
            if (ownedBySender && expired == null) resetGesture = true;
            if (resetGesture) resetGesture();
        }
        // The expired lease is released outside the lock because releaseLease refreshes the window
        // before it takes the lock again.
        if (expired != null) { releaseLease(expired); return; }   // 在锁外运行
        if (!terminalReset) {
            // An owned and authorized commit that fails only the sequence check reports
            // REVISION_CONFLICT. Everything else reports IDENTITY_MISMATCH.
            String reason = ownedBySender && authorized ? "REVISION_CONFLICT" : "IDENTITY_MISMATCH";
            CanvasState current = playbackSession.mediaSessionHolder.canvas();
            synchronized (lock) {
                if (session == commitSession && commitSession != null) {
                    CommitResult result = new CommitResult(false, reason, current);
                    commitResults.put(msg.operationId, result);
                    sendOutbound(commitResultForInput(commitSession, msg, result, nextLocalSeq()));
                }
            }
            if (resetGesture) playbackSession.refreshImageWindow();
            return;
        }
        ErrorInfo commitResult = playbackSession.mediaSessionHolder.applyViewportTarget(msg.target, msg.canvasRevision, msg.windowId, msg.imageId);
        // The ErrorInfo's retryable flag is used as the success test here. When it is false, the
        // returned message and state are cached as the rejection.
        if (!commitResult.retryable) {
            synchronized (lock) {
                if (session == commitSession) {
                    CommitResult result = new CommitResult(commitResult.retryable, commitResult.message, commitResult.state);
                    commitResults.put(msg.operationId, result);
                    sendOutbound(commitResultForInput(commitSession, msg, result, nextLocalSeq()));
                }
            }
            return;
        }
        CanvasState accepted = commitResult.state;
        synchronized (lock) {
            if (session == commitSession) {
                // When the commit succeeds, the reply always uses the reason ACCEPTED and the
                // canvas state returned by applyViewportTarget.
                CommitResult result = new CommitResult(true, "ACCEPTED", accepted);
                commitResults.put(msg.operationId, result);
                sendOutbound(commitResultForInput(commitSession, msg, result, nextLocalSeq()));
            }
        }
    }

    /**
     * This commits the receiver's own gesture. It returns true when the operation was handled or
     * was already recorded, and false when it is refused or the lease has expired. A revision
     * conflict returns true after the lease has been cancelled.
     */
    public final boolean commitOperation(String gid, String operationId, ZoomState viewport) {
        SampleDataQueue commitSession;
        long base;
        String baseWindow, baseImage;
        BufferNode expired = null;
        synchronized (lock) {
            commitSession = session;
            if (commitSession == null) return false;
            // A known operationId returns true straight away, which makes repeated commits
            // idempotent.
            if (commitResults.containsKey(operationId)) return true;
            if (!"receiver".equals(gestureOwner) || !gestureId.equals(gid) || !isValidId(operationId) || viewport == null || !isValidSequence(gestureSeq, commitSession)) return false;
            // A commit is refused while rendering is deferred, so the receiver cannot commit a
            // viewport that is not yet on screen.
            if (leaseDeferred) return false;
            if (isGestureExpired()) {
                expired = expireLease();
                base = -1L;
                baseWindow = "";
                baseImage = "";
            } else {
                base = gestureSeq;
                baseWindow = windowId;
                baseImage = imageId;
            }
        }
        if (expired != null) { releaseLease(expired); return false; }
        CanvasState canvas = playbackSession.mediaSessionHolder.canvas();
        boolean mustResetGesture = false;
        synchronized (lock) {
            // The lease is checked again field by field against the snapshot, because the canvas
            // was read without the lock and a newer gesture may have replaced it.
            if (session != commitSession || !"receiver".equals(gestureOwner) || !gestureId.equals(gid) || gestureSeq != base || !windowId.equals(baseWindow) || !imageId.equals(baseImage)) return false;
            if (isGestureExpired()) { expired = expireLease(); }
            else if (!isLeaseValid(commitSession, canvas, base, baseWindow, baseImage)) {
                // A canvas that moved since the gesture began cancels the lease with
                // REVISION_CONFLICT rather than committing against a stale base.
                resetGesture(); mustResetGesture = true; long seq = nextLocalSeq();
                sendOutbound(gestureCancelledJson(commitSession, gid, base, baseWindow, baseImage, "REVISION_CONFLICT", seq));
                terminalReason = "REVISION_CONFLICT";
            } else { String commitEndJ = gestureEndJson(commitSession, gid, base, baseWindow, baseImage, operationId, viewport, nextLocalSeq()); resetGesture(); sendOutbound(commitEndJ); }
        }
        if (expired != null) { releaseLease(expired); return false; }
        if (mustResetGesture) { playbackSession.refreshImageWindow(); return true; }
        ErrorInfo commitResult = playbackSession.mediaSessionHolder.applyViewportTarget(viewport, base, baseWindow, baseImage);
        synchronized (lock) {
            // The lease is already gone at this point, so a result is recorded only if the session
            // survived and no other result for this operationId arrived first.
            if (session != commitSession || commitResults.containsKey(operationId)) return true;
            CommitResult result = new CommitResult(commitResult.retryable, commitResult.message, commitResult.state);
            commitResults.put(operationId, result);
            sendOutbound(commitResultJson(commitSession, gid, operationId, result, nextLocalSeq()));
        }
        return true;
    }

    /**
     * This is a live update of the receiver's gesture. A stale canvas cancels the gesture, and a
     * valid update restarts the 5 s lease and sends viewport_target.
     */
    public final boolean applyReceiverViewport(String gid, ZoomState viewport) {
        SampleDataQueue viewportSession;
        long base;
        String originWindow, originImage;
        synchronized (lock) {
            viewportSession = session;
            if (viewportSession == null || !"receiver".equals(gestureOwner) || !gestureId.equals(gid) || viewport == null) return false;
            base = gestureSeq;
            originWindow = windowId;
            originImage = imageId;
        }

        if (!isLeaseValid(viewportSession, playbackSession.mediaSessionHolder.canvas(), base, originWindow, originImage)) {
            cancelReceiverGesture(gid, "REVISION_CONFLICT");
            return false;
        }
        long gen = 0L;
        boolean apply = false, refresh = false;
        BufferNode expired = null;
        synchronized (lock) {
            if (session != viewportSession || !"receiver".equals(gestureOwner) || !gestureId.equals(gid) || gestureSeq != base || !windowId.equals(originWindow) || !imageId.equals(originImage)) return false;
            if (isGestureExpired()) expired = expireLease();
            else {
                // Each update restarts the lease clock, so the lease expires only after 5 s
                // without updates rather than 5 s after the gesture began.
                if (!gestureId.isEmpty() && session != null) { gestureStartMs = SystemClock.elapsedRealtime(); scheduleIdleTimeout(5000L); }
                pendingViewport = viewport;
                // The displacement is measured from gestureViewport, the viewport at the gesture's
                // start. For example, a start centerX of 0.5 and a current centerX of 0.62 give an
                // x of about 0.12.
                sendOutbound(viewportTargetJson(viewportSession, gid, gestureSeq, windowId, imageId, viewport, gestureViewport, nextLocalSeq()));
                refresh = !leaseDeferred;
                gen = generation;
                apply = true;
            }
        }
        if (expired != null) releaseLease(expired);
        if (!apply) return false;
        if (refresh) applyViewportWithDelay(viewportSession, gen, viewport, 0L);
        return true;
    }

    /**
     * pendingAppliedSeq must be positive for a message to be sent. Sending clears it together with
     * the measured time and the scheduled flag.
     */
    public final void sendViewportApplied() {
        if (session != null && pendingAppliedSeq > 0L) {
            long nowUs = System.nanoTime() / 1000L;
            long elapsed = nowUs - lastViewportSentUs;
            // throttle viewport_applied to one message per 100 ms
            if (lastViewportSentUs != 0L && 100000L - elapsed > 0L) {
                if (viewportScheduled) return;
                viewportScheduled = true;
                // Adding 999 rounds the wait up to whole milliseconds. For example, an elapsed
                // time of 40,000 µs gives (100999 − 40000) / 1000 = 60 ms. viewportScheduled keeps
                // this to a single post per window.
                handler.postDelayed(new IdleTimeoutTask(this, 2), Math.max(1L, (100999L - elapsed) / 1000L));
                return;
            }
            SampleDataQueue commitSession = session;
            long seq = pendingAppliedSeq, time = measuredTimeUs;
            long sendSeq = nextLocalSeq();
            sendOutbound("{\"type\":\"viewport_applied\"," + baseFields(commitSession, "viewport-applied", sendSeq) + ",\"lastAppliedSeq\":" + seq + ",\"measuredTimeUs\":" + time + "}");
            lastViewportSentUs = nowUs;
            pendingAppliedSeq = 0L;
            measuredTimeUs = 0L;
            viewportScheduled = false;
        }
    }

    /**
     * The session is read under the lock, then stop is called with that session's own generation
     * and id. If another start replaced it in between, stop's guard turns the call into a no-op.
     */
    public final void stopCurrentSession() {
        SampleDataQueue s;

        synchronized (lock) {
            s = session;
        }
        if (s != null) stop(s.writePosition, (String) s.allocator);
    }

    /**
     * Type 2 begins a sender gesture. Types 4, 5 and 6 are routed to the viewport commit, the
     * navigation commit and the sender end, and other types are ignored here.
     */
    public final void dispatchInbound(InboundMessage msg) {
        switch (msg.type) {
            case 2 -> {
                expireStaleGesture();
                boolean cancellingSender;
                SampleDataQueue current;
                synchronized (lock) {
                    current = session;
                    cancellingSender = "receiver".equals(gestureOwner);
                    // While the receiver holds the lease, the sender's begin is refused with a
                    // cancel that echoes the sender's own gesture id, revision, window and image.
                    if (cancellingSender && current != null) sendOutbound(gestureCancelledJson(current, msg.gestureId, msg.canvasRevision, msg.windowId, msg.imageId, "LOCAL_TOUCH_PREEMPTED", nextLocalSeq()));
                }
                if (cancellingSender) return;

                boolean authorized = isIdentityMatching(msg, current);
                int owner;
                boolean ownedBySender;
                boolean refresh, apply;
                long gen;
                synchronized (lock) {
                    owner = classifyOwner(gestureOwner, gestureId, gestureSeq, windowId, imageId, msg);
                    // A begin is accepted for no lease (1) or a different sender lease (4). A
                    // repeated begin that already matches the lease (3) is left alone without a
                    // reject.
                    ownedBySender = session == current && authorized && isValidSequence(msg.canvasRevision, current) && owner != 2 && owner != 3;
                    // When an existing sender lease is replaced, rendering is deferred. The new
                    // viewport is then drawn by flushDeferredViewport after the refresh, not by
                    // the direct apply.
                    boolean replacing = ownedBySender && !gestureId.isEmpty();
                    if (ownedBySender) beginGestureLease(current, "sender", msg.gestureId, msg.canvasRevision, msg.windowId, msg.imageId, msg.target);
                    refresh = replacing && !leaseDeferred;
                    if (refresh) { leaseDeferred = true; deferredGeneration = generation; }
                    apply = ownedBySender && !leaseDeferred;
                    gen = generation;
                }

                if (ownedBySender) {
                    if (refresh) { playbackSession.refreshImageWindow(); flushDeferredViewport(gen); }
                    if (apply) applyViewportIfCurrent(current, gen, msg.target);
                } else if (owner != 3) rejectWithReason(msg, authorized ? "REVISION_CONFLICT" : "IDENTITY_MISMATCH");
            }
            case 4 -> handleViewportCommit(msg);
            case 5 -> handleCommitRequest(msg);
            case 6 -> endSenderGesture(msg.gestureId);
        }
    }

    /**
     * Callers hold lock. The method throws on an empty or over-128-character id, on a negative
     * base, or on a null session, so a lease is never half set.
     */
    public final void beginGestureLease(SampleDataQueue s, String owner, String gid, long base, String baseWindow, String baseImage, ZoomState viewport) {
        if (s == null || !isValidId(gid) || !isValidId(owner) || base < 0L || !isValidId(baseWindow) || !isValidId(baseImage)) throw new IllegalArgumentException("invalid gesture lease");
        handler.removeCallbacks(idleTimeoutTask);
        // Moving the generation invalidates every applyViewportIfCurrent that is still running for
        // the previous lease.
        generation = generation != Long.MAX_VALUE ? generation + 1L : 1L;
        gestureId = gid;
        gestureOwner = owner;
        gestureSeq = base;
        windowId = baseWindow;
        imageId = baseImage;
        gestureViewport = viewport;
        pendingViewport = viewport;
        gestureStartMs = SystemClock.elapsedRealtime();
        scheduleIdleTimeout(5000L);
    }

    /**
     * This must run with lock held. It clears every lease field and moves the generation, but it
     * leaves leaseDeferred and terminalReason unchanged.
     */
    public final void resetGesture() {
        handler.removeCallbacks(idleTimeoutTask);
        timeoutArmed = false;
        timeoutGeneration = 0L;
        generation = generation != Long.MAX_VALUE ? generation + 1L : 1L;
        gestureId = "";
        gestureOwner = "";
        gestureSeq = -1L;
        windowId = "";
        imageId = "";
        gestureViewport = null;
        pendingViewport = null;
        gestureStartMs = 0L;
    }

    /**
     * This is a live sender viewport update. An update that does not match is counted in
     * droppedCount. It is answered with IDENTITY_MISMATCH only when it belongs to the current
     * sender lease but fails the canvas identity check.
     */
    public final void handleSenderViewport(InboundMessage msg) {
        SampleDataQueue commitSession;
        synchronized (lock) { commitSession = session; }
        boolean authorized = isIdentityMatching(msg, commitSession);
        boolean ownedBySender;
        boolean reject = false;
        boolean refresh = false, apply = false;
        BufferNode expired = null;
        long gen = 0L;
        synchronized (lock) {
            boolean currentSender = classifyOwner(gestureOwner, gestureId, gestureSeq, windowId, imageId, msg) == 3 && session == commitSession;
            ownedBySender = currentSender && authorized && isValidSequence(gestureSeq, commitSession);
            if (ownedBySender) {
                if (isGestureExpired()) expired = expireLease();
                else {
                    if (!gestureId.isEmpty() && session != null) { gestureStartMs = SystemClock.elapsedRealtime(); scheduleIdleTimeout(5000L); }
                    pendingViewport = msg.target;
                    refresh = !leaseDeferred;
                    gen = generation;
                    apply = true;
                }
            } else {
                droppedCount += 1L;
                reject = currentSender && !authorized;
            }
        }
        if (expired != null) { releaseLease(expired); return; }
        if (reject) { rejectWithReason(msg, "IDENTITY_MISMATCH"); return; }
        if (!apply) return;
        // The sender's seq is forwarded to applyViewport when it is positive. Deferred updates
        // stay in pendingViewport until the deferral is flushed.
        if (refresh) applyViewportWithDelay(commitSession, gen, msg.target, msg.seq);

    }

    /**
     * The lock is released around each playbackSession call and the gesture is checked again after
     * each one, so a reset or a new lease part way through stops the remaining steps.
     */
    public final void applyViewportIfCurrent(SampleDataQueue s, long g, ZoomState viewport) {
        synchronized (lock) {
            if (!isCurrentGesture(s, g, viewport)) return;
        }
        playbackSession.requestImageRefresh();
        synchronized (lock) {
            if (!isCurrentGesture(s, g, viewport)) return;
        }
        playbackSession.mediaSessionHolder.applyViewport(viewport, 0L);
        synchronized (lock) {
            if (!isCurrentGesture(s, g, viewport)) return;
        }

    }

    public final void applyViewportWithDelay(SampleDataQueue s, long g, ZoomState viewport, long seq) {
        synchronized (lock) {
            if (!isCurrentGesture(s, g, viewport)) return;
        }
        playbackSession.mediaSessionHolder.applyViewport(viewport, seq > 0L ? seq : 0L);
        synchronized (lock) {
            if (!isCurrentGesture(s, g, viewport)) return;
        }
    }

    /**
     * This answers a sender gesture with resync_required. If the refused gesture is the current
     * sender lease, the lease is reset and the reason is kept as terminalReason.
     */
    public final void rejectWithReason(InboundMessage msg, String reason) {
        SampleDataQueue commitSession;
        boolean preemptedByReceiver;
        boolean resetSenderGesture = false;
        synchronized (lock) {
            commitSession = session;
            preemptedByReceiver = "receiver".equals(gestureOwner);
            if (preemptedByReceiver && commitSession != null) {
                sendOutbound(gestureCancelledJson(commitSession, msg.gestureId, msg.canvasRevision, msg.windowId, msg.imageId, "LOCAL_TOUCH_PREEMPTED", nextLocalSeq()));
            } else if (classifyOwner(gestureOwner, gestureId, gestureSeq, windowId, imageId, msg) == 3) {
                resetGesture();
                terminalReason = reason;
                resetSenderGesture = true;
            }
        }
        if (preemptedByReceiver) return;
        // The current revision is read outside the lock, so the resync tells the sender the canvas
        // revision it should rebase on.
        long revision = playbackSession.mediaSessionHolder.canvas().revision;
        synchronized (lock) {
            if (session == commitSession && commitSession != null) {
                long seqno = nextLocalSeq();
                sendOutbound(resyncRequiredJson(commitSession, msg.gestureId, reason, revision, seqno));
            }
        }
        if (resetSenderGesture) playbackSession.refreshImageWindow();
    }

    /**
     * Only a sender lease with exactly this gesture id is ended. A receiver lease or a different
     * id is ignored.
     */
    public final void endSenderGesture(String gestureId) {
        expireStaleGesture();
        boolean resetGesture = false;
        synchronized (lock) {
            resetGesture = "sender".equals(gestureOwner) && this.gestureId != null && this.gestureId.equals(gestureId);
            if (resetGesture) resetGesture();
        }
        if (resetGesture) playbackSession.refreshImageWindow();
    }

    public final void flushDeferredViewport(long gen) {
        SampleDataQueue s = null;
        ZoomState viewport = null;
        long g = 0L;
        synchronized (lock) {
            // The deferral is cleared only if it belongs to gen, so a late flush from an older
            // lease cannot undo a newer deferral.
            if (leaseDeferred && deferredGeneration == gen) {
                leaseDeferred = false;
                deferredGeneration = 0L;
            }
            if (!leaseDeferred && session != null && !gestureId.isEmpty() && pendingViewport != null) {
                s = session;
                viewport = pendingViewport;
                g = generation;
            }
        }
        if (s != null) applyViewportIfCurrent(s, g, viewport);
    }

    public final boolean isGestureExpired() {
        // The lease expires when 5000 ms or more have passed since gestureStartMs. For example, a
        // start at 10,000 ms is still live at 14,999 ms and expired at 15,000 ms.
        return !gestureId.isEmpty() && gestureStartMs > 0L && SystemClock.elapsedRealtime() - gestureStartMs >= 5000L;
    }

    public final void expireStaleGesture() {
        BufferNode expired;
        synchronized (lock) {
            expired = isGestureExpired() ? expireLease() : null;
        }
        releaseLease(expired);
    }

    /**
     * This must run with lock held. It returns null when there is no session or gesture. Otherwise
     * it resets the lease and defers rendering under the new generation, which stops all drawing
     * until releaseLease runs.
     */
    public final BufferNode expireLease() {
        if (session == null || gestureId.isEmpty()) return null;
        SampleDataQueue seesion = session;
        String oldGestureId = gestureId;
        long cancelSeq = gestureSeq;
        resetGesture();
        terminalReason = "GESTURE_LEASE_EXPIRED";
        leaseDeferred = true;
        deferredGeneration = generation;
        // The node carries the session as data, the old gesture id as next, its base revision as
        // startPosition and the deferral generation as endPosition, which is how releaseLease
        // reads them back.
        return new BufferNode(seesion, oldGestureId, cancelSeq, deferredGeneration);
    }

    public final void releaseLease(BufferNode expired) {
        if (expired == null) return;
        playbackSession.refreshImageWindow();
        SampleDataQueue s = null;
        ZoomState viewport = null;
        long g = 0L;
        synchronized (lock) {
            if (leaseDeferred && deferredGeneration == expired.endPosition) {
                leaseDeferred = false;
                deferredGeneration = 0L;
            }
            // resync_required is sent only if the session is the same and no new lease has moved
            // the generation since expiry. Otherwise a live, non-deferred newer lease gets its
            // pending viewport drawn.
            boolean oldGid = session == (SampleDataQueue) expired.data && generation == expired.endPosition;
            if (oldGid) sendOutbound(resyncRequiredJson((SampleDataQueue) expired.data, (String) expired.next, "RESYNC_REQUIRED", expired.startPosition, nextLocalSeq()));
            else if (!leaseDeferred && session != null && !gestureId.isEmpty() && pendingViewport != null) {
                s = session;
                viewport = pendingViewport;
                g = generation;
            }
        }
        if (s != null) applyViewportIfCurrent(s, g, viewport);
    }

    /**
     * Any earlier timeout is removed first so that only one is pending. timeoutGeneration records
     * the lease that the timeout belongs to, and the delay is at least 1 ms.
     */
    public final void scheduleIdleTimeout(long delayMs) {
        handler.removeCallbacks(idleTimeoutTask);
        timeoutGeneration = generation;
        timeoutArmed = true;
        handler.postDelayed(idleTimeoutTask, Math.max(1L, delayMs));
    }

    /** Sends json on the outbound channel; call with lock held, as for sendOutbound. */
    public final void send(String json) {
        sendOutbound(json);
    }

    /**
     * This must run with lock held, because it may call reportFailure. A code of 1 means the
     * message was queued. Any other code counts as dropped and fails the connection, except that a
     * full queue silently drops viewport_target and viewport_applied.
     */
    public final void sendOutbound(String json) {
        if (outbound == null || !"ACTIVE".equals(state)) return;
        int kind = outbound.enqueue(json);
        if (kind == 1) return;
        droppedCount += 1L;
        if (kind == 2 && json != null && (json.startsWith("{\"type\":\"viewport_target\",") || json.startsWith("{\"type\":\"viewport_applied\","))) return;
        String code = "OUTBOUND_" + (kind == 1 ? "ACCEPTED" : kind == 2 ? "FULL" : kind == 3 ? "INVALID" : kind == 4 ? "TOO_LARGE" : kind == 5 ? "STOPPED" : "null");
        // The message type is taken from the JSON prefix, matching the first known type or else
        // "other". The byte count is the UTF-8 length.
        StringBuilder diagnostics = new StringBuilder("type=").append(json == null ? "invalid" : Arrays.stream(new String[]{ "viewport_target", "viewport_applied", "commit_result", "gesture_begin", "gesture_end", "gesture_cancelled", "session_ready", "resync_required" })
                        .filter(type -> json.startsWith("{\"type\":\"" + type + "\","))
                        .findFirst().orElse("other")).append(" bytes=").append(json == null ? 0 : json.getBytes(Charset.forName("UTF-8")).length).append(" ");
        int depth;
        long oldestQueuedAt;
        // The queue depth and the oldest entry's time are read under the channel's own lock. An
        // age of -1 means the channel has never written or never read.
        synchronized (outbound.lock) {
            depth = outbound.queue.size();
            oldestQueuedAt = outbound.queue.isEmpty() ? 0L : outbound.queue.peekFirst().queuedAt;
        }
        long now = WebSocketSession.nowMillis();
        diagnostics.append("outboundDepth=").append(depth).append(" oldestQueuedAgeMs=").append(oldestQueuedAt == 0L ? 0L : now - oldestQueuedAt).append(" lastWriteAgeMs=").append(outbound.lastWriteAt == 0L ? -1L : now - outbound.lastWriteAt).append(" lastReadAgeMs=").append(outbound.lastReadAt != 0L ? now - outbound.lastReadAt : -1L);
        // A full queue (2) or a stopped channel (5) leaves the session in DISCONNECTED so it can
        // be recovered. Every other code fails it in FAILED and drops the session.
        reportFailure(code, diagnostics.toString(), kind == 2 || kind == 5);
    }

    /**
     * This must run with lock held. It moves the epoch, drops the channel, queued messages and
     * gesture, and starts the recovery window at the first failure. It then posts StatusReportTask
     * with the closed channel and the details.
     */
    public final void reportFailure(String code, String failureDetail, boolean replacing) {
        OutboundChannel closing = outbound;
        SampleDataQueue s = session;
        long epoch = ++connectionEpoch;
        String detail = "reason=" + code + " session=" + (s == null ? "unavailable" : (String) s.allocator) + " generation=" + (s == null ? 0L : s.writePosition) + " connectionEpoch=" + epoch + " receivedSeq=" + receivedSeq + " appliedSeq=" + appliedSeq + " " + failureDetail;
        outbound = null;
        ((ArrayDeque) sendQueue.queue).clear();
        sendQueue.pending = null;
        resetGesture();
        pendingAppliedSeq = 0L;
        measuredTimeUs = 0L;
        long now = SystemClock.elapsedRealtime();
        // The budget window is reset only once 10 s have passed since anchorTime. After that,
        // anchorId is set to the time of the first failure in the new window.
        if (reconnectBudget.anchorTime >= 0L && now - reconnectBudget.anchorTime >= 10000L) {
            reconnectBudget.anchorId = -1L;
            reconnectBudget.anchorTime = -1L;
            reconnectBudget.state = 0;
        }
        reconnectBudget.anchorTime = -1L;
        // anchorId is negative after start, so the first failure anchors the 10 s recovery window
        // to the current time, and later failures leave it in place.
        if (reconnectBudget.anchorId < 0L) reconnectBudget.anchorId = now;
        if (!replacing) {
            session = null;
            commitResults.clear();
        }
        state = replacing ? "DISCONNECTED" : "FAILED";
        // firstError keeps the first code since start and is reported as statusReason, while
        // lastError is overwritten by every failure.
        if (firstError.isEmpty()) firstError = code;
        statusReason = firstError;
        lastError = code;
        handler.post(new StatusReportTask(this, closing, detail, epoch, replacing, s));
    }

    public final boolean isCurrentViewport(long base, SampleDataQueue sess) {
        if (sess == null) return false;
        CanvasState canvas = playbackSession.mediaSessionHolder.canvas();
        return ((String) sess.readHead).equals(canvas.canvasId) && base == canvas.revision;
    }

    /**
     * This must run with lock held. Gesture fields are blanked when no lease exists. The remaining
     * lease time is 5000 minus the elapsed time, floored at 0; for example, 1200 ms elapsed gives
     * 3800 ms.
     */
    public final SessionStatus buildStatus() {
        SampleDataQueue sess = session;
        long now = SystemClock.elapsedRealtime();
        boolean hasGesture = !gestureId.isEmpty();
        return new SessionStatus(
                sess != null,
                state,
                statusReason,
                sess == null ? "" : (String) sess.allocator,
                sess == null ? 0L : sess.writePosition,
                receivedSeq,
                appliedSeq,
                droppedCount,
                coalescedCount,
                lastError,
                firstError,
                detail,
                inboundCount,
                hasGesture ? gestureOwner : "",
                hasGesture ? gestureId : "",
                hasGesture && gestureStartMs > 0L ? Math.max(0L, now - gestureStartMs) : 0L,
                hasGesture ? (gestureStartMs <= 0L ? 0L : Math.max(0L, 5000L - Math.max(0L, now - gestureStartMs))) : 0L,
                terminalReason);
    }

    // Retries with exponential backoff (capped at 2 s) while the recovery budget allows it.
    public static void scheduleReconnect(FenriBexEngine engine, SampleDataQueue expected, long epoch) {
        long delay;
        synchronized (engine.lock) {
            // The request is dropped if the session or epoch changed, the session was stopped, or
            // a channel already exists.
            if (engine.session != expected || engine.connectionEpoch != epoch || "STOPPED".equals(engine.state) || engine.outbound != null) return;
            engine.reconnectAttempts = Math.min(8, engine.reconnectAttempts + 1);
            // Attempts 1 to 4 wait 100, 200, 400 and 800 ms, and any later attempt waits 1600 ms,
            // because the shift stops growing at 4.
            delay = Math.min(2000L, 100L << Math.min(4, engine.reconnectAttempts - 1));
            PositionAnchor budget = engine.reconnectBudget;
            long now = SystemClock.elapsedRealtime();
            // Recovery fails when no failure is anchored, when three reconnects were already
            // scheduled in this window, or when the wait would end 10 s or more after the anchor.
            if (budget.anchorId < 0L || budget.state >= 3 || now + delay >= budget.anchorId + 10000L) {
                engine.reportFailure("RECOVERY_EXHAUSTED", "attempt=" + engine.reconnectAttempts, false);
                return;
            }
            budget.state += 1;
            engine.state = "RECONNECTING";
        }
        engine.handler.postDelayed(new ReceiverTask(engine, expected, epoch, 8), delay);
    }

    public static boolean isNewerSenderViewport(SampleDataQueue session, InboundMessage msg, long seq) {
        // Only type 1 sender messages for this session with a seq strictly above the given one
        // qualify, so an equal seq is not treated as newer.
        return msg.type == 1 && "sender".equals(msg.gestureOwner) && msg.isForSession(session) && msg.seq > seq;
    }

    public static String acceptedCommitJson(SampleDataQueue session, String operationId, CanvasState canvas, long seq) {
        // operationId fills the gestureId slot of the base fields, and the reason is always
        // ACCEPTED.
        return "{\"type\":\"commit_result\"," + baseFields(session, operationId, seq) + ",\"operationId\":\"" + escapeJson(operationId) + "\",\"accepted\":true,\"reason\":\"ACCEPTED\",\"canvasState\":" + canvas.toJson() + "}";
    }

    public static String gestureEndJson(SampleDataQueue session, String gestureId, long baseRevision, String windowId, String imageId, String operationId, ZoomState target, long seq) {
        return "{\"type\":\"gesture_end\"," + canvasFields(session, gestureId, seq, windowId, imageId, baseRevision) + ",\"operationId\":\"" + escapeJson(operationId) + "\"" + viewportJson(target) + "}";
    }

    public static String viewportTargetJson(SampleDataQueue session, String gestureId, long baseRevision, String windowId, String imageId, ZoomState target, ZoomState previous, long seq) {
        // With no earlier viewport, the previous centre is the target itself, so the displacement
        // is 0 on both axes.
        float previousX = previous == null ? target.centerX : previous.centerX;
        float previousY = previous == null ? target.centerY : previous.centerY;
        return "{\"type\":\"viewport_target\"," + canvasFields(session, gestureId, seq, windowId, imageId, baseRevision) + viewportJson(target) + ",\"cumulativeDisplacement\":{\"x\":" + (target.centerX - previousX) + ",\"y\":" + (target.centerY - previousY) + "}}";
    }

    public static String gestureCancelledJson(SampleDataQueue session, String gestureId, long baseRevision, String windowId, String imageId, String reason, long seq) {
        return "{\"type\":\"gesture_cancelled\"," + canvasFields(session, gestureId, seq, windowId, imageId, baseRevision) + ",\"reason\":\"" + normalizeReason(reason) + "\"}";
    }

    public static String commitResultJson(SampleDataQueue session, String gestureId, String operationId, CommitResult commit, long seq) {
        return "{\"type\":\"commit_result\"," + baseFields(session, gestureId, seq) + ",\"operationId\":\"" + escapeJson(operationId) + "\",\"accepted\":" + commit.accepted + ",\"reason\":\"" + normalizeReason(commit.reason) + "\",\"canvasState\":" + commit.canvasState.toJson() + "}";
    }

    public static String resyncRequiredJson(SampleDataQueue session, String gestureId, String reason, long revision, long seq) {
        return "{\"type\":\"resync_required\"," + baseFields(session, gestureId, seq) + ",\"reason\":\"" + normalizeReason(reason) + "\",\"canvasRevision\":" + revision + "}";
    }

    public static String canvasFields(SampleDataQueue session, String gestureId, long seq, String windowId, String imageId, long baseRevision) {
        return baseFields(session, gestureId, seq) + ",\"windowId\":\"" + escapeJson(windowId) + "\",\"imageId\":\"" + escapeJson(imageId) + "\",\"baseCanvasRevision\":" + baseRevision;
    }

    public static String baseFields(SampleDataQueue session, String gestureId, long seq) {
        // Every message carries gestureOwner "receiver". seq is raised to at least 1. The time is
        // taken in microseconds from System.nanoTime, and the session fields are written as
        // sessionId, generationId, groupId and canvasId.
        return "\"protocolVersion\":1,\"sessionId\":\"" + escapeJson((String) session.allocator) + "\",\"generationId\":" + session.writePosition + ",\"groupId\":\"" + escapeJson((String) session.scratch) + "\",\"canvasId\":\"" + escapeJson((String) session.readHead) + "\",\"gestureId\":\"" + escapeJson(gestureId) + "\",\"gestureOwner\":\"receiver\",\"seq\":" + Math.max(1L, seq) + ",\"monotonicTimeUs\":" + (System.nanoTime() / 1000L);
    }

    public static String viewportJson(ZoomState target) {
        // Fit mode 5 is written under mode 4's name, and every other mode is written under its own
        // name.
        return ",\"targetViewport\":{\"baseFitMode\":\"" + CastHelpers.scaleModeName(target.baseFitMode == 5 ? 4 : target.baseFitMode) + "\",\"zoomFactor\":" + target.zoomFactor + ",\"centerX\":" + target.centerX + ",\"centerY\":" + target.centerY + "}";
    }

    public static boolean isLeaseValid(SampleDataQueue session, CanvasState canvas, long baseRevision, String windowId, String imageId) {
        // The lease is valid only for the session's canvas at exactly its base revision, with the
        // focused window still showing the same window and image ids.
        if (session == null || canvas == null || baseRevision < 0L || !((String) session.readHead).equals(canvas.canvasId) || baseRevision != canvas.revision) return false;
        WindowState focused = canvas.getFocusedWindow();
        return isValidIdentity(focused) && windowId.equals(focused.windowId) && imageId.equals(focused.imageId);
    }

    // 1: no lease, 2: receiver lease, 3: matching sender lease, 4: sender lease that does not match
    public static int classifyOwner(String owner, String gestureId, long baseRevision, String windowId, String imageId, InboundMessage msg) {
        if ("receiver".equals(owner)) return 2;
        if (!"sender".equals(owner)) return 1;
        // Any single difference counts as a different lease (4), as does a null message or a
        // message not from the sender. For example, a revision of 7 against a lease base of 6
        // yields 4.
        if (msg == null || !"sender".equals(msg.gestureOwner) || !gestureId.equals(msg.gestureId) || baseRevision != msg.canvasRevision || !windowId.equals(msg.windowId) || !imageId.equals(msg.imageId)) return 4;
        return 3;
    }

    public static String commitResultForInput(SampleDataQueue session, InboundMessage msg, CommitResult commit, long seq) {
        return commitResultJson(session, msg.gestureId, msg.operationId, commit, seq);
    }

    public static boolean isValidId(String value) {
        // Ids must be 1 to 128 chars long, counted in UTF-16 units. Null and empty ids are
        // invalid.
        return value != null && value.length() > 0 && value.length() <= 128;
    }

    public static boolean isValidIdentity(WindowState window) {
        return window != null && isValidId(window.windowId) && isValidId(window.imageId);
    }

    public static boolean isValidSequence(long seq, SampleDataQueue session) {
        // The only checks are that the session exists and the value is non-negative. Any revision
        // of 0 or more passes.
        return session != null && seq >= 0L;
    }

    public static String normalizeReason(String reason) {
        // Reasons outside this fixed set, null included, are sent as RESYNC_REQUIRED, so the
        // message never carries an unknown code.
        return "RESYNC_REQUIRED".equals(reason) || "REVISION_CONFLICT".equals(reason) || "IDENTITY_MISMATCH".equals(reason) || "LOCAL_TOUCH_PREEMPTED".equals(reason) || "STALE_GENERATION".equals(reason) || "STALE_SEQUENCE".equals(reason) || "INVALID_PAYLOAD".equals(reason) || "FRAME_TOO_LARGE".equals(reason) || "RELIABLE_QUEUE_FULL".equals(reason) || "DUPLICATE_OPERATION".equals(reason) || "UNSUPPORTED_VERSION".equals(reason) || "SESSION_CLOSED".equals(reason) || "TARGET_UNAVAILABLE".equals(reason) || "ACCEPTED".equals(reason) || "FIRST_PAGE".equals(reason) || "LAST_PAGE".equals(reason) ? reason : "RESYNC_REQUIRED";
    }

    public static String escapeJson(String value) {
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again. A null value is written as the empty string.
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
