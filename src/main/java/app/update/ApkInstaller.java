package app.update;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs a downloaded update APK through a PackageInstaller session. Failures throw
 * LegalLoadException with a reason code; "session_unavailable_before_commit" means nothing was
 * committed, so the caller may fall back to the system installer.
 */
public final class ApkInstaller {
    public static final String ACTION_INSTALL_STATUS = "com.jalrobex.labi.cast.receiver.INSTALL_STATUS";

    private ApkInstaller() {
    }

    public static void installApk(Context context, File file, String version) throws LegalLoadException {
        if (file == null || !file.isFile() || file.length() <= 0L) {
            throw new LegalLoadException("apk_missing");
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(app.getPackageName());
        params.setSize(file.length());
        int sessionId;
        PackageInstaller.Session session;
        try {
            sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
        } catch (IOException | RuntimeException e) {
            throw new LegalLoadException("session_unavailable_before_commit");
        }
        try {
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = session.openWrite("update-" + version + ".apk", 0, file.length())) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                session.fsync(out);
            }
            registerStatusReceiver(app);
            Intent status = new Intent(ACTION_INSTALL_STATUS).setPackage(app.getPackageName());
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            session.commit(PendingIntent.getBroadcast(app, sessionId, status, flags).getIntentSender());
        } catch (IOException | RuntimeException e) {
            session.abandon();
            throw new LegalLoadException("session_unavailable_before_commit");
        } finally {
            session.close();
        }
    }

    /** Starts the system confirmation the session asks for; any final status ends the wait. */
    private static void registerStatusReceiver(Context app) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) {
                        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    return;
                }
                context.unregisterReceiver(this);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_INSTALL_STATUS);
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
    }
}
