package app.overlay;

/**
 * Runnable bound to a {@link TextureRenderView}: task id 0 is the scheduled frame callback, any
 * other task id just redraws the view.
 */
public final class TextureViewTask implements Runnable {
    public final int taskId;
    public final TextureRenderView owner;

    public TextureViewTask(TextureRenderView owner, int task) {
        this.taskId = task;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0: {
                TextureRenderView view = this.owner;
                // Cleared before the drawability check, so cancelFrame and scheduleFrame never act
                // on a callback that already ran, even when this returns early.
                view.callbackScheduled = false;
                if (!view.canDraw()) {
                    return;
                }
                view.renderState.prune();
                view.drawFrame();
                view.scheduleFrame();
                return;
            }
            default: {
                TextureRenderView view = this.owner;
                // Other ids only redraw and never reschedule.
                view.drawFrame();
                return;
            }
        }
    }
}
