/*
 * Defers one of two AppUpdateCompletionReceiver actions, chosen by kind, to whoever runs this
 * Runnable, passing along the stored context.
 */
package app.update;

import com.jalrobex.labi.cast.receiver.AppUpdateCompletionReceiver;

import android.content.Context;

public final class AppUpdateTask implements Runnable {
    public final int kind;
    public final Context context;

    public AppUpdateTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public void run() {
        // Kinds 0 and 2 open the app after the update; 1 and every other value, including
        // negatives, show the update notification instead.
        switch (kind) {
            case 0:
                AppUpdateCompletionReceiver.openAfterUpdate(context);
                return;
            case 1:
                AppUpdateCompletionReceiver.showUpdateNotification(context);
                return;
            case 2:
                AppUpdateCompletionReceiver.openAfterUpdate(context);
                return;
            default:
                AppUpdateCompletionReceiver.showUpdateNotification(context);
                return;
        }
    }
}
