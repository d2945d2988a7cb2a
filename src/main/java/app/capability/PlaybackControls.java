package app.capability;

/**
 * The live feedback controller's way to ask the sender for a key frame: sendRtcpRequest sends a
 * request of the given type (LiveFeedbackController's request types) over the live session and
 * answers 1 scheduled, 2 throttled, 3 failed or 0 when no live transport is up.
 */
public interface PlaybackControls {
    int sendRtcpRequest(int type);
}
