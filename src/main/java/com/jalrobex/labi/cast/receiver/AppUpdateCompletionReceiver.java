package com.jalrobex.labi.cast.receiver;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.update.AppUpdateTask;

/**
 * After the app has been replaced by an update, posts a notification that opens the completion
 * screen. The home screen removes it once it has seen the update finished.
 */
public class AppUpdateCompletionReceiver extends BroadcastReceiver {
    public static final int NOTIFICATION_ID = 4997461;
    public static final String CHANNEL_ID = "labi_app_update";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        new AppUpdateTask(context, 1).run();
    }

    /** The notification that the app was updated; tapping it opens the completion screen. */
    public static void showUpdateNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        Intent open = new Intent(context, AppUpdateOpenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent content = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "应用更新", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.logo_home)
                .setContentTitle("蜡笔投屏已更新")
                .setContentText("点击打开蜡笔投屏")
                .setContentIntent(content)
                .setAutoCancel(true);
        try {
            manager.notify(NOTIFICATION_ID, builder.build());
        } catch (RuntimeException ignored) {
        }
    }

    /** Opens the completion screen right after an update. */
    public static void openAfterUpdate(Context context) {
        context.startActivity(new Intent(context, AppUpdateOpenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Opens the home screen and closes the completion screen. */
    public static void openHome(Activity activity) {
        Intent home = new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(home);
        activity.finish();
    }
}
