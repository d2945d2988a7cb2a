package app.update;

import app.cast.LiveFeedbackController;
import app.cast.ReceiverEndpoint;

/** Receives the sender's live_idr_emitted notices for one session and ends the key-frame wait. */
public final class LiveControlIdrListener {
    public final LiveFeedbackController controller;
    public final ReceiverEndpoint session;

    public LiveControlIdrListener(final LiveFeedbackController controller, final ReceiverEndpoint session) {
        this.controller = controller;
        this.session = session;
    }

    public void onIdrEmitted(final long keyframeGeneration, final long rtpTimestamp, final String requestId) {
        synchronized (controller) {
            // A notice for a replaced session is ignored.
            if (!controller.isCurrentSession(session)) {
                return;
            }
            controller.awaitingKeyframe = false;
            controller.feedbackState = "idr_emitted";
            controller.feedbackDetail = "generation=" + keyframeGeneration + " rtp=" + rtpTimestamp
                    + (requestId == null || requestId.length() == 0 ? "" : " request=" + requestId);
            controller.lastUpdateTime = controller.clock.nowMillis();
        }
        controller.notifyListener();
    }
}
