/*
 * Runs one scheduled step for a SessionController, either a heartbeat or a connection attempt,
 * chosen by mode at construction. Each run first compares its captured generation with the
 * controller's current heartbeat or reconnect generation under the controller lock, so a task
 * cancelled or superseded after scheduling exits without effect. Blocking transport work runs
 * outside the lock, and its results are applied back under the lock only if the state they were
 * based on is still current.
 */
package app.cache.net;

import app.cast.PlaybackStats;
import app.cast.ReceiverEndpoint;
import app.cast.SessionControlChannel;
import app.playback.PlaybackAdapter;

import java.io.IOException;

/**
 * Timer task of a {@link SessionController}: mode 0 sends a heartbeat, any other mode
 * (re)connects the control transport. The task does nothing if the matching generation
 * counter of the controller has moved on since it was scheduled.
 */
public final class SessionTimerTask implements Runnable {
    public final int mode;
    public final SessionController controller;
    public final long generation;

    public SessionTimerTask(SessionController controller, long generation, int mode) {
        this.mode = mode;
        this.controller = controller;
        this.generation = generation;
    }

    @Override
    public void run() {
        switch (mode) {
        case 0:
            runHeartbeat();
            break;
        default:
            runReconnect();
            break;
        }
    }

    private void runHeartbeat() {
        SessionController controller = this.controller;
        long generation = this.generation;
        CastStatus state;
        SessionControlChannel transport;
        PlaybackStats report;
        synchronized (controller.lock) {
            // A mismatch means cancelHeartbeat or a newer scheduleHeartbeat moved the counter on,
            // and this task must not touch the flags of that newer timer.
            if (generation != controller.heartbeatGeneration) {
                return;
            }
            // The flags are cleared before the closed and terminal checks so that the later
            // scheduleHeartbeat call is not blocked by this finished timer.
            controller.heartbeatScheduled = false;
            controller.heartbeatFuture = null;
            if (controller.closed || controller.invite == null || controller.sessionState == null || controller.sessionState.completedNormally) {
                return;
            }
            state = controller.sessionState;
            transport = controller.transport;
            // The report takes a fresh sequence number even when no transport is connected, so
            // heartbeat sequence numbers can skip.
            report = controller.buildReport(state, controller.nextSeq++);
        }
        try {
            if (transport != null && transport.isConnected()) {
                transport.sendFrame(SessionControlChannel.buildStatusJson("heartbeat", report));
            }
        } catch (IOException exc) {
            // onTransportFailure ignores this if the transport has already been replaced.
            controller.onTransportFailure(transport, "heartbeat_send_failed");
        }
        synchronized (controller.lock) {
            // Rescheduling is attempted unconditionally; scheduleHeartbeat itself ends the chain
            // once the session is closed, gone or terminal.
            controller.scheduleHeartbeat();
        }
    }

    private void runReconnect() {
        SessionController controller = this.controller;
        long generation = this.generation;
        ReceiverEndpoint inviteAtStart;
        synchronized (controller.lock) {
            if (generation != controller.reconnectGeneration) {
                return;
            }
            controller.reconnectScheduled = false;
            controller.reconnectFuture = null;
            if (controller.closed || controller.invite == null) {
                return;
            }
            SessionControlChannel transportNow = controller.transport;
            if (transportNow != null && transportNow.isConnected()) {
                return;
            }
            inviteAtStart = controller.invite;
            ++controller.connectAttempts;
            controller.status = "connecting";
            controller.substatus = "attempt";
        }
        // connect may block, so it runs without holding the lock; inviteAtStart is used afterwards
        // to tell whether the result still applies.
        SessionControlChannel transport = new SessionControlChannel();
        try {
            transport.connect(inviteAtStart, new PlaybackAdapter(6, controller, inviteAtStart, transport));
        } catch (IOException exc) {
            transport.disconnect();
            synchronized (controller.lock) {
                if (controller.isCurrentInvite(inviteAtStart)) {
                    controller.markDisconnected("connect_failed");
                    CastStatus stateNow = controller.sessionState;
                    // A terminal session retries its final report with backoff instead of
                    // reconnecting; any other session tries to connect again after 500 ms.
                    if (stateNow != null && stateNow.completedNormally) {
                        PlaybackStats latest = controller.lastReport;
                        controller.scheduleRetry(latest == null ? 0L : latest.droppedFrames);
                    } else if (!controller.reconnectScheduled && !controller.closed) {
                        controller.scheduleReconnect(500L);
                    }
                }
            }
            return;
        }
        synchronized (controller.lock) {
            if (!controller.isCurrentInvite(inviteAtStart)) {
                // The invite changed or the controller closed while connecting, so the new
                // transport is dropped rather than installed.
                transport.disconnect();
                return;
            }
            // Any previous transport is detached from the registry and disconnected before the new
            // one replaces it.
            controller.closeTransport();
            controller.transport = transport;
            controller.status = "connected";
            controller.substatus = "connected";
            controller.reason = "";
            controller.transportRegistry.attach(transport, inviteAtStart, new SessionHandle2(controller), new SessionHandle2(controller));
            // A state that has no report gets one here, so the send below has something to
            // deliver.
            if (controller.sessionState != null && controller.lastReport == null) {
                controller.lastReport = controller.buildReport(controller.sessionState, controller.nextSeq++);
            }
        }
        // This is called outside the lock; sendStateUpdate rechecks the transport and the report
        // itself.
        controller.sendStateUpdate();
    }
}
