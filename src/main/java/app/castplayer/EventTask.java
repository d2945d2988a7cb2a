/*
 * Runnable that carries a target, a payload and an int index, where kind picks one of ten jobs
 * when it runs. Kind 0 delivers a ListenerSet event to a snapshot of listener holders. Kinds 1 and
 * 2 forward DRM session-acquired callbacks, and kind 3 moves focus. Kind 4 shows the failure state
 * for the legal text, and kind 5 settles the launch choice. Kinds 6 to 8 drive the update download
 * and its failure path, and any other kind reports a code for an RTSP sample. Kind 8 posts its
 * outcome back as ApplyResultTask or as a kind 7 EventTask, so download results come back through
 * the updater's handler.
 */
package app.castplayer;

import app.playback.PlaybackAdapter;
import app.playback.ResultHolder;
import app.playback.SampleData;
import app.cache.net.SessionHandle;
import app.cast.dispatch.MediaItemTransitionNotifier;
import app.legal.LegalCache;
import app.update.ApplyResultTask;
import app.update.AppUpdater;
import app.update.CastSettingsController;
import app.update.LegalAcceptanceStore;
import app.update.LegalDialogController;
import app.update.LegalParseException;
import app.update.LinkState;
import app.update.MainActivityAction;
import app.update.ReceiverUiUtils;
import app.update.StepRunnable;
import app.update.Theme;
import app.update.UpdateCheckTask;
import app.update.UpdatePackageInfo;
import playback.events.DrmEventHolder;
import drm.DrmEventArgs;
import app.capability.TrackRenderer;
import com.pelvilia.receiver.player.rtspnative.NativeRtspPlayer;
import com.jalrobex.labi.cast.receiver.MainActivity;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.source.MediaSource;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.CopyOnWriteArraySet;

public final class EventTask implements Runnable {
    /**
     * Selects the branch in run: values 0 to 8 each have a case, and every other value falls to
     * the RTSP default.
     */
    public final int kind;
    /**
     * Its meaning depends on kind: a listener flag or -1 (0), the DRM state argument (1, 2), an
     * array position (3), a request sequence (4), a result code (5), an updater generation (6, 7),
     * a request id (8) or the reported code (default).
     */
    public final int index;
    public final Object target;
    public final Object payload;

    @Override
    public final void run() {
        TextView[] textViewArr = null;
        switch (kind) {
            case 0:
                // Iterates the copy made in ListenerSet.queueEvent, so listeners added after
                // queuing miss this event; removed is read at run time, so a holder removed since
                // then is skipped.
                for (ListenerHolder holder : (CopyOnWriteArraySet<ListenerHolder>) target) {
                    if (!holder.removed) {
                        final int i = index;
                        // -1 means the event carries no flag; any other index is recorded so that
                        // release or removeListener can hand the collected flags to the
                        // EventInvoker.
                        if (i != -1) {
                            holder.flagSet.add(i);
                        }
                        // Marks that this holder has had an event since its last hand-off;
                        // removeListener and release call the invoker only for holders with this
                        // set.
                        holder.released = true;
                        ((ItemConsumer) payload).accept(holder.listener);
                    }
                }
                return;
            case 1:
                final DrmSessionEventListener drmListener = ((DrmEventHolder) target).drmEventListener;
                final Pair pair = (Pair) payload;
                // The window index and period id come from the Pair, and index becomes the third
                // argument of onDrmSessionAcquired, the state parameter in ExoPlayer's listener.
                drmListener.onDrmSessionAcquired((Integer) pair.first, (MediaSource.MediaPeriodId) pair.second, index);
                return;
            case 2:
                final DrmEventArgs args = (DrmEventArgs) target;
                final DrmSessionEventListener payloadListener = (DrmSessionEventListener) payload;
                // Same callback as kind 1, but the window index and period id come from
                // DrmEventArgs and the listener comes from the payload.
                payloadListener.onDrmSessionAcquired(args.windowIndex, args.mediaPeriodId, index);
                return;
            case 3:
                // Built by the three-argument constructor: a non-negative index focuses that entry
                // of the array, and a negative one focuses the single TextView instead.
                if (index >= 0) {
                    ((TextView[]) target)[index].requestFocus();
                    return;
                } else {
                    ((TextView) payload).requestFocus();
                    return;
                }
            case 4:
                final LegalDialogController dialogController = (LegalDialogController) target;
                // Drops stale results: if requestSeq has moved on since this task was made, or the
                // dialog is gone, nothing is shown.
                if (index != dialogController.requestSeq || dialogController.dialog == null)
                    return;
                final CastSettingsController legalDialogController = dialogController.factory;
                if (legalDialogController.activity.destroyed)
                    return;
                final LinearLayout linearLayout = (LinearLayout) payload;
                linearLayout.setVisibility(View.VISIBLE);
                // The text views must sit in the layout's tag as a TextView array; any other tag
                // leaves textViewArr null, and the branch returns after only making the layout
                // visible.
                Object tag = linearLayout.getTag();
                if (tag instanceof TextView[])
                    textViewArr = (TextView[]) tag;
                if (textViewArr == null)
                    return;
                if (textViewArr.length > 0 && textViewArr[0] != null) {
                    // Entry 0 gets a message saying the agreement text can't be opened and asking
                    // the user to check the network; its color follows the theme when the theme is
                    // enabled and uses the fixed value otherwise.
                    textViewArr[0].setText("协议内容暂时无法打开，请检查网络后重试");
                    final Theme theme = legalDialogController.activity.theme;
                    textViewArr[0].setTextColor(theme.enabled ? theme.textColor : -10523782);
                }
                // Entry 1, when present, is shown and given focus; the length checks let shorter
                // arrays through without an index error.
                if (textViewArr.length > 1 && textViewArr[1] != null) {
                    textViewArr[1].setVisibility(View.VISIBLE);
                    textViewArr[1].requestFocus();
                    return;
                }
                return;
            case 5:
                final PlaybackAdapter savedPlaybackState = (PlaybackAdapter) target;
                // Does nothing once the activity is gone.
                if (!savedPlaybackState.isActivityGone()) {
                    final int code = index;
                    final UpdateCheckTask checkTask = (UpdateCheckTask) payload;
                    // Because handled is tested and set under the task's lock, only the first of
                    // any competing results acts.
                    synchronized (checkTask) {
                        if (!checkTask.handled) {
                            checkTask.markHandled();
                            final MainActivity owner = (MainActivity) savedPlaybackState.tertiary;
                            // 4 closes the activity, any other code continues the launch
                            if (code == 4) {
                                final LegalCache legalCache = owner.legalCache;
                                if (legalCache != null) {
                                    legalCache.dismiss();
                                }
                                owner.finish();
                            } else {
                                owner.continueLaunch();
                            }
                        }
                    }
                    return;
                }
                return;
            case 6:
                final AppUpdater startDownload = (AppUpdater) target;
                // The generation must still match and the host activity must be alive, so a result
                // from an older download round is ignored.
                if (index == startDownload.generation && !startDownload.host.activity.destroyed) {
                    startDownload.verifying = false;
                    MainActivity updaterActivity = startDownload.activity;
                    ReceiverUiUtils.deleteUpdateFile(updaterActivity);
                    final LegalAcceptanceStore appUpdateStore = startDownload.store;
                    // The stored update transaction moves to status 2 only when it matches the
                    // response carried by the payload; a transaction for another response is left
                    // as it is.
                    LinkState updateCheckState = appUpdateStore.readUpdateTransaction();
                    LinkState updateCheckState2 = (LinkState) payload;
                    if (updateCheckState.matchesResponse(updateCheckState2.toResponse())) {
                        appUpdateStore.saveUpdateTransaction(updateCheckState.withStatus(2));
                    }
                    startDownload.refreshUi();
                    // Without a network the download is not started, and the network-required
                    // screen gets the same state and response instead.
                    if (ReceiverUiUtils.isNetworkConnected(updaterActivity))
                        startDownload.startDownload(startDownload.currentState, updateCheckState2.toResponse());
                    else
                        startDownload.showNetworkRequired(startDownload.currentState, updateCheckState2.toResponse());
                    return;
                }
                return;
            case 7:
                final AppUpdater onDownloadComplete = (AppUpdater) target;
                if (index == onDownloadComplete.generation && !onDownloadComplete.host.activity.destroyed) {
                    // Resets downloading and the task reference before refreshUi runs, so the
                    // refresh reads the cleared state.
                    onDownloadComplete.downloading = false;
                    onDownloadComplete.downloadTask = null;
                    onDownloadComplete.refreshUi();
                    final Throwable error = (Throwable) payload;
                    String s;
                    // A null message becomes the empty string so the contains checks below can't
                    // throw; such a failure ends in the network branch.
                    if (error.getMessage() == null)
                        s = "";
                    else
                        s = error.getMessage();
                    final MainActivity mainActivity = onDownloadComplete.activity;
                    // Identity-check failures delete the file and choose the text by reason. Size
                    // or SHA-256 mismatches ask for a new download, and any of the eight reasons
                    // on the next branch forbids the install. Any other reason keeps the default
                    // text about unreadable package identity.
                    if (error instanceof LegalParseException) {
                        ReceiverUiUtils.deleteUpdateFile(mainActivity);
                        final String reason = ((LegalParseException) error).detail;
                        String detail = "无法读取升级包身份信息，请重新下载后重试。";
                        if ("size_mismatch".equals(reason) || "sha256_mismatch".equals(reason)) {
                            detail = "下载文件不完整或校验不一致，请重新下载。";
                        } else if ("package_name_mismatch".equals(reason) || "version_mismatch".equals(reason) || "channel_mismatch".equals(reason) || "distribution_mismatch".equals(reason) || "app_id_mismatch".equals(reason) || "build_type_mismatch".equals(reason) || "signature_mismatch".equals(reason) || "identity_unavailable".equals(reason)) {
                            detail = "升级包与当前应用的版本、渠道或签名不一致，已禁止安装。";
                        }
                        onDownloadComplete.showInstallFailure("升级包校验失败", detail, false);
                    } else {
                        // Low storage keeps the file and offers two actions. The first is step 11,
                        // which clears storage. The later action is step 12 on the updater when
                        // currentState is a new version, or MainActivityAction 12 otherwise.
                        if (s.contains("Insufficient storage")) {
                            onDownloadComplete.showDialog(onDownloadComplete.currentState, "存储空间不足", "请清理电视存储空间，返回后将继续下载升级包。", "清理存储空间", new StepRunnable(onDownloadComplete, 11), "稍后", onDownloadComplete.currentState != null && onDownloadComplete.currentState.isNewVersion() ? new StepRunnable(onDownloadComplete, 12) : new MainActivityAction(mainActivity, 12), false);
                            return;
                        }
                        // Checksum or size messages from other exceptions are handled like a size
                        // mismatch: a message containing "SHA-256" deletes the file and shows the
                        // verification failure.
                        if (s.contains("SHA-256") || s.contains("size mismatch") || s.contains("exceeds declared size")) {
                            ReceiverUiUtils.deleteUpdateFile(mainActivity);
                            onDownloadComplete.showInstallFailure("升级包校验失败", "下载文件不完整或校验不一致，请重新下载。", false);
                            return;
                        }
                        // Anything else counts as a network failure: with no connection the
                        // network-required screen is shown, and with one the generic
                        // download-failed message appears.
                        if (!ReceiverUiUtils.isNetworkConnected(mainActivity))
                            onDownloadComplete.showNetworkRequired(onDownloadComplete.currentState, onDownloadComplete.downloadInfo);
                        else
                            onDownloadComplete.showInstallFailure("下载失败", "网络连接异常，升级包下载失败，请检查网络后重试。", false);
                        return;
                    }
                    return;
                }
                return;
            case 8:
                final UpdatePackageInfo packageInfo = (UpdatePackageInfo) payload;
                final int requestId = index;
                final AppUpdater updater = (AppUpdater) target;
                final Handler handler = updater.handler;
                final Context activity = updater.activity;
                try {
                    // The notifier gets requestId and the updater; the downloaded file comes back
                    // in ResultHolder.value and must pass verifyPackage before ApplyResultTask is
                    // posted.
                    final ResultHolder result = updater.sourceGate.download(activity.getApplicationContext(), packageInfo, new MediaItemTransitionNotifier(requestId, updater));
                    final File file = (File) result.value;
                    updater.storageGate.verifyPackage(activity.getApplicationContext(), file, packageInfo);
                    handler.post(new ApplyResultTask(updater, requestId, packageInfo, result));
                    return;
                } catch (final Throwable failure) {
                    handler.post(new EventTask(updater, requestId, failure, 7));
                    return;
                }
            default:
                final SampleData sample = (SampleData) payload;
                // If there is no renderer for the sample, nothing is reported; otherwise the
                // renderer is cast to SessionHandle and given index with the sample's duration.
                final TrackRenderer rendererHandle = ((NativeRtspPlayer) target).rendererForToken(sample);
                if (rendererHandle != null)
                    ((SessionHandle) rendererHandle).reportCode(index, sample.durationUs);
                return;
        }
    }

    /**
     * The argument order here is target, index, payload, kind, while the next constructor takes
     * target, payload, index, kind; callers choose one by argument types.
     */
    public EventTask(final Object target, final int n, final Object payload, final int kind) {
        this.kind = kind;
        this.target = target;
        this.index = n;
        this.payload = payload;
    }

    public EventTask(final Object target, final Object payload, final int index, final int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.index = index;
    }

    /**
     * Always builds a kind 3 focus task.
     */
    public EventTask(final int index, final TextView[] array, final TextView textView) {
        this.kind = 3;
        this.index = index;
        this.target = array;
        this.payload = textView;
    }
}
