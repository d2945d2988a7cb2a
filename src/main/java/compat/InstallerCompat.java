package compat;

import android.content.pm.PackageInstaller;
import android.os.Build;

/** Installer settings that only newer systems have. */
public final class InstallerCompat {
    private InstallerCompat() {}

    /** On Android 12 and newer an update of this app may install without asking again. */
    public static void disableUserAction(PackageInstaller.SessionParams params) {
        if (Build.VERSION.SDK_INT >= 31) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
    }
}
