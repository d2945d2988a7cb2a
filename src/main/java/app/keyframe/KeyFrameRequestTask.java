package app.keyframe;

import java.io.IOException;
import java.util.Locale;

import app.capability.SessionConfig2;
import app.capability.TuningProfile;
import app.cast.CastLiveSession;
import app.cast.LiveFeedbackController;
import app.cast.PoolSize;
import app.cast.ReceiverEndpoint;

/**
 * One key-frame request on the feedback executor: sends live_keyframe_request over the session's
 * live transport and records the ack in the controller. Releases requestInFlight when done.
 */
public final class KeyFrameRequestTask implements Runnable {
    public final LiveFeedbackController controller;
    public final ReceiverEndpoint target;
    public final String token;
    public final String reason;
    public final SessionConfig2 config;
    public final TuningProfile state;

    public KeyFrameRequestTask(final LiveFeedbackController controller, final ReceiverEndpoint target,
                               final String token, final String reason, final SessionConfig2 config,
                               final TuningProfile state) {
        this.controller = controller;
        this.target = target;
        this.token = token;
        this.reason = reason == null ? "" : reason;
        this.config = config;
        this.state = state;
    }

    @Override
    public void run() {
        String result;
        try {
            final CastLiveSession transport = controller.openTransport(target);
            final PoolSize ack = transport.requestKeyframe(token, reason, state);
            result = ack.size == 1 ? "scheduled" : ack.size == 2 ? "throttled"
                    : ack.size == 3 ? "failed" : "unavailable";
        } catch (IOException e) {
            result = "failed";
        } catch (RuntimeException e) {
            result = "failed";
        } finally {
            controller.requestInFlight.set(false);
        }
        synchronized (controller) {
            if (!controller.isCurrentSession(target)) {
                return;
            }
            if ("scheduled".equals(result)) {
                controller.awaitingKeyframe = true;
            }
            controller.lastRequestAtMs = controller.clock.nowMillis();
            controller.lastRequestReason = reason;
            controller.feedbackState = "keyframe_" + result.toLowerCase(Locale.ROOT);
            controller.lastUpdateTime = controller.lastRequestAtMs;
        }
        controller.notifyListener();
    }
}
