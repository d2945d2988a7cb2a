package analytics;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Small services of the legal, update and short-link code, by kind: the wall clock (7, 14), the
 * result check of a manifest fetch (12), the file store of the legal cache (20). The static
 * helpers read and write files whole and open the install-source settings.
 */
public final class AnalyticsListener2 {
    public final int kind;

    public AnalyticsListener2() {
        this(0);
    }

    public AnalyticsListener2(int kind) {
        this.kind = kind;
    }

    /** The clock: milliseconds since the epoch. */
    public long now() {
        return System.currentTimeMillis();
    }

    public static byte[] readFile(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /** Writes the bytes to a temporary file, syncs it and renames it over the target. */
    public static void writeFile(File file, byte[] bytes) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        File temporary = new File(parent, file.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(bytes);
            output.getFD().sync();
        }
        if (!temporary.renameTo(file)) {
            temporary.delete();
            throw new IOException("cannot replace " + file);
        }
    }

    /** Deletes the file; a file that stays behind is an error. */
    public static void deleteFile(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot delete " + file);
        }
    }

    /** Deletes the file if it is there, ignoring a failure. */
    public static void removeIfPresent(File file) {
        if (file.exists()) file.delete();
    }

    /** Whether this app may already install packages (API 26 and above). */
    public static boolean canRequestInstalls(Context context) {
        return Build.VERSION.SDK_INT >= 26 && context.getPackageManager().canRequestPackageInstalls();
    }

    /** Whether the system has a screen where the user can allow installs from this app. */
    public static boolean hasUnopenedInstallSettings(Context context) {
        return installSourceIntent(context).resolveActivity(context.getPackageManager()) != null;
    }

    /** Opens the screen that allows installs from this app; false when it cannot be opened. */
    public static boolean openAllFilesAccessSettings(Context context) {
        try {
            context.startActivity(installSourceIntent(context));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static Intent installSourceIntent(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
        }
        return new Intent(Settings.ACTION_SECURITY_SETTINGS);
    }
}
