package app.update;

import android.content.Context;

import java.io.File;

/**
 * Installs a downloaded update APK through the package installer session of
 * {@link PackageSessionInstaller}; its result goes to AppUpdateInstallResultReceiver. Failures throw
 * LegalLoadException with the session's reason; "session_unavailable_before_commit" means nothing was
 * committed, so the caller may fall back to the system installer.
 */
public final class ApkInstaller {
    private ApkInstaller() {
    }

    public static void installApk(Context context, File file, String version) throws LegalLoadException {
        try {
            PackageSessionInstaller.install(context, file, version);
        } catch (InstallException e) {
            throw new LegalLoadException(e.reason);
        }
    }
}
