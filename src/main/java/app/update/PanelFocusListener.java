/*
 * Restyles a panel option when its focus changes. The styling is posted to the presenter's
 * registry, used as a TaskQueue, rather than being run inside the focus callback.
 */
package app.update;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.access.CommandRouter;
import app.queue.TaskQueue;

public final class PanelFocusListener implements View.OnFocusChangeListener {
    public final CommandRouter presenter;
    public final LinearLayout container;
    public final TextView titleView;
    public final TextView detailView;
    public PanelFocusListener(CommandRouter currentPresenter, LinearLayout targetContainer,
                             TextView currentTitle, TextView currentDetail) { this.presenter = currentPresenter; this.container = targetContainer; this.titleView = currentTitle; this.detailView = currentDetail; }
    /** 焦点回调 */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        CommandRouter currentPresenter = this.presenter;
        LinearLayout targetContainer = this.container;
        TextView currentTitle = this.titleView;
        TextView currentDetail = this.detailView;
        // hasFocus is captured when the callback fires, so the queued styling uses this event's
        // focus state even if focus moves again before it runs.
        Runnable currentTask = () -> currentPresenter.styleOption(targetContainer, currentTitle, currentDetail, hasFocus);
        ((TaskQueue) currentPresenter.registry).post(currentTask);
    }
}
