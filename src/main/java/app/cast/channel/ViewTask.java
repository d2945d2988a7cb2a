package app.cast.channel;

import app.cast.timer.PointerOverlayView;

/** Main-thread work on the pointer overlay, by kind: 1 redraws it (after a session change). */
public final class ViewTask implements Runnable {
    public final int kind;
    public final PointerOverlayView view;

    public ViewTask(int kind, PointerOverlayView view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public void run() {
        if (kind == 1) {
            view.invalidate();
        }
    }
}
