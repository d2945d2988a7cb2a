/*
 * Reacts to a dialog being dismissed in one of five ways chosen by kind, casting the untyped owner
 * and payload to the types that kind expects. Kind 0 resolves a request with false. Kind 1 and the
 * default enqueue a runnable built from the dialog on a task queue. Kind 2 clears the update
 * builder's dialog state. Kind 3 moves focus to a text view while the builder's dialog is still
 * showing.
 */
package app.system;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import app.access.CommandRouter;
import app.playback.ComponentHolder;
import app.queue.TaskQueue;
import app.update.DispatchRunnable;
import app.update.UpdateDialogBuilder;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object owner;
    public final Object payload;

    public DismissHandler(Object owner, Object payload, int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch(this.kind) {
            case 0: {
                ((EncryptedPayload)this.owner).resolve(((ComponentHolder)this.payload), false);
                return;
            }
            case 1: {
                ComponentHolder holder = (ComponentHolder)this.owner;
                // The holder's anchor is cast to TaskQueue, so a holder with any other anchor
                // throws ClassCastException here.
                app.task.DispatchRunnable task = new app.task.DispatchRunnable(holder, (AlertDialog)this.payload, 29);
                ((TaskQueue)holder.anchor).enqueue(task);
                return;
            }
            case 2: {
                UpdateDialogBuilder builder = (UpdateDialogBuilder)this.owner;
                // Forget the dialog state only if this dialog is still the current one.
                if(builder.dialog == (AlertDialog)this.payload) {
                    // All fields are reset together, keyDown and resolved included, so the builder
                    // is ready for a fresh dialog; a late dismiss of an older dialog skips this
                    // and leaves the newer dialog's state alone.
                    builder.dialog = null;
                    builder.contentView = null;
                    builder.messageView = null;
                    builder.focusView = null;
                    builder.keyDown = false;
                    builder.resolved = false;
                }

                return;
            }
            case 3: {
                Dialog current = ((UpdateDialogBuilder)this.owner).dialog;
                // The check keeps focus from being requested for a dialog that is gone or no
                // longer showing.
                if(current != null && current.isShowing()) {
                    ((TextView)this.payload).requestFocus();
                }

                return;
            }
            default: {
                CommandRouter router = (CommandRouter)this.owner;
                // Unlike kind 1, this builds the DispatchRunnable imported from app.update, and
                // the router's registry must be a TaskQueue.
                DispatchRunnable task = new DispatchRunnable(router, (AlertDialog)this.payload, 14);
                ((TaskQueue)router.registry).enqueue(task);
                return;
            }
        }
    }
}
