package host;

import app.view.AttachableView;

/**
 * A drawn frame of the playback host for one session (app.cast.timer.DispatchTask kind 20): the
 * startup cover is hidden when the token, generation and session id still match the host's.
 */
public final class DrawTask {
    public final long token;
    public final AttachableView view;
    public final long generation;
    public final String sessionId;

    public DrawTask(long token, AttachableView view, long generation, String sessionId) {
        this.token = token;
        this.view = view;
        this.generation = generation;
        this.sessionId = sessionId;
    }
}
