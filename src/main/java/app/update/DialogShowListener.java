package app.update;

import android.content.DialogInterface;
import android.widget.TextView;

import app.playback.ComponentHolder;
import app.castplayer.EventTask;
import app.queue.TaskQueue;

/**
 * On show, queues an EventTask on the host's anchor queue. host.anchor must be a TaskQueue or the
 * cast throws ClassCastException.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final ComponentHolder host;
    public final int position;
    public final TextView[] labels;
    public final TextView title;

    public DialogShowListener(final ComponentHolder host, final int applyId, final TextView[] array, final TextView textView) {
        this.host = host;
        this.position = applyId;
        this.labels = array;
        this.title = textView;
    }

    @Override
    public final void onShow(final DialogInterface dialogInterface) {
        final ComponentHolder host = this.host;
        final TextView[] array = this.labels;
        final TextView title = this.title;
        EventTask task;
        final int position = this.position;
        task = new EventTask(position, array, title);
        ((TaskQueue) host.anchor).execute(task);
    }
}
