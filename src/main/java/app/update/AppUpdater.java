/*
 * Runs the app's self-update flow: checking for a new version, prompting the user, downloading the
 * package, verifying it, handing it to the system installer, and reacting to installer result
 * codes. checkForUpdate either reuses a fresh cached manifest or submits a ResolveTask to the
 * single-thread executor, and both paths lead to handleCheckResult. That method may show
 * showUpdateDialog, whose entry leads through openMarket to startDownload or to prepareInstall,
 * then to confirmInstallSource and launchSystemInstaller. Progress is persisted as a LinkState
 * transaction in the store, which most steps re-read rather than cache. The flags downloading,
 * verifying and installTask block overlapping work, and the generation counter is bumped on every
 * start and cancel. After each state change, refreshUi rebuilds the entry badge and settings
 * dialog from buildUiState.
 */
package app.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.cache.net.ReceiverRuntime;
import app.cast.CastLog;
import app.cast.dispatch.CanvasState;
import app.cast.timer.DispatchTask;
import app.castplayer.EventTask;
import app.install.InstallSourceGate;
import app.playback.ChannelStopTask;
import app.system.CancelHandler;
import app.task.MultiTaskRunnable;
import app.task.PlayerTaskRunnable;

import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import com.jalrobex.labi.cast.receiver.MainActivity;
import com.jalrobex.labi.cast.receiver.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 升级更新协调器，负责版本检测、升级提示、升级包下载、校验和系统安装流程。
 */
public final class AppUpdater {
    public final MainActivity activity;
    public final LegalAcceptanceStore store;
    public final Handler handler;
    public final CastLog logger;
    public final UpgradeResultHandler host;
    /**
     * A single worker thread runs the check, download, verify and install tasks one at a time, in
     * the order they are submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final InstallSourceGate installGate = new InstallSourceGate(8);
    public final InstallSourceGate sourceGate = new InstallSourceGate(9);
    public final InstallSourceGate storageGate = new InstallSourceGate(11);
    public final InstallSourceGate installerGate = new InstallSourceGate(10);
    /**
     * Only one update dialog exists at a time: both showUpdateDialog and showDialog dismiss the
     * previous one before assigning this field.
     */
    public AlertDialog dialog;
    /**
     * Both this field and progressBar are replaced by every showDialog call, and updateProgress
     * writes into whichever instances are current.
     */
    public TextView messageView;
    public ProgressBar progressBar;
    /**
     * This holds the last check session. buildUiState, buildStateFromPlan, openMarket and
     * restoreFromState read it; in this class it is assigned only on the cache-fresh path of
     * checkForUpdate.
     */
    public CastSession checkResult;
    public UpdatePackageInfo downloadInfo;
    /**
     * launchSystemInstaller and confirmInstallSource both return immediately unless this is true.
     */
    public boolean active;
    /**
     * Set once by shutdown. After that, checkForUpdate, launchSystemInstaller and
     * confirmInstallSource return immediately.
     */
    public boolean shuttingDown;
    /**
     * Set when a background check is submitted. While it is set, another checkForUpdate call only
     * refreshes the UI.
     */
    public boolean checkInFlight;
    /**
     * handleCheckResult reads and resets this to decide whether the result came from a manual
     * check, which ignores any earlier "later" choice.
     */
    public boolean manualCheck;
    /**
     * Together with verifying and a non-null installTask, this makes startDownload and
     * prepareInstall return without doing anything.
     */
    public boolean downloading;
    public boolean downloadFinished;
    public boolean verifying;
    /**
     * This is the package file that launchSystemInstaller hands to the installer. If it is null or
     * no longer a file, the launch falls back to prepareInstall(true).
     */
    public File pendingInstallFile;
    public Future downloadTask;
    public Future installTask;
    /**
     * Cached so that a second call to shutdown returns the same releaser instead of tearing down
     * again.
     */
    public ResourceReleaser shutdownTask;
    /**
     * Running this runnable unregisters the preference listener added in the constructor. shutdown
     * runs it first.
     */
    public final app.task.DispatchRunnable prefsListener;
    /**
     * A wall-clock time in milliseconds, computed as fetchedAt plus the TTL in seconds times 1000.
     * Before this time, a non-forced check that needs the network only refreshes the UI.
     */
    public long nextCheckAt;
    /**
     * Incremented by startDownload, prepareInstall and cancelDownload. The incremented value is
     * handed to the background task, so after a cancel, a running task's captured value no longer
     * equals this field.
     */
    public int generation;
    /**
     * Set when a forced notice first reaches host.onUpgradeChecked, so the host hears about it
     * once. A later non-forced result clears it and runs the service-status restore path.
     */
    public boolean optionalPromptShown;
    /**
     * This is the notice behind the dialog on screen, used by showUpdateDialog to skip rebuilding
     * an identical dialog. currentState is the notice the download and install flow is working on.
     */
    public UpdateNotice shownState = UpdateNotice.createNone();
    public UpdateNotice currentState = UpdateNotice.createNone();
    /**
     * Holds the payload key of the package-installer session submitted by launchSystemInstaller.
     * cancelDownload empties it.
     */
    public String pendingVersion = "";
    /**
     * When this equals the transaction's payloadHash, confirmInstallSource skips the disclosure
     * dialog and installs directly.
     */
    public String lastAcceptedHash = "";

    /**
     * 创建升级协调器并注册升级安装结果监听。
     */
    public AppUpdater(
            MainActivity activity,
            LegalAcceptanceStore store,
            Handler handler,
            CastLog logger,
            UpgradeResultHandler host
    ) {
        ProjectionSettings.defaults();
        this.activity = activity;
        this.store = store;
        this.handler = handler;
        this.logger = logger;
        this.host = host;
        DispatchRunnable callback = new DispatchRunnable(this, handler, 12);
        // The listener watches the app-scoped install-result key. The unregister task (app.task.DispatchRunnable kind 27) is kept so
        // shutdown can run it.
        String key = LegalAcceptanceStore.appScopedKey("update_install_result");
        PreferenceChangeListener listener = new PreferenceChangeListener(key, callback);
        // The listener is registered at construction, so changes to the install-result key reach
        // the callback for as long as this object lives, until shutdown runs prefsListener.
        store.prefs.registerOnSharedPreferenceChangeListener(listener);
        this.prefsListener = new app.task.DispatchRunnable(store, listener, 27);
    }

    /**
     * 设置升级弹窗按钮焦点互指，保证遥控器方向键在两个按钮之间稳定移动。
     */
    public static void bindFocusPair(TextView first, TextView second) {
        // Each button's up and down point to itself, and left or right from the first and second
        // lead to the first and second respectively. D-pad focus can therefore move between the
        // two buttons but never leave the pair.
        int firstId = first.getId();
        int secondId = second.getId();
        first.setNextFocusLeftId(firstId);
        first.setNextFocusRightId(secondId);
        first.setNextFocusUpId(firstId);
        first.setNextFocusDownId(firstId);
        second.setNextFocusLeftId(firstId);
        second.setNextFocusRightId(secondId);
        second.setNextFocusUpId(secondId);
        second.setNextFocusDownId(secondId);
        TextView[] buttons = new TextView[]{first, second};
        // Both key listeners share one array and receive their own index, 0 or 1, into it.
        first.setOnKeyListener(new FocusKeyListener(0, buttons));
        second.setOnKeyListener(new FocusKeyListener(1, buttons));
    }

    /**
     * 将焦点锁定在单个按钮上。
     */
    public static void bindSingleFocus(TextView button) {
        // All four directions point back to the same button, so a lone button keeps focus under
        // any D-pad press.
        int id = button.getId();
        button.setNextFocusLeftId(id);
        button.setNextFocusRightId(id);
        button.setNextFocusUpId(id);
        button.setNextFocusDownId(id);
        button.setOnKeyListener(new KeyDispatchListener());
    }

    /**
     * 格式化下载进度，在更新弹窗中展示当前下载进度和已下载大小。
     */
    public static String formatProgress(long downloadedBytes, long totalBytes) {
        // Downloaded megabytes round down while the total rounds up, with a minimum of 1. For
        // example, 5,500,000 of 20,000,000 bytes gives 5 / 20 MB at 27%; a total of 0 gives 0% and
        // 1 MB.
        long downloadedMb = downloadedBytes / 1048576L;
        long totalMb = Math.max(1L, (totalBytes + 1048575L) / 1048576L);
        int percent;
        // A non-positive total avoids division by zero. The percentage is capped at 100 in case
        // more bytes arrive than the declared size.
        if (totalBytes <= 0) {
            percent = 0;
        } else {
            percent = (int) Math.min(100, downloadedBytes * 100 / totalBytes);
        }
        return "已下载 " + percent + "%（" + downloadedMb + " / " + totalMb + " MB）\n下载完成后将打开系统安装界面。";
    }

    /**
     * 播放控件轻微放大的脉冲动画。
     */
    public static void pulseView(View view) {
        if (view == null) return;
        // Cancelling first keeps repeated pulses from stacking scale animations. Each pulse grows
        // the view by 3.5% over 70 ms, then runs the end action.
        view.animate().cancel();
        view.animate().scaleX(1.035F).scaleY(1.035F)
                .setDuration(70).withEndAction(new ChannelStopTask(29, view)).start();
    }

    /**
     * 根据发布渠道决定升级入口：应用市场或升级详情页。
     */
    public static ConnectionGuard resolveUpdateTarget(String detailUrl) {
        // Returns one of three shapes of ConnectionGuard. The market channel gives an active guard
        // carrying the package and service name and an empty URL. An https detail URL gives an
        // inactive guard carrying that URL. Anything else gives an inactive guard with every
        // string empty, which showUpdateDialog and openMarket treat as having no entry.
        String channel = ReceiverEnvironment.distribution();
        String configuredPackage = ReceiverEnvironment.byChannel("", "");
        String officialWebsiteUrl = ReceiverEnvironment.byChannel("", "https://update.example/tv/");
        String officialServiceName = ReceiverEnvironment.byChannel("", "请前往示例应用官网更新");
        // An empty service name falls back to the generic update hint built from the channel text.
        String serviceName = officialServiceName.length() > 0
                ? officialServiceName
                : ReceiverUiUtils.updateHint(ReceiverEnvironment.byChannel("当前应用市场", "示例应用官网"));
        // The channel is normalized before it is compared, so only a value that normalizes to
        // "market" takes the market branch.
        if ("market".equals(ReceiverUiUtils.normalize(channel))) {
            String packageName = configuredPackage.trim();
            String websiteUrl = officialWebsiteUrl.trim();
            if (!websiteUrl.startsWith("https://")) {
                websiteUrl.startsWith("http://");
            }
            String normalizedServiceName = ReceiverUiUtils.normalize(serviceName);
            // If the name is still empty after normalization, the hint built from an empty string
            // is used instead.
            if (normalizedServiceName.length() == 0) normalizedServiceName = ReceiverUiUtils.updateHint("");
            return new ConnectionGuard(packageName, normalizedServiceName, "", true);
        }
        // A detail URL that is not https is dropped, and the result is the empty inactive guard.
        if (ReceiverUiUtils.isHttpsUrl(detailUrl)) {
            return new ConnectionGuard("", "", ReceiverUiUtils.normalize(detailUrl), false);
        }
        return new ConnectionGuard("", "", "", false);
    }

    /**
     * 显示安装失败弹窗，提供重新安装或重新下载，以及稍后或退出应用的操作。
     */
    public final void showInstallFailure(String title, String message, boolean otherChoice) {
        // With otherChoice true, the primary button retries the install with the same step that
        // the storage and other-options dialogs use to continue installing. With otherChoice
        // false, it downloads again.
        UpdateNotice notice = currentState;
        final String primaryText;
        final Runnable primaryAction;
        if (otherChoice) {
            primaryText = "重新安装";
            primaryAction = new StepRunnable(this, 13);
        } else {
            primaryText = "重新下载";
            primaryAction = new StepRunnable(this, 4);
        }
        // Notices for which isNewVersion() is true get a later button. Any other notice only
        // offers exiting the app, so the user cannot keep using it without upgrading.
        final String secondaryText = notice.isNewVersion() ? "稍后" : "退出应用";
        final Runnable secondaryAction;
        if (currentState.isNewVersion()) {
            secondaryAction = new StepRunnable(this, 5);
        } else {
            MainActivity mainActivity = activity;
            secondaryAction = new MainActivityAction(mainActivity, 12);
        }
        // The final false means no progress bar. showDialog also makes the dialog non-cancelable,
        // so the user must pick a button.
        showDialog(notice, title, message, primaryText, primaryAction, secondaryText, secondaryAction, false);
    }

    /**
     * 显示升级弹窗，强制升级不可取消，普通升级提供稍后操作。
     */
    public final void showUpdateDialog(UpdateNotice notice) {
        // Returns early because a none notice has nothing to show.
        if (notice.isNone()) return;
        String explicitEntry = notice.title;
        // The notice's title field is handed to resolveUpdateTarget as the detail URL, and the
        // duplicate check below compares it with the shown notice's title.
        ConnectionGuard target = resolveUpdateTarget(explicitEntry);
        boolean hasIntent = target.active;
        // There is neither a market entry nor a usable URL, so no dialog is shown at all.
        if (!hasIntent && ((String) target.onFinished).length() <= 0) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            UpdateNotice prev = shownState;
            // The existing dialog is kept only if its notice matches on forced flag, version code,
            // title, built title and built message. Any difference dismisses it so the new content
            // replaces it.
            if (prev == null || prev.isNone() || notice.isNone() || prev.isForced() != notice.isForced() || prev.newVersionCode != notice.newVersionCode || !prev.title.equals(explicitEntry) || !prev.buildTitle().equals(notice.buildTitle()) || !prev.buildMessage().equals(notice.buildMessage())) {
                dismissDialog();
            } else {
                return;
            }
        }
        UpgradeResultHandler hostRef = host;
        EndAction[] behaviors = MainActivity.videoEndBehaviors;
        MainActivity mainActivity = hostRef.activity;
        int dialogWidth = mainActivity.dialogWidth();
        LinearLayout layout = ReceiverUiUtils.createCardLayout(mainActivity, dialogWidth, mainActivity.theme);
        layout.addView(ReceiverUiUtils.createTitleText(mainActivity, notice.buildTitle(), mainActivity.theme));
        String body = notice.buildMessage();
        if (body.length() > 0) {
            LimitedScrollView scroll = new LimitedScrollView(mainActivity);
            // The description scrolls within the smaller of 150 dp and 45% of the screen height.
            // For example, on a 1080-pixel-high screen at density 2, the limit is min(300, 486),
            // which is 300 pixels.
            scroll.maxH = Math.min(mainActivity.dp(150), (int) (mainActivity.getResources().getDisplayMetrics().heightPixels * 0.45F));
            scroll.setVerticalScrollBarEnabled(true);
            TextView description;
            description = mainActivity.createLabel(body, 16, false, mainActivity.theme.textColor);
            description.setIncludeFontPadding(false);
            description.setLineSpacing(0.0F, 1.15F);
            description.setPadding(0, mainActivity.dp(14), 0, mainActivity.dp(14));
            scroll.addView(description, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, mainActivity.dp(8), 0, mainActivity.dp(20));
            scroll.setLayoutParams(params);
            layout.addView(scroll);
        }
        // Only the market path adds this extra label, whose text comes from the guard's controller
        // string.
        if (hasIntent) {
            String url = hasIntent ? (String) target.controller : "";
            TextView view = mainActivity.createLabel(url, 13, false, mainActivity.theme.textColor);
            view.setSingleLine(false);
            view.setHorizontallyScrolling(false);
            view.setIncludeFontPadding(false);
            view.setPadding(0, 0, 0, mainActivity.dp(18));
            layout.addView(view);
        }
        ViewGroup group = MainActivity.createRowLayout(mainActivity);
        TextView primary = mainActivity.createButton("去升级", false);
        primary.setId(View.generateViewId());
        group.addView(primary, MainActivity.buttonLayoutParams(mainActivity));
        TextView secondary = null;
        // Only isNewVersion() notices get a second button. A forced notice has a single button
        // with D-pad focus locked on it.
        if (notice.isNewVersion()) secondary = mainActivity.createButton("稍后", false);
        if (secondary != null) {
            secondary.setId(View.generateViewId());
            group.addView(secondary, MainActivity.buttonLayoutParams(mainActivity));
            bindFocusPair(primary, secondary);
        } else {
            bindSingleFocus(primary);
        }
        layout.addView(group);
        dialog = (new AlertDialog.Builder(activity)).setView(layout).create();
        // shownState is recorded here so the duplicate check above can compare the next notice
        // against it.
        shownState = notice;
        // Touch-outside and back cancel are allowed only for isNewVersion() notices; forced
        // prompts can only be left through a button.
        dialog.setCanceledOnTouchOutside(notice.isNewVersion());
        dialog.setCancelable(notice.isNewVersion());
        dialog.setOnKeyListener(new BackKeyListener(this, notice, 1));
        dialog.setOnCancelListener(new CancelHandler(this, notice, 1));
        dialog.setOnDismissListener(new DialogDismissListener4(this, dialog, 1));
        primary.setOnClickListener(new ConsentActionClickListener(1, this, target, notice));
        if (secondary != null) {
            secondary.setOnClickListener(new DispatchClickListener(this, notice, 1));
        }
        MainActivity.presentDialogAt(dialog, layout, dialogWidth);
        // The primary button receives focus explicitly, so the remote starts on the upgrade
        // action.
        primary.requestFocus();
    }

    /**
     * 启动升级包下载并显示下载进度弹窗。
     */
    public final void startDownload(UpdateNotice notice, UpdatePackageInfo info) {
        // Returns early while a download, verification or install task is running, so a second
        // download cannot start on top of it.
        if (downloading || verifying || installTask != null) return;
        currentState = notice;
        downloadInfo = info;
        downloadFinished = false;
        pendingInstallFile = null;
        LegalAcceptanceStore legal = store;
        LinkState state = legal.readUpdateTransaction();
        LinkState next;
        // If the stored transaction is for a different package, the old file is deleted and a new
        // transaction starts from this response. Otherwise the existing one is reused with status
        // 2.
        if (!state.matchesResponse(info)) {
            ReceiverUiUtils.deleteUpdateApkFile(activity);
            next = LinkState.fromResponse(info, notice == null ? "" : notice.versionName);
        } else {
            next = state.withStatus(2);
        }
        legal.saveUpdateTransaction(next);
        // The generation is incremented and captured before the task is submitted, so a
        // cancelDownload that happens later leaves the task holding an older value.
        int localGeneration = ++generation;
        downloading = true;
        // Refreshing after downloading is set lets buildUiState report the downloading state while
        // a check or pending package exists.
        refreshUi();
        long totalSize = info.sizeBytes;
        ActionTask cancel = new ActionTask(this, notice, 1);
        // An empty secondary text produces a single button, the cancel action, whose label depends
        // on whether the notice is optional.
        showDialog(notice, "正在下载升级包", formatProgress(0L, totalSize), notice.isNewVersion() ? "稍后" : "退出应用", cancel, "", null, true);
        updateProgress(0L, totalSize);
        EventTask task = new EventTask(this, info, localGeneration, 8);
        // The Future is kept so cancelDownload can interrupt the download.
        downloadTask = executor.submit(task);
    }

    /**
     * 更新下载进度显示。
     */
    public final void updateProgress(long downloaded, long total) {
        TextView view = messageView;
        // The text is written into whatever message view the most recent showDialog created.
        if (view != null) view.setText(formatProgress(downloaded, total));
        if (progressBar != null) {
            int progress;
            if (total <= 0) {
                progress = 0;
            } else {
                // Uses the same capped percentage as formatProgress, so the bar and the text stay
                // in agreement.
                progress = (int) Math.min(100, downloaded * 100 / total);
            }
            progressBar.setProgress(progress);
        }
    }

    /**
     * 处理服务端升级检测结果，按缓存、可选升级和强制升级状态更新界面。
     */
    public final void handleCheckResult(CastSession session, String reason) {
        String reasonText = reason;
        UpdateDecision decision = (UpdateDecision) session.decision;
        String error = (String) session.error;
        LegalAcceptanceStore legal = store;
        boolean failOpen = session.failOpen;
        boolean cacheHit = session.cacheHit;
        AppUpdateManifest manifest = (AppUpdateManifest) session.manifest;
        // Only a fresh server manifest, one that is not from cache, not fail-open and without an
        // error, may invalidate a local download.
        if (manifest != null && !cacheHit && !failOpen && error.length() <= 0) {
            LinkState linkState = legal.readUpdateTransaction();
            // A transaction with status 1 is left untouched here, as it is in discardStaleUpdate.
            if (linkState.status != 1) {
                UpdatePackageInfo info = UpdatePackageInfo.fromManifest(manifest);
                // When the server reports no update, or a package different from the one stored,
                // the running download is cancelled and the stored state, the file and the
                // in-memory fields are all cleared.
                if (!decision.hasUpdate || !linkState.matchesResponse(info)) {
                    cancelDownload();
                    legal.clearUpdateState();
                    ReceiverUiUtils.deleteUpdateApkFile(activity);
                    downloadInfo = null;
                    currentState = UpdateNotice.createNone();
                    pendingInstallFile = null;
                }
            }
        }
        StringBuilder builder = AirPlayStatusCodes.newLogBuilder("reason=", reason, " type=");
        int status = decision.status;
        // Maps decision status 1, 2 and 3 to NONE, OPTIONAL and REQUIRED for the log line. Any
        // other value is logged as "null".
        String statusText = builder.append(status != 1 ? status != 2 ? status != 3 ? "null" : "REQUIRED" : "OPTIONAL" : "NONE")
                .append(" updateReason=").append(decision.reason)
                .append(" legalRequired=").append(decision.reconsentRequired)
                .append(" cacheHit=").append(cacheHit).append(" staleFallback=false failOpen=").append(failOpen)
                .append(" nextTtlSeconds=").append(session.nextTtlSeconds).append(" error=").append(error).toString();
        logger.debug("app-update", "update-check-result", statusText);
        UpgradeResultHandler upgradeHost = host;
        EndAction[] behaviors = MainActivity.videoEndBehaviors;
        MainActivity mainActivity = upgradeHost.activity;
        // The result is logged even before the runtime is ready, but no UI or runtime step runs
        // until it is.
        if (!mainActivity.isRuntimeReady()) {
            return;
        }
        // With legal state 4, the receiver runtime is restarted with a config built from current
        // settings and the publisher is refreshed. A RuntimeException is logged by class name
        // only, and the network session starts regardless.
        if (legal.currentLegalState().status == 4) {
            ReceiverRuntime runtime = mainActivity.runtime;
            if (runtime != null) {
                try {
                    runtime.start(mainActivity, ReceiverUiUtils.createReceiverConfig(mainActivity, mainActivity.settings));
                    mainActivity.runtime.refreshPublisher("manual");
                } catch (RuntimeException exception) {
                    String type = exception.getClass().getSimpleName();
                    mainActivity.diagnosticLog.warn("legal-consent", "runtime-admission-refresh-failed", type);
                }
            }
            mainActivity.startNetworkSession();
        }
        int entrySearch;
        // A check counts as manual either when manualCheck was set or when the reason is exactly
        // "about-manual". A cache-fresh reason such as "about-manual:cache-fresh" matches only
        // through the flag.
        if (manualCheck || "about-manual".equals(reasonText)) {
            entrySearch = 1;
        } else {
            entrySearch = 0;
        }
        manualCheck = false;
        String dismissedKey = LegalAcceptanceStore.appScopedKey("update_optional_dismissed_version_code");
        SafePreferences prefs = legal.prefs;
        int dismissedVersion = prefs.getInt(dismissedKey, 0);
        long dismissedAt = prefs.getLong(LegalAcceptanceStore.appScopedKey("update_optional_dismissed_at"), 0L);
        long now = System.currentTimeMillis();
        UpdateNotice notice;
        // This condition holds exactly when entrySearch is 1. A manual check then passes zero for
        // the dismissed version and time, so an earlier "later" choice cannot hide the notice.
        if ("about-manual".equals(entrySearch != 0 ? "about-manual" : reasonText)) {
            notice = UpdateNotice.fromSession(session, 0, 0L, now);
        } else {
            notice = UpdateNotice.fromSession(session, dismissedVersion, dismissedAt, now);
        }
        // A forced notice is reported to the host only on the first of consecutive forced results.
        if (notice.isForced()) {
            if (!optionalPromptShown) {
                optionalPromptShown = true;
                upgradeHost.onUpgradeChecked(notice);
            }
        } else if (optionalPromptShown) {
            // When a result stops being forced after a forced one, the home status panel shows the
            // restoring message and a task is posted to the host, but only if the activity is
            // alive, ready and has a main view.
            optionalPromptShown = false;
            if (!mainActivity.destroyed) {
                EndAction[] behaviors1 = MainActivity.videoEndBehaviors;
                if (mainActivity.isRuntimeReady()) {
                    CastHomeView mainView = mainActivity.mainView;
                    if (mainView != null) {
                        CastStatusPanel statusPanel = (CastStatusPanel) mainView.castPanel.bodyView;
                        statusPanel.statusText = "正在恢复投屏服务";
                        statusPanel.statusColor = -30172;
                        statusPanel.updateStatus();
                        mainActivity.mainHandler.post(new DispatchTask(18, upgradeHost));
                    }
                }
            }
        }
        // While a download or verification runs, or a verified package is ready, the result only
        // refreshes the entry, so those flows' dialogs are not replaced by the update prompt.
        if (downloading || verifying || canInstallNow()) {
            refreshUi();
        } else if (notice.isNone()) {
            dismissDialog();
            refreshUi();
        } else {
            showUpdateDialog(notice);
            refreshUi();
        }
    }

    /**
     * 取消升级下载或安装任务，并撤销当前正在准备中的升级状态。
     */
    public final void cancelDownload() {
        // Incrementing the generation first means any task still running holds a stale value by
        // the time its Future is cancelled.
        generation += 1;
        downloading = false;
        verifying = false;
        Future task = downloadTask;
        downloadTask = null;
        // cancel(true) interrupts the worker thread if the task has already started.
        if (task != null) task.cancel(true);
        Future install = installTask;
        installTask = null;
        pendingVersion = "";
        // Only an install task that has not finished is cancelled. A transaction left at status 5
        // is then reset to status 3 with its attempt cleared, the same state the installer-failure
        // paths save.
        if (install != null && !install.isDone()) {
            install.cancel(true);
            LegalAcceptanceStore legal = store;
            LinkState linkState = legal.readUpdateTransaction();
            if (linkState.status == 5) {
                legal.saveUpdateTransaction(linkState.clearedAttempt().withStatus(3));
            }
        }
        refreshUi();
    }

    /**
     * 构造升级入口的展示状态。
     */
    public final ProjectionSettings buildUiState() {
        CastSession session = checkResult;
        LinkState linkState = store.readUpdateTransaction();
        int currentVersion = host.currentState();
        boolean checkInFlight = this.checkInFlight;
        boolean downloading = this.downloading;
        boolean hasFile = ReceiverUiUtils.getUpdateApkFile(activity).isFile();
        int hasPending;
        // A stored transaction counts as pending when it is linked, official and its ttlSeconds,
        // which is compared here as a version code, is above the running version.
        if (linkState.isLinked() && linkState.isOfficialLink() && linkState.ttlSeconds > currentVersion) {
            hasPending = 1;
        } else {
            hasPending = 0;
        }
        AppUpdateManifest manifest;
        if (session == null) {
            manifest = null;
        } else {
            manifest = (AppUpdateManifest) session.manifest;
        }
        UpdateDecision decision = null;
        if (session != null) decision = (UpdateDecision) session.decision;
        int hasUpdateCheck;
        // A check result counts only when it is not fail-open, has a manifest and a decision,
        // reports an update, and has a manifest version above the current one.
        if (session != null && !session.failOpen && manifest != null && decision != null && decision.hasUpdate && manifest.versionCode > currentVersion) {
            hasUpdateCheck = 1;
        } else {
            hasUpdateCheck = 0;
        }
        String code;
        // The version name and code come from the live check when it has an update, otherwise from
        // the pending transaction, otherwise they are empty and zero.
        if (hasUpdateCheck != 0) {
            code = manifest.versionName;
        } else if (hasPending != 0) {
            code = linkState.code;
        } else {
            code = "";
        }
        int ttl;
        if (hasUpdateCheck != 0) {
            ttl = manifest.versionCode;
        } else if (hasPending != 0) {
            ttl = linkState.ttlSeconds;
        } else {
            ttl = 0;
        }
        // States are chosen in priority order: downloading, then a ready package file, then an
        // available update, then a check in progress, then a check error, then the defaults. The
        // first three report enabled as true.
        if (downloading && (hasUpdateCheck != 0 || hasPending != 0)) {
            return new ProjectionSettings(5, 1, code, ttl, true);
        }
        if (hasPending != 0 && linkState.isPendingOrActive() && hasFile) {
            return new ProjectionSettings(6, 4, code, ttl, true);
        }
        if (hasUpdateCheck != 0 || hasPending != 0) {
            return new ProjectionSettings(4, 3, code, ttl, true);
        }
        if (checkInFlight) {
            return new ProjectionSettings(2, 1, "", 0, false);
        }
        if (session != null && ((String) session.error).length() > 0) {
            return new ProjectionSettings(7, 5, "", 0, false);
        }
        return ProjectionSettings.defaults();
    }

    /**
     * 关闭当前升级弹窗并清空升级弹窗记录状态。
     */
    public final void dismissDialog() {
        AlertDialog current = dialog;
        dialog = null;
        // Resetting shownState means the next showUpdateDialog never mistakes a closed dialog for
        // a duplicate.
        shownState = UpdateNotice.createNone();
        if (current != null) current.dismiss();
    }

    /**
     * 关闭升级弹窗并记录用户选择稍后升级的状态。
     */
    public final void dismissAndRemember(UpdateNotice notice) {
        rememberDismissed(notice);
        dismissDialog();
    }

    /**
     * 根据已保存的升级记录构造升级提示。
     */
    public final UpdateNotice buildStateFromPlan(LinkState linkState) {
        CastSession session = checkResult;
        int requiresConsent;
        // The plan becomes type 3 when the last check's decision was forced, and type 2 otherwise.
        if (session != null && ((UpdateDecision) session.decision).isForced()) {
            requiresConsent = 1;
        } else {
            requiresConsent = 0;
        }
        UpdateNotice notice;
        int version = linkState.ttlSeconds;
        // A plan yields a notice only if it has a positive version and an https URL. For example,
        // ttlSeconds 120 with an https URL gives a type 2 or 3 notice with version 120.
        if (version > 0) {
            String url = linkState.url;
            if (ReceiverUiUtils.isHttpsUrl(url)) {
                notice = new UpdateNotice(requiresConsent != 0 ? 3 : 2, version, linkState.code, "", url, false);
                return notice;
            }
        }
        notice = UpdateNotice.createNone();
        return notice;
    }

    /**
     * 处理系统安装器返回码，并将失败码映射到升级界面操作。
     */
    public final boolean handleInstallerStatus(String statusCode) {
        int blocked = 0;
        // Returning false means the code was not handled here. Empty, pending-user-action and
        // success codes fall into this case.
        if (statusCode == null || statusCode.length() == 0) return false;
        if ("pending_user_action".equals(statusCode) || "success".equals(statusCode)) return false;
        LegalAcceptanceStore legal = store;
        LinkState linkState = legal.readUpdateTransaction();
        // Every other code resets a linked transaction to status 3 with its attempt cleared. The
        // kept package can then be installed again without downloading.
        if (linkState.isLinked()) legal.saveUpdateTransaction(linkState.clearedAttempt().withStatus(3));
        if ("storage".equals(statusCode)) {
            showDialog(
                    currentState,
                    "存储空间不足",
                    "升级包已经保留。清理电视存储空间后，可返回继续安装。",
                    "清理存储空间",
                    new StepRunnable(this, 6),
                    "继续安装",
                    new StepRunnable(this, 13),
                    false
            );
            return true;
        }
        if ("blocked".equals(statusCode)) {
            int sdk = Build.VERSION.SDK_INT;
            MainActivity mainActivity = activity;
            // On API 26 and later, if the app can already request package installs, blocked is
            // set. The install-settings dialog is skipped, because the source permission evidently
            // did not lift the block.
            if (sdk >= 26) {
                if (InstallSourceGate.canRequestPackageInstalls(mainActivity)) {
                    blocked = 1;
                }
            }
            if (blocked == 0) {
                // This dialog is offered only when the source permission is not granted and the
                // install is blocked by policy. Every other blocked case goes to the
                // other-install-options dialog.
                if (InstallSourceGate.isInstallBlockedByPolicy(mainActivity)) {
                    showDialog(
                            currentState,
                            "系统阻止了安装",
                            "升级包已保留。可以尝试电视提供的安装设置；若页面没有开关，返回后请选择继续安装或其他方式。",
                            "尝试安装设置",
                            new StepRunnable(this, 3),
                            "其他安装方式",
                            new StepRunnable(this, 1),
                            false
                    );
                    return true;
                }
            }
            showOtherInstallOptions(blocked != 0 ? "系统策略阻止了安装，已开启来源权限也不能保证解除限制" : "系统阻止了安装，且没有尚未尝试的安装设置入口");
            return true;
        }
        if ("aborted".equals(statusCode)) {
            refreshUi();
            // An aborted install shows the retry dialog only for a forced notice. For any other
            // notice it only refreshes, but the code is still reported as handled.
            if (currentState != null && currentState.isForced()) {
                showInstallFailure(
                        "安装尚未完成",
                        "升级包已经保留，请继续安装后再使用投屏服务。",
                        true
                );
            }
            return true;
        }
        // These three codes mean the package itself was rejected, so the user is sent to other
        // install methods rather than offered a plain retry.
        if ("invalid".equals(statusCode) || "conflict".equals(statusCode) || "incompatible".equals(statusCode)) {
            showOtherInstallOptions("系统拒绝安装当前升级包");
            return true;
        }
        // Any unrecognized code is treated as a failed install of a kept package, and reinstalling
        // is offered.
        showInstallFailure("安装尚未完成", "系统安装没有完成，升级包已经保留，可以直接重试。", true);
        return true;
    }

    /**
     * 判断已下载的升级包是否可以直接安装。
     */
    public final boolean canInstallNow() {
        LinkState linkState = store.readUpdateTransaction();
        int currentVersion = host.currentState();
        boolean hasFile = ReceiverUiUtils.getUpdateApkFile(activity).isFile();
        // These are the same conditions under which buildUiState reports a ready package file.
        return linkState.isLinked() && linkState.isOfficialLink()
                && linkState.ttlSeconds > currentVersion && linkState.isPendingOrActive() && hasFile;
    }

    /**
     * 启动系统安装器；升级包文件缺失时重新准备安装。
     */
    public final void launchSystemInstaller() {
        CastLog log = logger;
        // Returns early while an install task is running, during shutdown, or while the updater is
        // inactive.
        if (installTask != null || shuttingDown || !active) return;
        if (pendingInstallFile == null || !pendingInstallFile.isFile()) {
            prepareInstall(true);
            return;
        }
        dismissDialog();
        MainActivity mainActivity = activity;
        boolean sourceTrusted = InstallSourceGate.canRequestPackageInstalls(mainActivity);
        LegalAcceptanceStore legal = store;
        LinkState linkState = legal.readUpdateTransaction();
        // The install proceeds only if the stored transaction is still linked and still describes
        // the package in downloadInfo.
        if (!linkState.isLinked() || !linkState.matchesResponse(downloadInfo)) return;
        // The attempt is saved as active, with the start time and whether the source is trusted,
        // before the installer is invoked. If installApk throws, the failure path can reset it.
        LinkState updated = linkState.activate(System.currentTimeMillis(), sourceTrusted);
        legal.saveUpdateTransaction(updated);
        try {
            int result = InstallSourceGate.installApk(mainActivity, pendingInstallFile);
            // Result 2 means a package-installer session was used. The transaction is paused, and
            // a background task is submitted that takes the file and payload key; the key is also
            // kept in pendingVersion.
            if (result == 2) {
                legal.saveUpdateTransaction(updated.pause());
                File installFile = pendingInstallFile;
                String payloadKey = updated.payloadKey;
                Context phoneContext = mainActivity.getApplicationContext();
                pendingVersion = payloadKey;
                MultiTaskRunnable installRunnable = new MultiTaskRunnable(this, phoneContext, installFile, payloadKey, 8);
                installTask = executor.submit(installRunnable);
            }
            String modeText;
            if (result == 1) {
                modeText = "VISIBLE_INSTALLER";
            } else if (result == 2) {
                modeText = "PACKAGE_INSTALLER_SESSION";
            } else {
                modeText = "null";
            }
            log.debug("app-update", "system-installer-started",
                    "mode=" + modeText + " sourceTrusted=" + sourceTrusted);
            refreshUi();
        } catch (InstallerUnavailableException exception) {
            LinkState current = legal.readUpdateTransaction();
            if (current.isLinked()) legal.saveUpdateTransaction(current.clearedAttempt().withStatus(3));
            log.warn("app-update", "system-installer-unavailable", "code=" + exception.reason);
            showOtherInstallOptions("系统未能打开安装界面，无法确认是否为权限问题");
        }
    }

    /**
     * 记录当前升级包被用户忽略的状态。
     */
    public final void rememberDismissed(UpdateNotice notice) {
        // Only isNewVersion() notices can be dismissed and remembered. Dismissing a forced notice
        // records nothing.
        if (notice == null || !notice.isNewVersion()) return;
        long now = System.currentTimeMillis();
        // A negative version code or time is stored as 0. handleCheckResult reads these two keys
        // for non-manual checks, and apply() writes them asynchronously.
        store.prefs.delegate.edit()
                .putInt(LegalAcceptanceStore.appScopedKey("update_optional_dismissed_version_code"), Math.max(0, notice.newVersionCode))
                .putLong(LegalAcceptanceStore.appScopedKey("update_optional_dismissed_at"), Math.max(0L, now))
                .apply();
    }

    /**
     * 执行升级入口：打开应用市场，或下载升级包。
     */
    public final void openMarket(ConnectionGuard entry, UpdateNotice notice) {
        // Shows a toast when there is neither a market entry nor a URL.
        if (!entry.active && ((String) entry.onFinished).length() <= 0) {
            host.activity.showToast("无法打开升级页，请稍后重试。", true);
            return;
        }
        MainActivity mainActivity = activity;
        if (!entry.active) {
            CastSession session = checkResult;
            // With no check result, fromManifest receives null. The isValid check below then
            // decides whether the package info can be used.
            UpdatePackageInfo info = UpdatePackageInfo.fromManifest(session == null ? null : (AppUpdateManifest) session.manifest);
            currentState = notice;
            downloadInfo = info;
            pendingInstallFile = null;
            if (!info.isValid()) {
                showInstallFailure("升级信息不完整", "升级包缺少下载地址、文件大小或校验信息，请稍后重试。", false);
                return;
            }
            LegalAcceptanceStore legal = store;
            LinkState linkState = legal.readUpdateTransaction();
            // If the same package is already on disk, it goes straight to verification instead of
            // being downloaded again.
            if (linkState.matchesResponse(info) && ReceiverUiUtils.getUpdateApkFile(mainActivity).isFile()) {
                prepareInstall(true);
                return;
            }
            // A different package first deletes the old file and starts a new transaction, so the
            // download never resumes into a mismatched file.
            if (!linkState.matchesResponse(info)) {
                ReceiverUiUtils.deleteUpdateApkFile(mainActivity);
                legal.saveUpdateTransaction(LinkState.fromResponse(info, notice.versionName));
            }
            refreshUi();
            if (!ReceiverUiUtils.isNetworkConnected(mainActivity)) {
                showNetworkRequired(notice, info);
            } else {
                startDownload(notice, info);
            }
            return;
        }
        String marketUrl = (String) entry.session;
        // The market string is parsed as an intent URI. Any failure to parse or start it falls
        // through to the "cannot open app market" dialog.
        if (marketUrl != null && marketUrl.trim().length() != 0) {
            try {
                Intent intent = Intent.parseUri(marketUrl.trim(), Intent.URI_INTENT_SCHEME);
                mainActivity.startActivity(intent);
                return;
            } catch (Throwable thr) {
                // silently ignored
            }
        }
        StringBuilder builder = new StringBuilder();
        // The message is the guard's controller text followed by a note that this TV has no usable
        // app market.
        String message = ReceiverConstants.appendTwoAndGet((String) entry.controller, "。当前电视没有可用的应用市场入口。", builder);
        PlayerTaskRunnable retry = new PlayerTaskRunnable(25, this, entry, notice);
        String secondaryText = notice.isNewVersion() ? "稍后" : "退出应用";
        final Runnable secondaryAction;
        if (notice.isNewVersion()) {
            secondaryAction = new ActionTask(this, notice, 0);
        } else {
            secondaryAction = new MainActivityAction(mainActivity, 12);
        }
        showDialog(notice, "无法打开应用市场", message, "重新检测", retry, secondaryText, secondaryAction, false);
    }

    /**
     * 安装前展示安装来源说明；已确认过当前升级包时直接启动安装。
     */
    public final void confirmInstallSource() {
        if (shuttingDown || !active || host.activity.destroyed) return;
        LegalAcceptanceStore legal = store;
        LinkState linkState = legal.readUpdateTransaction();
        if (!linkState.isLinked() || !linkState.matchesResponse(downloadInfo)) return;
        // A package whose hash was already accepted skips the disclosure and goes directly to the
        // installer.
        if (lastAcceptedHash.equals(linkState.payloadHash)) {
            launchSystemInstaller();
            return;
        }
        Resources resources = activity.getResources();
        // The confirm action receives the transaction that was read here, and the other button
        // runs step 0.
        showDialog(
                currentState,
                resources.getString(R.string.app_install_source_disclosure_title),
                resources.getString(R.string.app_install_source_disclosure_message),
                resources.getString(R.string.app_install_source_disclosure_confirm),
                new DispatchRunnable(this, linkState, 13),
                resources.getString(R.string.app_install_source_disclosure_other),
                new StepRunnable(this, 0),
                false
        );
    }

    /**
     * 刷新升级入口在控制端的展示状态。
     */
    public final void refreshUi() {
        ProjectionSettings settings = buildUiState();
        MainActivity mainActivity = host.activity;
        CastHomeView mainView = mainActivity.mainView;
        boolean enabled = settings.enabled;
        // The settings badge is shown exactly when buildUiState reports enabled.
        if (mainView != null) mainView.setSettingsUpdateBadgeVisible(enabled);
        UpdateDialogBuilder builder = mainActivity.dialogHelper;
        if (builder != null && builder.dialog != null && builder.dialog.isShowing()) {
            boolean ready = builder.ready;
            int kind = settings.kind;
            // If the helper's dialog is waiting for a result (ready), a kind of 4 dismisses it.
            // Any kind other than 2 clears ready, and kind 3 also shows a short "already the
            // latest version" toast.
            if (ready && kind == 4) {
                builder.ready = false;
                builder.dialog.dismiss();
            } else {
                if (ready && kind != 2) {
                    if (kind == 3) {
                        Toast.makeText(builder.activity.getApplicationContext(), "当前已是最新版本", Toast.LENGTH_SHORT).show();
                    }
                    builder.ready = false;
                }
                // The status is refreshed with the opposite of the helper's busy flag.
                builder.refreshStatus(settings, !builder.busy);
            }
        }
        ExtensionDetailView settingsBuilder = mainActivity.settingsBuilder;
        if (settingsBuilder != null) {
            View e2 = (View) settingsBuilder.payloadFingerprint;
            if (e2 != null) {
                // The settings view's payloadFingerprint view is hidden whenever the entry is not
                // enabled.
                e2.setVisibility(!enabled ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * 清理与当前版本不匹配或已完成的升级包状态，返回是否已清理。
     */
    public final boolean discardStaleUpdate() {
        LegalAcceptanceStore legal = store;
        LinkState linkState = legal.readUpdateTransaction();
        // Returns false for a transaction with status 1, leaving it untouched.
        if (linkState.status == 1) return false;
        UpgradeResultHandler upgradeHost = host;
        boolean matches = linkState.matchesOfficialCode(upgradeHost.currentState());
        MainActivity mainActivity = activity;
        if (!matches) {
            int currentVersion = upgradeHost.currentState();
            boolean hasVersion = linkState.isActiveState();
            if (!hasVersion || linkState.ttlSeconds != currentVersion) {
                // The transaction is dropped, along with its file and in-memory fields, when it is
                // unlinked, unofficial or not newer than the running version. A newer, valid
                // package is kept and false is returned. For example, with version 120 running, a
                // linked official transaction at 130 survives.
                if (!linkState.isLinked() || !linkState.isOfficialLink() || upgradeHost.currentState() >= linkState.ttlSeconds) {
                    legal.clearUpdateState();
                    ReceiverUiUtils.deleteUpdateApkFile(mainActivity);
                    downloadInfo = null;
                    currentState = UpdateNotice.createNone();
                    pendingInstallFile = null;
                    return true;
                }
                return false;
            }
        }
        // Reaching this point means the installed version matches the transaction, or the
        // transaction is active at the current version. In the second case it is marked status 7.
        // Either way the file and fields are cleared.
        if (!linkState.matchesOfficialCode(upgradeHost.currentState())) {
            legal.saveUpdateTransaction(linkState.clearedAttempt().withStatus(7));
        }
        ReceiverUiUtils.deleteUpdateApkFile(mainActivity);
        downloadInfo = null;
        currentState = UpdateNotice.createNone();
        pendingInstallFile = null;
        return true;
    }

    /**
     * 关闭升级协调器，返回用于释放剩余资源的任务。
     */
    public final ResourceReleaser shutdown() {
        ResourceReleaser existing = shutdownTask;
        if (existing != null) return existing;
        // The flag is set first so checks and installs that arrive during teardown return
        // immediately.
        shuttingDown = true;
        StepRunnable stop = new StepRunnable(this, 2);
        ExecutorService pool = executor;
        ExecutorTask shutdownPool = new ExecutorTask(pool, 2);
        // Runs immediately and in this order: unregister the preference listener, run stop step 2,
        // then run executor task 2 on the pool.
        Runnable[] runnables = new Runnable[]{this.prefsListener, stop, shutdownPool};
        ResourceReleaser releaser = new ResourceReleaser(runnables);
        releaser.run();
        // A failure to dismiss is logged rather than thrown, so the returned releaser is still
        // built and cached.
        try {
            dismissDialog();
        } catch (RuntimeException | LinkageError exception) {
            ErrorReporter.logError("update-dialog-dismiss", exception);
        }
        // This releaser is returned without being run. The caller triggers the remaining executor
        // and service work, and shutdownTask keeps the same instance for later calls.
        Runnable[] runnables1 = new Runnable[]{new ExecutorTask(pool, 3), new ServiceTask(releaser, 2)};
        existing = new ResourceReleaser(runnables1);
        shutdownTask = existing;
        return existing;
    }

    /**
     * 从已保存的升级状态恢复升级流程。
     */
    public final void restoreFromState(LinkState linkState) {
        // Only linked, official transactions are restored. downloadInfo is rebuilt from the stored
        // transaction.
        if (linkState.isLinked() && linkState.isOfficialLink()) {
            downloadInfo = linkState.toResponse();
            UpdateNotice notice = currentState;
            // currentState is filled only when it is empty. The last check is preferred, built
            // without any dismissal, and the saved plan is the fallback.
            if (notice == null || notice.isNone()) {
                CastSession session = checkResult;
                UpdateNotice restored;
                if (session == null) {
                    restored = UpdateNotice.createNone();
                } else {
                    restored = UpdateNotice.fromSession(session, 0, 0L, System.currentTimeMillis());
                }
                currentState = restored.isNone() ? buildStateFromPlan(linkState) : restored;
            }
            // pendingInstallFile is set only for a pending or active transaction whose file
            // exists. Otherwise the existing value is left as it is.
            if (linkState.isPendingOrActive()) {
                MainActivity mainActivity = activity;
                if (ReceiverUiUtils.getUpdateApkFile(mainActivity).isFile()) {
                    pendingInstallFile = ReceiverUiUtils.getUpdateApkFile(mainActivity);
                }
            }
        }
    }

    /**
     * 准备系统安装：升级包文件缺失时重新下载，否则在后台校验升级包。
     */
    public final void prepareInstall(boolean force) {
        if (downloading || verifying || installTask != null) return;
        UpgradeResultHandler upgradeHost = host;
        MainActivity mainActivity = upgradeHost.activity;
        if (mainActivity.destroyed) return;
        LegalAcceptanceStore legal = store;
        LinkState linkState = legal.readUpdateTransaction();
        // Restoring first gives startDownload and showNetworkRequired a currentState and package
        // info to work with.
        restoreFromState(linkState);
        MainActivity activity = this.activity;
        File file = ReceiverUiUtils.getUpdateApkFile(activity);
        // A transaction that is unlinked, unofficial or not newer than the running version is
        // discarded instead of being verified.
        if (!linkState.isLinked() || !linkState.isOfficialLink() || linkState.ttlSeconds <= upgradeHost.currentState()) {
            discardStaleUpdate();
            refreshUi();
            return;
        }
        // A missing file sets status 2 and downloads again, or asks for a network connection when
        // offline.
        if (!file.isFile()) {
            legal.saveUpdateTransaction(linkState.withStatus(2));
            if (ReceiverUiUtils.isNetworkConnected(activity)) {
                startDownload(currentState, linkState.toResponse());
            } else {
                showNetworkRequired(currentState, linkState.toResponse());
            }
            return;
        }
        // Verification runs on the executor with a freshly incremented generation and the force
        // flag, and verifying blocks new downloads meanwhile.
        int localGeneration = ++generation;
        verifying = true;
        CacheWriteTask writeTask = new CacheWriteTask(this, file, linkState, localGeneration, force);
        executor.execute(writeTask);
    }

    /**
     * 检查升级：缓存结果仍有效时直接使用，否则在后台向服务端请求。
     */
    public final void checkForUpdate(String reason, boolean force) {
        if (shuttingDown) return;
        UpgradeResultHandler upgradeHost = host;
        MainActivity mainActivity = upgradeHost.activity;
        if (mainActivity.destroyed) return;
        EndAction[] behaviors = MainActivity.videoEndBehaviors;
        if (!mainActivity.isRuntimeReady()) return;
        if (checkInFlight) {
            refreshUi();
            return;
        }
        long now = System.currentTimeMillis();
        LegalAcceptanceStore legal = store;
        CanvasState cached = legal.readUpdateManifest();
        int currentVersion = upgradeHost.currentState();
        String deviceType = ReceiverEnvironment.platform();
        String productId = ReceiverEnvironment.analyticsChannelId();
        CastSession session;
        // When update checks are disabled, an empty session is used and no cached manifest is
        // read.
        if (!ReceiverEnvironment.isUpdateCheckEnabled()) {
            session = CastSession.empty();
        } else {
            CanvasState manifest = legal.readUpdateManifest();
            session = CastSession.fromHost(manifest, currentVersion, legal.acceptedRevision(), deviceType, productId);
        }
        // The network is queried when the check is forced, when the cache is stale, or when the
        // cached decision is forced.
        if (force || (!ReceiverUiUtils.isCacheFresh(cached, session, now) || ((UpdateDecision) session.decision).isForced())) {
            // A non-forced check before nextCheckAt only refreshes the UI, which throttles network
            // requests.
            if (!force && now < nextCheckAt) {
                refreshUi();
            } else {
                checkInFlight = true;
                refreshUi();
                ResolveTask resolveTask = new ResolveTask(this, now, force, reason);
                executor.execute(resolveTask);
            }
        } else {
            CastSession current = checkResult;
            // A fail-open result that carries an error is kept rather than replaced by the cached
            // manifest.
            if (current != null && current.failOpen && ((String) current.error).length() > 0) {
                refreshUi();
            } else {
                checkResult = session;
                // For example, with a TTL of 3600 seconds and fetchedAt T, the next network check
                // is allowed from T plus 3,600,000 ms. A TTL of 0 still waits 1000 ms.
                nextCheckAt = Math.max(1L, session.nextTtlSeconds) * 1000L + cached.fetchedAt;
                handleCheckResult(session, reason.concat(":cache-fresh"));
            }
        }
    }

    /**
     * 展示通用升级流程弹窗，供下载进度或错误说明复用。
     */
    public final void showDialog(
            UpdateNotice notice,
            String title,
            String message,
            String primaryText,
            Runnable primaryAction,
            String secondaryText,
            Runnable secondaryAction,
            boolean showProgress
    ) {
        // Any dialog on screen, whether an update prompt or another step, is replaced.
        dismissDialog();
        UpgradeResultHandler upgradeHost = host;
        EndAction[] behaviors = MainActivity.videoEndBehaviors;
        MainActivity mainActivity = upgradeHost.activity;
        int dialogWidth = mainActivity.dialogWidth();
        LinearLayout layout = ReceiverUiUtils.createCardLayout(mainActivity, dialogWidth, mainActivity.theme);
        layout.addView(ReceiverUiUtils.createTitleText(mainActivity, title, mainActivity.theme));
        messageView = mainActivity.createLabel(message, 14, false, mainActivity.theme.textColor);
        messageView.setPadding(0, mainActivity.dp(12), 0, mainActivity.dp(16));
        layout.addView(messageView);
        // Clearing progressBar means updateProgress only moves a bar that belongs to the current
        // dialog.
        progressBar = null;
        if (showProgress) {
            progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(100);
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainActivity.dp(8));
            params.setMargins(0, 0, 0, mainActivity.dp(18));
            layout.addView(progressBar, params);
        }
        ViewGroup group = MainActivity.createRowLayout(mainActivity);
        TextView primary = mainActivity.createButton(primaryText, false);
        primary.setId(View.generateViewId());
        group.addView(primary, MainActivity.buttonLayoutParams(mainActivity));
        TextView secondary = null;
        // A null or empty secondary label gives a single button, with focus locked on it.
        if (secondaryText != null && secondaryText.length() > 0) {
            secondary = mainActivity.createButton(secondaryText, false);
            secondary.setId(View.generateViewId());
            group.addView(secondary, MainActivity.buttonLayoutParams(mainActivity));
            bindFocusPair(primary, secondary);
        } else {
            bindSingleFocus(primary);
        }
        layout.addView(group);
        dialog = (new AlertDialog.Builder(activity)).setView(layout).create();
        shownState = notice == null ? UpdateNotice.createNone() : notice;
        // These dialogs are never cancelable. The back key goes to BackKeyListener with kind 0.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new BackKeyListener(this, notice, 0));
        dialog.setOnDismissListener(new DialogDismissListener4(this, dialog, 0));
        primary.setOnClickListener(new RunnableClickListener(primaryAction, 0));
        if (secondary != null) {
            secondary.setOnClickListener(new RunnableClickListener(secondaryAction, 1));
        }
        MainActivity.presentDialogAt(dialog, layout, dialogWidth);
        primary.requestFocus();
    }

    /**
     * 提示用户选择其他安装方式。
     */
    public final void showOtherInstallOptions(String reason) {
        // The caller's reason is followed by a hint to retry or use a computer or USB install.
        // Reinstall uses the same step as the other retry buttons.
        showDialog(
                currentState,
                "需要选择其他安装方式",
                reason.concat("。你可以再次尝试系统安装，或查看电脑/U盘安装步骤。"),
                "重新安装",
                new StepRunnable(this, 13),
                "其他安装方式",
                new StepRunnable(this, 1),
                false
        );
    }

    /**
     * 当网络不可用时提示用户先连接网络。
     */
    public final void showNetworkRequired(UpdateNotice notice, UpdatePackageInfo info) {
        // The notice and package info are stored first, so the network step or retry button can
        // continue with the same package.
        currentState = notice;
        downloadInfo = info;
        showDialog(
                notice,
                "需要连接网络",
                "当前电视未连接网络，请先连接网络后再升级。",
                "去联网",
                new StepRunnable(this, 7),
                "重新检测",
                new PlayerTaskRunnable(26, this, notice, info),
                false
        );
    }
}
