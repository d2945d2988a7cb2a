package host;

import app.view.AttachableView;

/** The playback host whose first draw is reported (app.cast.timer.DispatchTask kind 19). */
public final class AttachTask {
    public final AttachableView view;

    public AttachTask(AttachableView view) {
        this.view = view;
    }
}
