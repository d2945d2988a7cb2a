/*
 * Polls one native RTSP session for events on its own thread and hands them to the player. It
 * stops when the player is released, when the session is no longer active, or when event handling
 * says to stop. Each pass throttles and applies a pending latency target, flushes queued commands,
 * waits for an event under the player's bridge lock, and records timing stages in the player's
 * event history. The generation ties the loop to one playback attempt, so a loop left over from an
 * older attempt does not apply a newer attempt's target.
 */
package com.pelvilia.receiver.player.rtspnative;

import android.os.SystemClock;

import app.capability.ErrorCategory;

import exec.PayloadPacket;
import exec.SyncEstimator;

import java.util.ArrayDeque;

public final class NativeRtspEventLoop implements Runnable {
    public final NativeRtspPlayer adapter;
    public final long sessionId;
    public final long generation;
    public final SyncEstimator pacer;

    public NativeRtspEventLoop(
        NativeRtspPlayer adapter,
        long sessionId,
        long generation,
        SyncEstimator pacer
    ) {
        this.adapter = adapter;
        this.sessionId = sessionId;
        this.generation = generation;
        this.pacer = pacer;
    }

    @Override
    public void run() {
        // Lives for the whole loop and is passed to every handleEvent call, so any state carried
        // between events is kept here.
        ArrayDeque pendingEvents = new ArrayDeque<>();
        try {
            // THREAD_PRIORITY_URGENT_DISPLAY
            android.os.Process.setThreadPriority(-8);
        } catch (Throwable ignored) {
        }
        try {
            while (!adapter.released.get() && adapter.isActiveSession(sessionId)) {
                long nowMs = SystemClock.elapsedRealtime();
                LatencyTarget queue = adapter.sampleQueue;
                long pendingTarget = -1L;
                // The target fields are read under the queue's monitor, but the target is applied
                // only after the lock is released.
                synchronized (queue) {
                    if (generation == queue.generation) {
                        long target = queue.pendingTarget;
                        if (target != queue.appliedTarget) {
                            long lastUpdateMs = queue.lastUpdateMs;
                            // A changed target is applied at most every 100 ms.
                            if (lastUpdateMs <= 0L || nowMs - lastUpdateMs >= 100L) {
                                pendingTarget = target;
                            }
                        }
                    }
                }
                if (pendingTarget >= 0L) {
                    adapter.applyPendingTarget(generation, pendingTarget, nowMs, false);
                }
                adapter.flushPendingCommands();
                adapter.eventHistory.recordEvent(0, nowMs, SystemClock.elapsedRealtime(), 0L);
                int timeoutMs = adapter.sampleQueue.pollTimeoutMs(generation, nowMs);
                long takeStartMs = SystemClock.elapsedRealtime();
                // Holding the bridge lock keeps other threads off the native bridge while this
                // thread waits in takeEvent for up to timeoutMs.
                adapter.bridgeLock.lock();
                byte[] eventBytes;
                try {
                    eventBytes = adapter.bridge.takeEvent(timeoutMs, sessionId);
                } finally {
                    adapter.bridgeLock.unlock();
                }
                adapter.eventHistory.recordEvent(1, takeStartMs, SystemClock.elapsedRealtime(), timeoutMs);
                // Null means no event arrived within the timeout, or the runtime is unavailable.
                // Idle handling runs and the loop polls again.
                if (eventBytes == null) {
                    adapter.handleIdle(pacer.refreshState(SystemClock.elapsedRealtime()), generation);
                    continue;
                }
                long handleStartMs = SystemClock.elapsedRealtime();
                PayloadPacket event = PayloadPacket.parse(eventBytes);
                if (event == null) {
                    adapter.reportFailure(generation,
                        NativeRtspPlayer.playerError(ErrorCategory.PLAYER_INTERNAL,
                            "NATIVE_RTSP_EVENT_INVALID",
                            "Native RTSP returned an invalid event", null));
                    return;
                }
                boolean keepRunning =
                    adapter.handleEvent(sessionId, generation, event, pacer, pendingEvents);
                int eventType = event.formatTag;
                // Timing stage recorded for the handled event type.
                int stage = eventType == 6 ? 2
                    : eventType == 7 ? 3
                    : eventType == 8 ? 5
                    : eventType == 9 ? 6
                    : 4;
                adapter.eventHistory.recordEvent(stage, handleStartMs, SystemClock.elapsedRealtime(), 0L);
                if (!keepRunning) {
                    return;
                }
            }
        } catch (Throwable failure) {
            // A failure after release, or after another session became the active one, is dropped
            // and not reported.
            if (!adapter.released.get() && adapter.isActiveSession(sessionId)) {
                adapter.reportFailure(generation,
                    NativeRtspPlayer.playerError(ErrorCategory.PLAYER_INTERNAL,
                        "NATIVE_RTSP_EVENT_LOOP_FAILED",
                        "Native RTSP event loop failed", failure));
            }
        }
    }
}
