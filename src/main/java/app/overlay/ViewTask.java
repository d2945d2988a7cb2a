package app.overlay;

/**
 * Runnable bound to a {@link RenderView}: task id 0 is the scheduled frame callback, any other
 * task id just recomputes the dirty region of the view.
 */
public final class ViewTask implements Runnable {
    public final int taskId;
    public final RenderView owner;

    public ViewTask(RenderView owner, int task) {
        this.taskId = task;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0: {
                RenderView view = this.owner;
                // Cleared before the gate check, so a released view is never left marked with a
                // pending callback.
                view.callbackScheduled = false;
                // Only the release gate is checked here; this backend has no surface or started
                // state.
                if (!view.releaseGate.isAllowed()) {
                    return;
                }
                view.renderState.prune();
                view.updateDirtyRegion();
                view.scheduleFrame();
                return;
            }
            default: {
                RenderView view = this.owner;
                view.updateDirtyRegion();
            }
        }
    }
}
