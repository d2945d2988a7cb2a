/*
 * Runs one updater step per integer code, so that dialog buttons and settings shortcuts can be
 * passed around as plain Runnables. The constructor fixes the code and the AppUpdater. run() reads
 * and changes that updater's fields (currentState, downloadInfo, downloadFinished, store) and
 * calls its dialog, download and install methods. Steps chain into each other: code 1 builds a
 * dialog whose buttons are new StepRunnables with code 9, 10 or 13, and code 13 falls to the
 * default install branch. Codes 3 and 9 run the same steps, as do codes 5, 10 and 12.
 */
package app.update;

import android.content.Intent;
import android.os.Build;

import analytics.AnalyticsListener2;
import com.jalrobex.labi.cast.receiver.MainActivity;

/** Runs one of the updater's dialog or settings actions, chosen by {@code action}. */
public final class StepRunnable implements Runnable {
    /**
     * Selects the branch in run(). Any code outside 0 to 12 reaches the default branch, which
     * prepares the install.
     */
    public final int action;
    /**
     * Owner whose state run() reads and changes. Every StepRunnable created inside run() shares
     * this same updater.
     */
    public final AppUpdater updater;

    public StepRunnable(AppUpdater updater, int i) {
        this.action = i;
        this.updater = updater;
    }

    @Override
    public final void run() {
        boolean canOpen;
        switch (this.action) {
            case 0:
                this.updater.dismissDialog();
                return;
            case 1: {
                AppUpdater updater = this.updater;
                MainActivity activity = updater.activity;
                boolean otherSourceOpened;
                // The SDK check comes first, so on releases before API 26 canRequestInstalls is
                // never called. When it reports true, the extra settings hint is not offered;
                // otherwise hasUnopenedInstallSettings decides.
                if (Build.VERSION.SDK_INT >= 26 && AnalyticsListener2.canRequestInstalls(activity)) {
                    otherSourceOpened = false;
                } else {
                    otherSourceOpened = AnalyticsListener2.hasUnopenedInstallSettings(activity);
                }
                UpdateNotice notice = updater.currentState;
                // laterAvailable and negativeAction rest on the same test. For a new version, the
                // negative button says "later" and runs code 10 (dismiss and remember); otherwise
                // it quits through MainActivityAction code 12.
                boolean laterAvailable = updater.currentState != null && updater.currentState.isNewVersion();
                Runnable negativeAction;
                if (updater.currentState != null && updater.currentState.isNewVersion()) {
                    negativeAction = new StepRunnable(updater, 10);
                } else {
                    negativeAction = new MainActivityAction(activity, 12);
                }
                // The positive button runs code 9, which opens settings again, when another entry
                // remains; otherwise it runs code 13, which falls to default and calls
                // prepareInstall(true). The extra hint sentence is appended to the message only in
                // the first case.
                updater.showDialog(notice, "其他安装方式", "可在电脑访问蜡笔投屏官网 https://receiver.example，下载与当前电视渠道一致的正式 APK，通过U盘和电视文件管理器安装。该方式仍可能受电视系统限制。已下载升级包会保留，可从“关于我们”继续安装。" + (otherSourceOpened ? "也可尝试尚未打开的安装设置入口。" : ""), otherSourceOpened ? "尝试其他设置" : "继续安装", new StepRunnable(updater, otherSourceOpened ? 9 : 13), laterAvailable ? "稍后" : "退出应用", negativeAction, false);
                return;
            }
            case 2:
                this.updater.cancelDownload();
                return;
            case 3: {
                AppUpdater updater2 = this.updater;
                LegalAcceptanceStore store = updater2.store;
                LinkState transaction = store.readUpdateTransaction();
                // Only an active stored transaction is rewritten, with its offline part removed
                // and status 3. An inactive one is left as read.
                if (transaction.isActiveState()) {
                    store.saveUpdateTransaction(transaction.withoutOffline().withStatus(3));
                }
                // If the all-files settings screen cannot be opened, the user is sent to the
                // other-install-options dialog with a cannot-open message.
                if (!AnalyticsListener2.openAllFilesAccessSettings(updater2.activity)) {
                    updater2.showOtherInstallOptions("无法打开对应的系统设置");
                    return;
                }
                return;
            }
            case 4:
                AppUpdater updater3 = this.updater;
                // The download starts only when a network is available. Otherwise the same state
                // and download info go to the network-required screen, so it can offer the same
                // download again.
                if (ReceiverUiUtils.isNetworkAvailable(updater3.activity)) {
                    updater3.startDownload(updater3.currentState, updater3.downloadInfo);
                    return;
                } else {
                    updater3.showNetworkRequired(updater3.currentState, updater3.downloadInfo);
                    return;
                }
            case 5:
                AppUpdater updater4 = this.updater;
                updater4.dismissAndRemember(updater4.currentState);
                return;
            case 6: {
                AppUpdater storageUpdater = this.updater;
                LegalAcceptanceStore store = storageUpdater.store;
                LinkState transaction = store.readUpdateTransaction();
                if (transaction.isActiveState()) {
                    store.saveUpdateTransaction(transaction.withoutOffline().withStatus(3));
                }
                Intent intent = new Intent("android.settings.INTERNAL_STORAGE_SETTINGS");
                MainActivity activity = storageUpdater.activity;
                if (activity != null) {
                    try {
                        // The resolveActivity check means startActivity is tried only when some
                        // screen handles the action. A null activity, an unresolved intent or any
                        // thrown exception all end at the fallback message.
                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(intent);
                            return;
                        }
                    } catch (Throwable e) {
                        // Falls through to the error message below.
                    }
                }
                storageUpdater.showOtherInstallOptions("无法打开对应的系统设置");
                return;
            }
            case 7: {
                AppUpdater networkUpdater = this.updater;
                MainActivity activity = networkUpdater.activity;
                // Tries Wi-Fi, then wireless, then the general settings screen.
                boolean opened = ReceiverUiUtils.startIfResolvable(activity, new Intent("android.settings.WIFI_SETTINGS"))
                        || ReceiverUiUtils.startIfResolvable(activity, new Intent("android.settings.WIRELESS_SETTINGS"))
                        || ReceiverUiUtils.startIfResolvable(activity, new Intent("android.settings.SETTINGS"));
                // downloadFinished records whether any of the three settings screens was opened.
                // It is reset to false when none could be opened.
                networkUpdater.downloadFinished = opened;
                if (!opened) {
                    networkUpdater.host.activity.showToast("无法打开网络设置，请在电视系统设置中连接网络。", true);
                }
                return;
            }
            case 8:
                AppUpdater updater5 = this.updater;
                // Does nothing once the updater is shutting down, the host activity is destroyed,
                // or the updater is inactive.
                if (!updater5.shuttingDown && !updater5.host.activity.destroyed && updater5.active) {
                    if (updater5.canInstallNow()) {
                        updater5.launchSystemInstaller();
                    } else {
                        LegalAcceptanceStore store = updater5.store;
                        // When canInstallNow is false, the in-memory state is rebuilt from the
                        // stored transaction and the UI refreshed, then the installer is launched
                        // anyway.
                        updater5.restoreFromState(store.readUpdateTransaction());
                        updater5.refreshUi();
                        updater5.launchSystemInstaller();
                    }
                }
                return;
            case 9: {
                AppUpdater settingsUpdater = this.updater;
                LegalAcceptanceStore store = settingsUpdater.store;
                LinkState transaction = store.readUpdateTransaction();
                if (transaction.isActiveState()) {
                    store.saveUpdateTransaction(transaction.withoutOffline().withStatus(3));
                }
                if (!AnalyticsListener2.openAllFilesAccessSettings(settingsUpdater.activity)) {
                    settingsUpdater.showOtherInstallOptions("无法打开对应的系统设置");
                }
                return;
            }
            case 10:
                AppUpdater updater6 = this.updater;
                updater6.dismissAndRemember(updater6.currentState);
                return;
            case 11: {
                AppUpdater updater7 = this.updater;
                Intent intent = new Intent("android.settings.INTERNAL_STORAGE_SETTINGS");
                MainActivity appCtx = updater7.activity;
                if (appCtx != null) {
                    try {
                        // canOpen ends true only when an activity resolves and startActivity
                        // returns without throwing. A throw after resolving resets it to false.
                        canOpen = intent.resolveActivity(appCtx.getPackageManager()) != null;
                        if (canOpen) {
                            appCtx.startActivity(intent);
                        }
                    } catch (Throwable th) {
                        canOpen = false;
                    }
                } else {
                    canOpen = false;
                }
                if (canOpen) {
                    // Unlike code 6, this path leaves the stored transaction untouched and sets
                    // downloadFinished instead. On failure it shows an install-failure message
                    // rather than the other-install-options dialog.
                    updater7.downloadFinished = true;
                    return;
                }
                updater7.showInstallFailure("无法打开存储设置", "请在电视系统设置中清理存储空间。", false);
                return;
            }
            case 12:
                AppUpdater updater8 = this.updater;
                updater8.dismissAndRemember(updater8.currentState);
                return;
            default:
                // Reached by code 13 from the dialog built in code 1, and by any other code not
                // listed above.
                this.updater.prepareInstall(true);
                return;
        }
    }
}
