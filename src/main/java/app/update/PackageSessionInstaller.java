/*
 * Streams a downloaded APK into an Android PackageInstaller session for this app's own package. It
 * then commits the session with a broadcast callback tagged with the update attempt id.
 * Interruption is checked before each read and again just before commit, together with whether the
 * attempt is still current. Every failure abandons any session that was created, closes the
 * streams and rethrows as an InstallException. Its reason separates cancellation, a platform
 * refusal before commit, and other errors.
 */
package app.update;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.jalrobex.labi.cast.receiver.AppUpdateInstallResultReceiver;

import compat.InstallerCompat;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public abstract class PackageSessionInstaller {
    /**
     * Copies the APK into a package installer session and commits it. The result is delivered to
     * {@link AppUpdateInstallResultReceiver}; on failure the session is abandoned.
     */
    public static void install(Context context, File apkFile, String attemptId) throws InstallException {
        if (context == null || apkFile == null || !apkFile.isFile()) {
            throw new InstallException("apk_missing");
        }
        PackageInstaller installer = null;
        // -1 means no session exists yet, so the catch block abandons only a session that was
        // really created.
        int sessionId = -1;
        PackageInstaller.Session session = null;
        FileInputStream input = null;
        OutputStream output = null;
        // Set just before commit, so the failure reason can tell a platform refusal before commit
        // from one during it.
        boolean commitAttempted = false;
        try {
            installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(context.getPackageName());
            // InstallerCompat is applied to the params only on S (API 31) and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                InstallerCompat.disableUserAction(params);
            }
            sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
            input = new FileInputStream(apkFile);
            // Declares the full file length up front; the loop then copies 32 KiB at a time.
            output = session.openWrite("base.apk", 0L, apkFile.length());
            byte[] buffer = new byte[32768];
            while (true) {
                // Checked before every read, so a cancelled worker stops within one buffer.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException();
                }
                int read = input.read(buffer);
                if (read < 0) {
                    // fsync runs once at end of file, before the output is closed and the commit
                    // is built.
                    session.fsync(output);
                    break;
                }
                output.write(buffer, 0, read);
            }
            closeQuietly(output);
            output = null;
            closeQuietly(input);
            input = null;
            // The session id doubles as the request code, so each session gets its own
            // PendingIntent; on S and later the mutable flag lets the installer add its status
            // extras to this explicit intent.
            PendingIntent broadcast = PendingIntent.getBroadcast(context, sessionId,
                    new Intent(context, AppUpdateInstallResultReceiver.class)
                            .setAction("com.example.cast.receiver.APP_UPDATE_INSTALL_RESULT")
                            .putExtra("app_update_attempt_id", attemptId).setPackage(context.getPackageName()),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                            : PendingIntent.FLAG_UPDATE_CURRENT);
            // Give up if the attempt was cancelled or superseded while the APK was copied.
            if (Thread.currentThread().isInterrupted() || !new AppUpdateStore(context).state().isCurrentAttempt(attemptId)) {
                throw new InterruptedIOException();
            }
            commitAttempted = true;
            session.commit(broadcast.getIntentSender());
        } catch (Throwable e) {
            // Reached on any failure, including an exception thrown by commit itself.
            if (installer != null && sessionId >= 0) {
                try {
                    installer.abandonSession(sessionId);
                } catch (Throwable ignored) {
                }
            }
            try {
                String reason;
                // Example: a SecurityException from createSession gives
                // session_unavailable_before_commit; the same exception from commit gives
                // session_unavailable; an InterruptedIOException or an interrupted thread gives
                // session_cancelled.
                if (!(e instanceof InterruptedIOException) && !Thread.currentThread().isInterrupted()) {
                    boolean platformRefused = e instanceof SecurityException
                            || e instanceof UnsupportedOperationException || e instanceof LinkageError;
                    reason = !commitAttempted && platformRefused
                            ? "session_unavailable_before_commit" : "session_unavailable";
                } else {
                    reason = "session_cancelled";
                }
                // Always thrown; the finally block still closes the output, the input and the
                // session first.
                throw new InstallException(reason);
            } finally {
                closeQuietly(output);
                closeQuietly(input);
                closeQuietly(session);
            }
        }
        // After a successful commit only the session handle is still open.
        closeQuietly(session);
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
