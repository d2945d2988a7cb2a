package app.cast;

/**
 * Drainer submitted by LiveFeedbackController. Kind 0 sends the queued recovery event, kind 1 the
 * queued consumption sample, kind 2 is the periodic poll that requests a status snapshot.
 */
public final class QueueDrainer implements Runnable {
    /** handleConsume's returns: sent, and no transport open yet. */
    private static final int SUBMIT_SENT = 1;
    private static final int SUBMIT_UNAVAILABLE = 2;

    public final LiveFeedbackController controller;
    public final int kind;

    public QueueDrainer(final LiveFeedbackController controller, final int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            drainEvent();
        } else if (kind == 1) {
            drainConsume();
        } else {
            controller.requestSnapshot();
        }
    }

    private void drainEvent() {
        final CaptionStyle event;
        synchronized (controller) {
            event = controller.pendingEvent;
            controller.pendingEvent = null;
            controller.eventQueued = false;
            if (event == null) {
                return;
            }
            controller.drainCount++;
        }
        controller.handleControl(event);
    }

    private void drainConsume() {
        final CaptionStyle event;
        synchronized (controller) {
            event = controller.pendingConsume;
            if (event == null) {
                controller.consumeQueued = false;
                return;
            }
        }
        final int result = controller.handleConsume(event);
        synchronized (controller) {
            controller.consumeQueued = false;
            // A sample waiting for a transport stays queued; openTransport schedules it again.
            if (result == SUBMIT_UNAVAILABLE) {
                return;
            }
            if (controller.pendingConsume == event) {
                controller.pendingConsume = null;
            }
            controller.drainCount++;
            if (result == SUBMIT_SENT) {
                controller.consumeCount++;
            }
        }
        // A newer sample that arrived during the send gets its own drainer.
        controller.scheduleConsume();
    }
}
