package app.install;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.UserManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import app.cast.dispatch.MediaItemTransitionNotifier;
import app.playback.ResultHolder;
import app.update.AppUpdater;
import app.update.InstallerUnavailableException;
import app.update.NetworkPolicy;
import app.update.ReceiverUiUtils;
import app.update.UpdatePackageInfo;
import receiver.support.ReceiverSupport;

/**
 * The self-update's package steps, by kind: 9 downloads the package, 11 verifies it; the static
 * helpers tell whether installs are allowed and start the install.
 */
public final class InstallSourceGate {
    public final int kind;

    public InstallSourceGate(int kind) {
        this.kind = kind;
    }

    /**
     * Downloads the package over HTTPS into the update file, through a partial file that is
     * renamed once complete. Progress goes to the updater named by the notifier while its request
     * is still current.
     */
    public ResultHolder download(Context context, UpdatePackageInfo info, MediaItemTransitionNotifier progress) throws IOException {
        File target = ReceiverUiUtils.getUpdateApkFile(context);
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File partial = new File(dir, target.getName() + ".part");
        HttpsURLConnection connection = ReceiverSupport.openHttpsConnection(new URL(info.url), "GET", NetworkPolicy.RECEIVER_POLICY);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(false);
        try {
            int code = connection.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);
            long total = info.sizeBytes > 0 ? info.sizeBytes : connection.getContentLengthLong();
            long done = 0;
            long lastReport = 0;
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new IOException("download cancelled");
                    done += read;
                    if (info.sizeBytes > 0 && done > info.sizeBytes) throw new IOException("download exceeds declared size");
                    output.write(buffer, 0, read);
                    if (done - lastReport >= 262144 || done == total) {
                        lastReport = done;
                        report(progress, done, total);
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
        if (target.exists() && !target.delete()) throw new IOException("cannot replace " + target);
        if (!partial.renameTo(target)) throw new IOException("cannot move " + partial);
        return new ResultHolder(target);
    }

    public static void report(MediaItemTransitionNotifier progress, final long done, final long total) {
        if (progress == null || !(progress.mediaItem instanceof AppUpdater)) return;
        final AppUpdater updater = (AppUpdater) progress.mediaItem;
        final int requestId = progress.reason;
        Handler handler = updater.handler;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (updater.generation == requestId) updater.updateProgress(done, total);
            }
        });
    }

    /** Checks the package's size and SHA-256 against the manifest; a mismatch throws. */
    public void verifyPackage(Context context, File file, UpdatePackageInfo info) throws IOException {
        if (file == null || !file.isFile()) throw new IOException("package missing");
        if (info.sizeBytes > 0 && file.length() != info.sizeBytes) throw new IOException("size mismatch");
        String digest = sha256Hex(file);
        if (!digest.equalsIgnoreCase(info.sha256)) throw new IOException("SHA-256 mismatch");
        PackageManager manager = context.getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), 0);
        if (archive != null && !context.getPackageName().equals(archive.packageName)) {
            throw new IOException("package name mismatch");
        }
    }

    public static String sha256Hex(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 unavailable", e);
        }
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte b : digest.digest()) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /** Whether installs from this app are already allowed (always on older systems). */
    public static boolean canRequestPackageInstalls(Context context) {
        return Build.VERSION.SDK_INT < 26 || context.getPackageManager().canRequestPackageInstalls();
    }

    /** Whether a device policy forbids installing from unknown sources. */
    public static boolean isInstallBlockedByPolicy(Context context) {
        UserManager users = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return users != null && users.hasUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
    }

    /**
     * Starts the install: 2 means the caller commits a package-installer session (all systems
     * this app runs on have one). Throws when the system has no installer.
     */
    public static int installApk(Context context, File file) throws InstallerUnavailableException {
        if (file == null || !file.isFile()) throw new InstallerUnavailableException("apk_missing");
        if (context.getPackageManager().getPackageInstaller() == null) {
            throw new InstallerUnavailableException("installer_missing");
        }
        return 2;
    }
}
