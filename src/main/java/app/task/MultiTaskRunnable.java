package app.task;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Handler;
import android.widget.EditText;
import android.widget.TextView;

import app.cache.net.MirrorProvider;
import app.capability.SessionFlags;
import app.capability.TrackInfo;
import app.cast.CastLog;
import app.playback.ComponentHolder;
import app.queue.TaskQueue;
import app.pairing.ReportContext;
import app.system.MessageSender;
import app.system.NavigationQueue;
import app.system.StateCheckTask;
import app.system.WebPageSession;
import app.update.AppUpdater;
import app.update.ApkInstaller;
import app.update.EditorActionListener;
import app.update.LegalAcceptanceStore;
import app.update.LegalLoadException;
import app.update.LinkState;
import app.update.NameInputKeyListener;
import app.update.TextChangeWatcher;
import app.update.UpdateCheckTask;
import app.update.UpdateRequest;
import app.util.StateHelpers;

import com.pelvilia.receiver.player.iosusb.EncryptedPayload;
import com.pelvilia.receiver.player.iosusb.IosUsbConnectTask;
import com.pelvilia.receiver.player.iosusb.IosUsbController;
import com.pelvilia.receiver.player.iosusb.IosUsbPairing;
import com.pelvilia.receiver.webpage.WebPageModule;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.jalrobex.labi.cast.receiver.MainActivity;

import java.io.File;

/**
 * Runnable whose target and three arguments change meaning with mode. A mismatched mode and
 * arguments fail with ClassCastException in run. Mode 9 and any unlisted mode take the default
 * branch.
 */
public final class MultiTaskRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final Object argument1;
    public final Object argument2;
    public final Object argument3;

    public MultiTaskRunnable(Object target, Object argument1, Object argument2, Object argument3, int mode) {
        this.mode = mode;
        this.target = target;
        this.argument1 = argument1;
        this.argument2 = argument2;
        this.argument3 = argument3;
    }

    @Override
    public final void run() {
        // Stays null when pairing throws, so the connect task then gets a null payload along with
        // the failure status.
        EncryptedPayload encryptedPayload = null;
        switch (this.mode) {
            case 0: {
                int windowIndex = ((MediaSourceEventListener.EventDispatcher) this.target).a;
                ((MediaSourceEventListener) this.argument1).z(windowIndex, (MediaSource.MediaPeriodId) this.argument2, (MediaLoadData) this.argument3);
                return;
            }
            case 1: {
                WebPageModule webPageModule = (WebPageModule) this.target;
                WebPageSession webPageSession = (WebPageSession) this.argument1;
                SessionFlags sessionFlags = (SessionFlags) this.argument2;
                TrackInfo trackInfo = (TrackInfo) this.argument3;
                // The sender is replaced only while this session is still the module's active
                // channel and has a pending queue. Otherwise the run does nothing.
                if (webPageModule.activeChannel == webPageSession && sessionFlags.isReady() && webPageSession.isActive() && webPageSession.pendingTask != null) {
                    MessageSender currentTask = webPageSession.scheduledTask;
                    if (currentTask != null && !currentTask.stopped) {
                        // A null trackInfo never matches, so it always restarts the sender. The
                        // current track's string fields must be non-null because equals is called
                        // on them.
                        TrackInfo currentTrack = currentTask.session;
                        // The running sender already serves the same track.
                        if (trackInfo != null
                                && currentTrack.mediaId.equals(trackInfo.mediaId)
                                && currentTrack.label.equals(trackInfo.label)
                                && currentTrack.startTimeMs == trackInfo.startTimeMs
                                && currentTrack.endTimeMs == trackInfo.endTimeMs
                                && currentTrack.language.equals(trackInfo.language)
                                && currentTrack.durationMs == trackInfo.durationMs
                                && currentTrack.mimeType.equals(trackInfo.mimeType)
                                && currentTrack.codecs.equals(trackInfo.codecs)) {
                            return;
                        }
                    }
                    // The old sender is closed and cleared before its replacement is stored in
                    // scheduledTask.
                    MessageSender previousTask = webPageSession.scheduledTask;
                    if (previousTask != null) {
                        previousTask.close();
                        webPageSession.scheduledTask = null;
                    }
                    NavigationQueue navigationQueue = webPageSession.pendingTask;
                    MessageSender startWebPageTask = new MessageSender(trackInfo, navigationQueue, sessionFlags);
                    webPageSession.scheduledTask = startWebPageTask;
                    NavigationQueue queue = startWebPageTask.queue;
                    StateCheckTask stateCheckTask = startWebPageTask.pendingTask;
                    // The listener is set under the queue's monitor and before transport.start(),
                    // so it is in place when the transport begins.
                    synchronized (queue) {
                        queue.listener = stateCheckTask;
                    }
                    startWebPageTask.transport.start();
                }
                return;
            }
            case 2: {
                Context context = (Context) this.argument1;
                UsbDevice usbDevice = (UsbDevice) this.argument2;
                IosUsbPairing iosUsbPairing = (IosUsbPairing) this.target;
                String status;
                try {
                    encryptedPayload = iosUsbPairing.pair(context, usbDevice);
                    iosUsbPairing.throwIfCancelled();
                    status = "usb-identity-captured";
                } catch (Exception | LinkageError e) {
                    // Both Exception and LinkageError give a status. For example, state "x" with
                    // an IOException yields "x:IOException". An InterruptedException yields
                    // "cancelled".
                    status = e instanceof InterruptedException ? "cancelled" : iosUsbPairing.state + ":" + e.getClass().getSimpleName();
                }
                // Nothing is posted once pairing is cancelled. Otherwise the result goes to the
                // main handler on failure as well as success.
                if (!iosUsbPairing.cancelled.get()) {
                    ReportContext reportContext = (ReportContext) this.argument3;
                    Handler iosUsbControllerHandler = IosUsbController.mainHandler;
                    MirrorProvider iosUsbConnectTaskProvider = reportContext.provider;
                    long ts = reportContext.timestamp;
                    Context iosUsbConnectTaskAppContext = reportContext.appContext;
                    iosUsbControllerHandler.post(new IosUsbConnectTask(iosUsbConnectTaskAppContext, iosUsbConnectTaskProvider, ts, encryptedPayload, status, 0));
                }
                return;
            }
            case 3: {
                ComponentHolder holder = (ComponentHolder) this.target;
                EditText editText = (EditText) this.argument1;
                holder.updateHints(editText, (TextView) this.argument2, (TextView) this.argument3);
                holder.focusWithDelay(editText);
                return;
            }
            case 4:
                ComponentHolder.handleInput(((NameInputKeyListener) this.target).owner, (EditText) this.argument1, (TextView) this.argument2, (TextView) this.argument3);
                return;
            case 5:
                ComponentHolder.handleInput(((EditorActionListener) this.target).host, (EditText) this.argument1, (TextView) this.argument2, (TextView) this.argument3);
                return;
            case 6:
                ((TextChangeWatcher) this.target).host.updateHints((EditText) this.argument1, (TextView) this.argument2, (TextView) this.argument3);
                return;
            case 7: {
                MainActivity activity = (MainActivity) this.target;
                UpdateCheckTask updateCheckTask = (UpdateCheckTask) this.argument2;
                UpdateRequest updateRequest = (UpdateRequest) this.argument3;
                PlayerTaskRunnable argChecks = new PlayerTaskRunnable(22, activity, updateCheckTask, updateRequest);
                ((TaskQueue) this.argument1).enqueue(argChecks);
                return;
            }
            case 8: {
                Context context = (Context) this.argument1;
                File file = (File) this.argument2;
                String version = (String) this.argument3;
                AppUpdater appUpdater = (AppUpdater) this.target;
                String errorCode;
                try {
                    ApkInstaller.installApk(context, file, version);
                    // An empty code means success. Mode 9 tests for it with isEmpty.
                    errorCode = "";
                } catch (LegalLoadException legalLoadException) {
                    errorCode = legalLoadException.detail;
                }
                // Report the install result back on the updater's handler.
                MultiTaskRunnable resultTask = new MultiTaskRunnable(appUpdater, version, errorCode, file, 9);
                appUpdater.handler.post(resultTask);
                return;
            }
            default: {
                File file = (File) this.argument3;
                AppUpdater appUpdater = (AppUpdater) this.target;
                // Results that arrive after shutdown or after the owning screen is destroyed are
                // ignored.
                if (!appUpdater.shuttingDown && !appUpdater.host.activity.destroyed) {
                    String pendingVersion = appUpdater.pendingVersion;
                    String version = (String) this.argument1;
                    // Only the result for the version still pending is applied. Clearing
                    // pendingVersion to "" stops a repeated result for that version from being
                    // applied again.
                    if (version.equals(pendingVersion)) {
                        appUpdater.installTask = null;
                        appUpdater.pendingVersion = "";
                        LegalAcceptanceStore store = appUpdater.store;
                        // The stored update transaction must still refer to this version.
                        // Otherwise the result is dropped without refreshing the UI.
                        if (store.readUpdateTransaction().matchesPayloadKey(version)) {
                            String errorCode = (String) this.argument2;
                            if (!errorCode.isEmpty()) {
                                String message = "code=".concat(errorCode);
                                CastLog logger = appUpdater.logger;
                                logger.warn("app-update", "session-install-failed", message);
                                // Fall back to the system installer when the install session could not be used.
                                if (Build.VERSION.SDK_INT >= 26 && "session_unavailable_before_commit".equals(errorCode)) {
                                    // This fallback applies only on API 26 and above. On older
                                    // levels the same code is recorded as a plain failure.
                                    LinkState transaction = store.readUpdateTransaction();
                                    MainActivity activity = appUpdater.activity;
                                    boolean installAllowed = StateHelpers.canInstallPackages(activity);
                                    LinkState renewedTransaction = transaction.activate(System.currentTimeMillis(), installAllowed).withoutOffline();
                                    // When the updater is inactive, the renewed transaction is
                                    // saved with status 3 and no installer is opened.
                                    if (!appUpdater.active) {
                                        store.saveUpdateTransaction(renewedTransaction.withStatus(3));
                                        appUpdater.refreshUi();
                                        return;
                                    }
                                    // The renewed transaction is stored before the installer
                                    // opens. If opening throws, it is overwritten with status 3.
                                    store.saveUpdateTransaction(renewedTransaction);
                                    try {
                                        StateHelpers.openSystemInstaller(activity, file);
                                        appUpdater.refreshUi();
                                        return;
                                    } catch (LegalLoadException legalLoadException) {
                                        store.saveUpdateTransaction(renewedTransaction.withStatus(3));
                                        logger.warn("app-update", "system-installer-unavailable", "code=" + legalLoadException.detail);
                                        appUpdater.showOtherInstallOptions("\u7cfb\u7edf\u672a\u80fd\u6253\u5f00\u5b89\u88c5\u754c\u9762\uff0c\u65e0\u6cd5\u786e\u8ba4\u662f\u5426\u4e3a\u6743\u9650\u95ee\u9898");
                                        return;
                                    }
                                }
                                // Reached for every other non-empty code. Both fallback paths
                                // return first, so they never record "failure".
                                store.recordInstallResult(version, "failure");
                            }
                            // Also runs on success, where the code is empty.
                            appUpdater.refreshUi();
                        }
                    }
                }
                return;
            }
        }
    }
}
