/*
 * Reacts to a dialog closing in one of two ways, chosen by `kind`. Kind 0 wraps the holder, dialog
 * and text field in a PlayerTaskRunnable with code 16 and queues it on the holder's anchor queue.
 * Any other kind runs the payload runnable right away, but only while the flag is still false and
 * the host activity is neither destroyed nor finishing.
 */
package app.update;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import app.queue.TaskQueue;
import app.playback.ComponentHolder;
import app.task.PlayerTaskRunnable;
import com.jalrobex.labi.cast.receiver.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;
    public final Object extra;
    public final Object payload;

    public DialogDismissListener(int kind, Object target, Object extra, Object payload) {
        this.kind = kind; this.target = target; this.extra = extra; this.payload = payload;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
        case 0: {
                ComponentHolder helper = (ComponentHolder) target;
                PlayerTaskRunnable busyCleanup = new PlayerTaskRunnable(
                        16, helper, (AlertDialog) extra, (EditText) payload);
                ((TaskQueue) helper.anchor).enqueue(busyCleanup);
                break;
            }
        default: {
                MainActivity host = (MainActivity) target;
                boolean[] ready = (boolean[]) extra;
                // The one-element boolean array is shared by reference, so code holding the same
                // array can set it to true to skip this run after the listener was built.
                if (!ready[0] && !host.destroyed && !host.isFinishing()) {
                    ((PlayerTaskRunnable) payload).run();
                }
                break;
            }
        }
    }
}
