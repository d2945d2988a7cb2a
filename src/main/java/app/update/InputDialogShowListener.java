package app.update;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import app.playback.ComponentHolder;
import app.task.MultiTaskRunnable;
import app.queue.TaskQueue;

public final class InputDialogShowListener implements DialogInterface.OnShowListener {
    public final ComponentHolder host;
    public final EditText input;
    public final TextView hint;
    public final TextView error;

    public InputDialogShowListener(final ComponentHolder host, final EditText editText, final TextView textView, final TextView textView2) {
        this.host = host;
        this.input = editText;
        this.hint = textView;
        this.error = textView2;
    }

    @Override
    public final void onShow(final DialogInterface dialogInterface) {
        final ComponentHolder host = this.host;
        final EditText editText = this.input;
        final TextView textView = this.hint;
        final TextView textView2 = this.error;
        // Queues a mode-3 MultiTaskRunnable, given the input field and both text views, on the
        // host's anchor queue. host.anchor must be a TaskQueue or the cast throws
        // ClassCastException.
        final MultiTaskRunnable r = new MultiTaskRunnable(host, editText, textView, textView2, 3);
        ((TaskQueue) host.anchor).execute(r);
    }
}
