package app.update;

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
        // Kinds 0 and 2 open after an update. Kind 1 and any other value show the update
        // notification.
        switch (kind) {
            case 0:
                AppUpdateNotifier.openAfterUpdate(context);
                return;
            case 1:
                AppUpdateNotifier.showUpdateNotification(context);
                return;
            case 2:
                AppUpdateNotifier.openAfterUpdate(context);
                return;
            default:
                AppUpdateNotifier.showUpdateNotification(context);
                return;
        }
    }
}
