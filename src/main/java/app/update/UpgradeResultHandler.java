package app.update;

import android.content.pm.PackageInfo;
import android.os.Build;

import com.jalrobex.labi.cast.receiver.MainActivity;

/**
 * The home screen's side of the update check and of the network probe: it knows the installed
 * version, shows a forced update when one is found, and hands the network result back to the
 * activity of the session generation that asked for it.
 */
public final class UpgradeResultHandler {
    public final MainActivity activity;
    public long requestId;
    public long generation;

    public UpgradeResultHandler(MainActivity activity) {
        this.activity = activity;
    }

    /** The installed version code, or 0 when the package cannot be read. */
    public int currentState() {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= 28 ? (int) info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public int installedVersionCode() {
        return currentState();
    }

    /** A forced update is shown at once; the activity stays behind the dialog until it is handled. */
    public void onUpgradeChecked(UpdateNotice notice) {
        if (activity.destroyed || activity.isFinishing() || activity.appUpdater == null) {
            return;
        }
        activity.appUpdater.showUpdateDialog(notice);
    }

    /** No network result came in time: the home screen is refreshed without one. */
    public void onTimeout() {
        if (activity.destroyed || activity.sessionGeneration != generation) {
            return;
        }
        activity.postToRuntime(new DispatchRunnable(this, null, 11));
    }
}
