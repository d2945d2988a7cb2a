package fenribex;

import android.os.SystemClock;

import app.task.BufferNode;

import java.util.ArrayDeque;

/**
 * Main-thread work of a FenriBexEngine. kind 0: the gesture lease timer; 1: drains the sender
 * messages that CastHandler queued; 2: the delayed viewport_applied send.
 */
public final class IdleTimeoutTask implements Runnable {
    public final FenriBexEngine engine;
    public final int kind;

    public IdleTimeoutTask(FenriBexEngine engine, int kind) {
        this.engine = engine;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                BufferNode expired = null;
                synchronized (engine.lock) {
                    // A timer armed for an earlier lease does nothing.
                    if (!engine.timeoutArmed || engine.timeoutGeneration != engine.generation) return;
                    engine.timeoutArmed = false;
                    if (engine.isGestureExpired()) {
                        expired = engine.expireLease();
                    } else if (!engine.gestureId.isEmpty() && engine.gestureStartMs > 0L) {
                        // Fired early: wait for the rest of the 5 s lease.
                        engine.scheduleIdleTimeout(5000L - (SystemClock.elapsedRealtime() - engine.gestureStartMs));
                    }
                }
                engine.releaseLease(expired);
                return;
            }
            case 1: {
                while (true) {
                    InboundMessage msg;
                    synchronized (engine.lock) {
                        // Queued messages go first; the newest viewport_target waits in pending.
                        msg = (InboundMessage) ((ArrayDeque) engine.sendQueue.queue).pollFirst();
                        if (msg == null) {
                            msg = (InboundMessage) engine.sendQueue.pending;
                            engine.sendQueue.pending = null;
                        }
                        if (msg == null) {
                            engine.pendingFlag = false;
                            return;
                        }
                    }
                    if (msg.type == 3) engine.handleSenderViewport(msg);
                    else engine.dispatchInbound(msg);
                    synchronized (engine.lock) {
                        // A viewport_target counts as applied once its frame is drawn (FrameDispatcher).
                        if (msg.type != 3 && msg.seq > engine.appliedSeq) engine.appliedSeq = msg.seq;
                    }
                }
            }
            default:
                synchronized (engine.lock) {
                    engine.viewportScheduled = false;
                    engine.sendViewportApplied();
                }
        }
    }
}
