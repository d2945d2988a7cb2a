package fenribex;

import app.capability.ZoomState;
import app.task.SampleDataQueue;

/**
 * One decoded sender message of the image interaction stream. type: 1 session_init, 2
 * gesture_begin, 3 viewport_target, 4 gesture_end, 5 page_navigate, 6 gesture_cancelled, 7
 * viewport_applied, 8 heartbeat, 9 heartbeat_ack, 10 session_close.
 */
public final class InboundMessage {
    public final int type;
    public final String sessionId;
    public final long generationId;
    public final String groupId;
    public final String canvasId;
    public final String gestureId;
    public final String gestureOwner;
    public final long seq;
    public final long canvasRevision;
    public final String windowId;
    public final String imageId;
    public final String operationId;
    public final String direction;
    public final String targetImageId;
    public final int targetFitMode;
    public final String anchorPolicy;
    public final ZoomState target;

    public InboundMessage(int type, String sessionId, long generationId, String groupId, String canvasId,
            String gestureId, String gestureOwner, long seq, long canvasRevision, String windowId, String imageId,
            String operationId, String direction, String targetImageId, int targetFitMode, String anchorPolicy,
            ZoomState target) {
        this.type = type;
        this.sessionId = sessionId;
        this.generationId = generationId;
        this.groupId = groupId;
        this.canvasId = canvasId;
        this.gestureId = gestureId;
        this.gestureOwner = gestureOwner;
        this.seq = seq;
        this.canvasRevision = canvasRevision;
        this.windowId = windowId;
        this.imageId = imageId;
        this.operationId = operationId;
        this.direction = direction;
        this.targetImageId = targetImageId;
        this.targetFitMode = targetFitMode;
        this.anchorPolicy = anchorPolicy;
        this.target = target;
    }

    /** Ids of the stream: 1 to 128 characters, no control characters, no surrounding blanks. */
    public static boolean isSafeToken(String value) {
        return value != null && SampleDataQueue.isValidHeaderValue(value);
    }

    public static boolean isValidOperationId(String value) {
        return isSafeToken(value);
    }

    /** True when the message names this session: id, generation, group and canvas. */
    public boolean isForSession(SampleDataQueue session) {
        return session != null && sessionId.equals(session.allocator) && generationId == session.writePosition
                && groupId.equals(session.scratch) && canvasId.equals(session.readHead);
    }
}
