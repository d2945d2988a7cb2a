package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import app.install.InstallSourceGate;
import app.update.LegalLoadException;
import app.update.UpdateApkProvider;

import java.io.File;

/** The update flow's fallback to the system package installer. */
public final class StateHelpers {
    private StateHelpers() {
    }

    /** Whether this app may install packages now (always before API 26). */
    public static boolean canInstallPackages(Activity activity) {
        return InstallSourceGate.canRequestPackageInstalls(activity);
    }

    /**
     * Hands the APK to the system installer through the app's content URI for it. Fails with a
     * reason code when the file is gone, no installer answers, or the system refuses the Intent.
     */
    public static void openSystemInstaller(Activity activity, File file) throws LegalLoadException {
        if (file == null || !file.isFile()) {
            throw new LegalLoadException("apk_missing");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(UpdateApkProvider.uriFor(activity, file), UpdateApkProvider.APK_TYPE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException error) {
            throw new LegalLoadException("installer_missing");
        } catch (RuntimeException error) {
            throw new LegalLoadException("file_uri_refused");
        }
    }
}
