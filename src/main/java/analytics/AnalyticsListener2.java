package analytics;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import android.util.Log;

import app.capability.MediaSource2;
import app.image.Coordinator;
import app.image.ImageLoadParams;
import app.image.ImageLogger;
import app.playback.Resolution;
import app.task2.PositionTracker;
import decode.LogBuilder;
import playback.events.ConnectionHost;
import receiver.support.ReceiverSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Small services, by kind: the wall clock (7, 14), the result check of a manifest fetch (12), the
 * file store of the legal cache (20), the photo decode planner (0), the photo memory policy (24),
 * the image queue (25) and the image log (27). The static helpers read and write files whole,
 * open the install-source settings and estimate decoded photo sizes.
 */
public final class AnalyticsListener2 implements ImageLogger {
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

    /** Kind 27: the image log, written to android.util.Log under "cast-image". */
    @Override
    public void logInfo(String tag, String message) {
        Log.i("cast-image", tag + ": " + message);
    }

    @Override
    public void logError(String tag, String message, Throwable error) {
        Log.e("cast-image", tag + ": " + message, error);
    }

    /** ARGB_8888 bytes of a w x h image decoded at sampleSize (rounded up per edge). */
    public static long estimateBytes(int width, int height, int sampleSize) {
        int s = Math.max(1, sampleSize);
        long w = (Math.max(0, width) + s - 1L) / s;
        long h = (Math.max(0, height) + s - 1L) / s;
        return w * h * 4L;
    }

    /** Bytes a queued photo takes once decoded for the display; 0 for none, the display size when its size is unknown. */
    public static long estimateBytes(MediaSource2 item, Resolution display) {
        if (item == null) return 0L;
        if (isPending(item)) return estimateBytes(Math.max(1, display.width), Math.max(1, display.height), 1);
        return estimateBytes(item.width, item.height, sampleFor(item.width, item.height, display.width, display.height));
    }

    /** A photo whose size is not known yet cannot be budgeted. */
    public static boolean isPending(MediaSource2 item) {
        return item != null && (item.width <= 0 || item.height <= 0);
    }

    /** Largest power of two that keeps the image at least as large as the target on both edges. */
    private static int sampleFor(int width, int height, int targetWidth, int targetHeight) {
        int s = 1;
        if (targetWidth <= 0 || targetHeight <= 0) return s;
        while (width / (s * 2) >= targetWidth && height / (s * 2) >= targetHeight) s *= 2;
        return s;
    }

    /**
     * Kind 0 (decode planner): format 1 JPEG, 2 PNG, 3 other; the target fits the display (edges swapped
     * for 90-degree EXIF orientations 5..8); under a CRITICAL policy (mode 3) one more halving; decode mode
     * 1 decodes straight, 2 needs a rotated copy.
     */
    public LogBuilder plan(String mimeType, int sourceWidth, int sourceHeight, int orientation, Resolution display,
            Coordinator policy) {
        String mime = mimeType == null ? "" : mimeType;
        int format = mime.equals("image/jpeg") || mime.equals("image/jpg") ? 1 : mime.equals("image/png") ? 2 : 3;
        boolean rotated = ReceiverSupport.isRotated90(orientation);
        int targetWidth = rotated ? display.height : display.width;
        int targetHeight = rotated ? display.width : display.height;
        int sample = sampleFor(sourceWidth, sourceHeight, targetWidth, targetHeight);
        if (policy != null && policy.mode == 3) sample *= 2;
        ConnectionHost target = new ConnectionHost((sourceWidth + sample - 1) / sample,
                (sourceHeight + sample - 1) / sample, sample);
        return new LogBuilder(format, target, orientation == 1 ? 1 : 2);
    }

    /**
     * Kind 24 (policy selector): how the shown bitmap is handled while the next one decodes, from the
     * heap budget (minimum = limit, maximum = free). Keeps it (retention 2, double buffer, ARGB) when the
     * new bitmap and its workspace fit beside the reserve; else releases it first (retention 5, single
     * buffer, ARGB) when that makes room; else decodes as RGB_565 (priority 2) after releasing it.
     */
    public ImageLoadParams selectPolicy(LogBuilder plan, int sourceWidth, int sourceHeight, int shownBytes,
            boolean verified, PositionTracker budget) {
        ConnectionHost target = (ConnectionHost) plan.target;
        long next = estimateBytes(target.width, target.height, 1);
        if (plan.decodeMode != 1) next = ReceiverSupport.saturatedAdd(next, next);
        long workspace = ReceiverSupport.workspaceFor(next);
        long reserve = ReceiverSupport.reserveFor(budget.minimum);
        long needed = ReceiverSupport.saturatedAdd(next, workspace);
        long free = budget.maximum;
        long freeAfterRelease = ReceiverSupport.saturatedAdd(free, Math.max(0, shownBytes));
        Coordinator policy;
        int retention;
        int priority = 1;
        if (ReceiverSupport.fitsWithReserve(free, needed, reserve)) {
            policy = new Coordinator(1, true, true);
            retention = 2;
        } else if (ReceiverSupport.fitsWithReserve(freeAfterRelease, needed, reserve)) {
            policy = new Coordinator(2, false, true);
            retention = 5;
        } else {
            policy = new Coordinator(3, false, false);
            retention = 5;
            priority = 2;
            next = next / 2;
            workspace = ReceiverSupport.workspaceFor(next);
        }
        return new ImageLoadParams(policy, retention, budget, Math.max(0, shownBytes), next, workspace, reserve,
                priority);
    }

    /** A legal text as it is checked and shown: no leading BOM, LF line ends, Unicode NFC; null stays null. */
    public static String normalizeText(String text) {
        if (text == null) return null;
        String value = text.startsWith("\uFEFF") ? text.substring(1) : text;
        value = value.replace("\r\n", "\n").replace('\r', '\n');
        return java.text.Normalizer.normalize(value, java.text.Normalizer.Form.NFC);
    }
}
