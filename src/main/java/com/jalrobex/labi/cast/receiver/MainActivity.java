package com.jalrobex.labi.cast.receiver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.cache.net.ReceiverRuntime;
import app.cast.CastLog;
import app.cast.dispatch.DispatchTask;
import app.legal.LegalCache;
import app.playback.ComponentHolder;
import app.update.AppUpdater;
import app.update.CastHomeView;
import app.update.CastSettingsController;
import app.update.CastStatusPanel;
import app.update.SessionRegistry;
import app.update.SessionTracker;
import app.update.DelayedActivityTask;
import app.update.EndAction;
import app.update.IdleTimer;
import app.update.LegalAcceptanceStore;
import app.update.LegalDialogController;
import app.update.MainActivityAction;
import app.update.NetworkStatusView;
import app.cast.timer.NetworkInfoCollector;
import app.cache.net.PlaybackEvent;
import app.update.ShortLinkConfig;
import app.update.ShortLinkCache;
import app.update.ShortLinkLogger;
import app.update.ShortLinkRecord;
import app.update.ShortLinkStore;
import app.cache.net.PublishInfo;
import app.update.ExtensionDetailView;
import app.update.DeviceIdentity;
import app.update.LegalUrls;
import app.update.UpdateRequest;
import app.legal.Callback;
import app.legal.ConsentListener;
import app.castplayer.EventTask;
import app.playback.PlaybackAdapter;
import app.update.LegalManager;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import app.update.PlayerType;
import app.update.ProjectionView;
import app.update.PropertyRef;
import app.update.PromptController;
import app.update.ControlPanel;
import app.update.Job;
import app.update.RepublishListener;
import app.update.MediaItemCard;
import session.BackgroundSession;
import app.update.PublishMode;
import app.update.ReceiverUiUtils;
import app.update.RequestTracker;
import app.update.ResultForwarder;
import app.update.Theme;
import app.update.UpdateCheckTask;
import app.update.UpdateDialogBuilder;
import app.update.UpgradeResultHandler;
import app.update.PendingStartTask;
import app.update.ActivityConfigSource;
import app.update.DispatchRunnable;
import app.cache.media.CodecFactory;
import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;
import app.queue.TaskQueue;
import com.jalrobex.labi.cast.receiver.analytics.ReporterHolder;

/**
 * The home screen: device name, service status, network, cast code and QR code, with the menu
 * and its settings dialogs. It checks the legal consent first; once it is given the receiver
 * runtime and the background discovery service start.
 */
public class MainActivity extends Activity implements RepublishListener {
    /** The video-end choices, in the order the settings cycle through them. */
    public static final EndAction[] videoEndBehaviors = EndAction.values();
    public static final PropertyRef[] propertyRefs = PropertyRef.values();

    public Theme theme = Theme.current();
    public Theme palette = theme;
    public Theme themePalette = theme;
    public LegalAcceptanceStore settings;
    public ReceiverRuntime runtime;
    public CastLog diagnosticLog = new CastLog(true);
    public Handler mainHandler;
    public AppUpdater updateManager;
    public AppUpdater appUpdater;
    public UpdateCheckTask updateChecker;
    /** The consent dialog (the same LegalCache as legalCache), cleared once the documents are ready. */
    public LegalCache updatePrompt;
    public UpdateDialogBuilder dialogHelper;
    public CastHomeView mainView;
    public View homeView;
    public View overlayView;
    public ExtensionDetailView settingsBuilder;
    /** The settings card on screen and its title, for restoreOverlay. */
    public AlertDialog overlayDialog;
    public String overlayTitle;
    public AlertDialog supportDialog;
    public AlertDialog networkDialog;
    public PromptController prompt = new PromptController();
    public ControlPanel controlPanel = new ControlPanel();
    public View focusGuard;
    /** The home screen's receiver session; withdrawing consent stops it and the next status check goes idle. */
    public SessionTracker receiverSession = new SessionTracker();
    /** The status panel, which also shows the recovery progress. */
    public CastStatusPanel loadingView;
    /** The current recovery job; tasks of a replaced job do nothing. */
    public Job recoveryTasks;
    /** The home screen as a runtime host: a projection arriving while it is shown opens PlaybackActivity with reason "main-projection". */
    public BackgroundSession homeHost;
    public RequestTracker permissionFlow;
    public LegalDialogController serviceRegistry;
    public NetworkInfoCollector networkInfo;
    public ComponentHolder networkMonitor;
    public CastReceiverSupport discovery;
    public TaskQueue mainThreadQueue;
    public IdleTimer startupCoordinator;
    public LegalCache legalCache;
    public CastSettingsController controller;
    public UpgradeResultHandler upgradeHandler;
    /** Follows the runtime's state for the home screen (one per session generation). */
    public ResultForwarder stateForwarder;
    public ProjectionView projectionView;
    public ShortLinkCache shortLinks;
    public ExecutorService executor;
    public Toast toast;
    public int displayMode;
    public String deviceName = "";
    public long sessionGeneration;
    public long lastRefreshMillis;
    public long lastActionMillis;
    public long activeRequestId;
    public boolean destroyed;
    public boolean resumed;
    public boolean foreground;
    public boolean releasing;
    public boolean restartPending;
    public boolean recoveryMode;
    public boolean pendingRefresh;
    public boolean modalBlocked;
    public boolean installRequested;
    public boolean policySwitching;
    public boolean policySwitchPending;
    public boolean runtimeStarted;
    public boolean showingPermissions;
    public boolean consentShown;
    /** The notice binding this screen gave the runtime, released when the screen is destroyed. */
    private app.update.BitMatrix noticeBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyWindowFlags();
        mainHandler = new Handler(Looper.getMainLooper());
        executor = Executors.newSingleThreadExecutor();
        settings = new LegalAcceptanceStore(this);
        refreshTheme();
        controller = new CastSettingsController(this, 0);
        dialogHelper = new UpdateDialogBuilder(this, controller);
        serviceRegistry = new LegalDialogController(this, mainHandler, new app.legal.LegalContentLoader(this), diagnosticLog, controller);
        permissionFlow = new RequestTracker(controller);
        mainThreadQueue = new TaskQueue(mainHandler);
        networkMonitor = new ComponentHolder(this, mainThreadQueue, controller);
        discovery = new CastReceiverSupport((Object) controller);
        upgradeHandler = new UpgradeResultHandler(this);
        shortLinks = new ShortLinkCache(settings, new ShortLinkStore(settings), executor, upgradeHandler,
                new analytics.AnalyticsListener2(), new ShortLinkLogger(diagnosticLog));
        appUpdater = updateManager = new AppUpdater(this, settings, mainHandler, diagnosticLog, upgradeHandler);
        startupCoordinator = new IdleTimer(this, mainHandler, executor, new DelayedActivityTask(this, sessionGeneration, 1));
        deviceName = storedDeviceName();
        mainView = new CastHomeView(this);
        mainView.setController(controller);
        mainView.setDeviceName(deviceName);
        homeView = mainView;
        loadingView = (CastStatusPanel) mainView.castPanel.bodyView;
        SessionRegistry.tracker = receiverSession;
        setContentView(mainView);
        // Keeps D-pad focus on the stage while it is visible and no panel is open.
        focusGuard = new View(this);
        focusGuard.setFocusable(true);
        addContentView(focusGuard, new FrameLayout.LayoutParams(1, 1));
        mainHandler.post(new MainActivityAction(this, 8));
        ReporterHolder.getReporter().trackAppOpened();
        ReporterHolder.getReporter().trackScreenViewed("home");
        continueStartup();
    }

    /** Shows the consent dialog until the legal documents are accepted, then continues the launch. */
    public void continueStartup() {
        if (destroyed || isFinishing()) return;
        if (settings.hasValidAcceptance()) {
            continueLaunch();
            return;
        }
        showLegalDialog();
    }

    /** Runs once consent is given: the receiver, the background discovery service and the update check. */
    public void continueLaunch() {
        if (destroyed || isFinishing()) return;
        consentShown = false;
        // The consent dialog has done its part once the launch continues.
        if (legalCache != null) legalCache.dismiss();
        startReceiver();
        discovery.startDiscoveryService(true);
        if (updateManager != null) updateManager.checkForUpdate("app-start", false);
        scheduleStatusRefresh();
    }


    /** The stored custom name, else the device's own name. */
    public String storedDeviceName() {
        String name = ReceiverUiUtils.trimOrEmpty(settings.prefs.getString("custom_device_name", ""));
        if (name.isEmpty()) {
            try {
                name = DeviceIdentity.deviceId(this);
            } catch (Throwable e) {
                name = "蜡笔投屏";
            }
        }
        return name;
    }

    public static boolean isWifi(NetworkInfoCollector info) {
        return info != null && "WIFI".equalsIgnoreCase(String.valueOf(info.networkType));
    }

    /** The consent dialog: accepting continues the launch, rejecting closes the app. */
    public void showLegalDialog() {
        if (destroyed || isFinishing()) return;
        if (updateChecker != null) updateChecker.cancel();
        UpdateRequest legalState = settings.loadLegalState(LegalUrls.defaultLocale());
        updateChecker = new UpdateCheckTask(legalState);
        if (legalCache == null) legalCache = new LegalCache(this, theme);
        updatePrompt = legalCache;
        boolean blocking = legalState.async && legalState.cache == null;
        legalCache.showConsentDialog(1, legalState.session.id, !blocking, new Consent(this, updateChecker, legalState));
        // Once the documents of the locale are loaded, the dialog is shown again, ready to accept.
        if (blocking) LegalManager.runIfReady(legalState.locale, new app.task.MultiTaskRunnable(this, mainThreadQueue, updateChecker, legalState, 7));
    }

    /**
     * The answer to the consent dialog of one check: confirm stores the acceptance and continues
     * the launch (result 0), decline closes the app (result 4); the links open the documents.
     */
    public static final class Consent implements ConsentListener {
        public final MainActivity activity;
        public final UpdateCheckTask task;
        public final UpdateRequest request;

        public Consent(MainActivity activity, UpdateCheckTask task, UpdateRequest request) {
            this.activity = activity;
            this.task = task;
            this.request = request;
        }

        public Runnable result(int code) {
            return new EventTask(new PlaybackAdapter(0, activity, task, activity.mainThreadQueue), code, task, 5);
        }

        @Override
        public void prepare() {
            if (activity.isFinishing() || !task.isOpen()) return;
            Callback callback = LegalManager.getCache(activity);
            Runnable failed = new MainActivityAction(activity, 11);
            task.execute(activity.settings, activity.upgradeHandler.installedVersionCode(), System.currentTimeMillis(),
                    callback, result(0), result(4), failed);
        }

        @Override
        public void stop() {
            if (activity.isFinishing()) return;
            task.cancel();
            activity.legalCache.dismiss();
            result(4).run();
        }

        @Override
        public void stepBackward() {
            activity.serviceRegistry.openLegal(request, 1);
        }

        @Override
        public void stepForward() {
            activity.serviceRegistry.openLegal(request, 2);
        }
    }

    public boolean isRuntimeReady() {
        return !destroyed && !isFinishing() && settings != null && settings.hasValidAcceptance();
    }

    public boolean canShowDialogs() {
        return !destroyed && !isFinishing() && getWindow() != null;
    }

    /** Starts the receiver runtime with this device's settings and follows its state. */
    public void startReceiver() {
        if (runtimeStarted || !isRuntimeReady()) return;
        runtimeStarted = true;
        runtime = ReceiverRuntime.INSTANCE;
        sessionGeneration++;
        upgradeHandler.generation = sessionGeneration;
        if (homeHost == null) homeHost = new BackgroundSession(this, "main-projection");
        runtime.releasePlaybackListener("main-activity", homeHost);
        // The receiver's notices (such as a quality-enhancement fallback) are shown on the home screen.
        synchronized (runtime) {
            noticeBinding = new app.update.BitMatrix(this, mainThreadQueue);
            runtime.deviceBinding = noticeBinding;
        }
        if (stateForwarder != null) runtime.removeListener(stateForwarder);
        stateForwarder = new ResultForwarder(this, sessionGeneration);
        runtime.addListener(stateForwarder);
        runtime.start(this, ReceiverUiUtils.createReceiverConfig(this, settings));
        if (foreground) runtime.onAppForeground("main-activity");
        startNetworkProbe();
        updateStatusViews();
    }

    /**
     * The legal state changed (the documents arrived, or a re-acceptance is due): the consent
     * check runs again, and the launch continues once it is given.
     */
    public void startNetworkSession() {
        continueStartup();
    }

    /** Collects the network state in the background; the result comes back through the upgrade handler. */
    public void startNetworkProbe() {
        if (destroyed) return;
        PendingStartTask task = new PendingStartTask(executor, upgradeHandler, new ActivityConfigSource(this), upgradeHandler);
        CodecFactory probe = new CodecFactory(task);
        task.owner = probe;
        executor.execute(new DispatchRunnable(task, probe, 7));
    }

    public void refreshConnection() {
        if (destroyed || isFinishing()) return;
        if (runtime == null) {
            startReceiver();
        } else {
            runtime.refreshPublisher("manual");
        }
        startNetworkProbe();
        updateStatusViews();
    }

    public void runOnStage(Runnable action) {
        if (mainView != null) {
            mainView.post(action);
        } else {
            mainHandler.post(action);
        }
    }

    public void postToRuntime(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    public void enterIdle(boolean animate) {
        restartPending = true;
        sessionGeneration++;
        mainHandler.postDelayed(new DelayedActivityTask(this, sessionGeneration, 1), animate ? 300L : 0L);
    }

    public void showIdleScreen() {
        hideOverlay(false);
        updateStatusViews();
    }

    /** Shows the device name and the runtime state on the status panel. */
    public void updateStatusViews() {
        if (mainView == null) return;
        mainView.setDeviceName(deviceName);
        CastStatusPanel panel = (CastStatusPanel) mainView.castPanel.bodyView;
        if (runtime == null) {
            panel.statusText = isRuntimeReady() ? "启动中" : "等待同意协议";
            panel.statusColor = 0xffff8a24;
        } else {
            PlaybackEvent event = runtime.currentState();
            // A retryable error state means content is on screen (see PlaybackActivity.applyPlaybackState).
            if (event != null && event.state != null && event.state.overlay != null && event.state.overlay.retryable) {
                panel.statusText = "正在投屏";
                panel.statusColor = 0xff3b82f6;
            } else {
                panel.statusText = "投屏服务已就绪";
                panel.statusColor = 0xff22c55e;
            }
        }
        panel.updateStatus();
        mainView.setServiceRefreshVisible(runtime != null);
        // A claimed pairing ticket is replaced by a new one, which the QR then shows.
        applyCastCode(networkInfo);
    }

    public void scheduleStatusRefresh() {
        mainHandler.removeCallbacks(statusRefresh);
        if (!destroyed) mainHandler.postDelayed(statusRefresh, 5000L);
    }

    public final Runnable statusRefresh = new MainActivityAction(this, 1);

    public void scheduleRuntimeRefresh(boolean immediate) {
        if (!isRuntimeReady()) {
            pendingRefresh = true;
            return;
        }
        mainHandler.postDelayed(new MainActivityAction(this, 0), immediate ? 0L : 1000L);
    }

    public void onHomeStatusChanged(PlaybackEvent state) {
        if (destroyed) return;
        updateStatusViews();
    }

    public void applyNetworkInfo(NetworkInfoCollector info) {
        networkInfo = info;
        if (mainView == null) return;
        showNetworkStatus(info);
        applyCastCode(info);
    }

    /**
     * The network panel: red without a network; for Wi-Fi its name (orange while the name cannot
     * be read without the location permission) and band; green for a wired or other network.
     */
    public void showNetworkStatus(NetworkInfoCollector info) {
        NetworkStatusView view = (NetworkStatusView) mainView.castPanel.titleView;
        String type = info == null ? "NONE" : String.valueOf(info.networkType);
        String band = info == null || info.frequencyText == null ? "" : String.valueOf(info.frequencyText);
        if ("NONE".equalsIgnoreCase(type)) {
            view.bind(2, "未连接网络", "当前网络", "", "请先将电视连接到网络");
        } else if (isWifi(info)) {
            if (hasWifiSsid()) {
                view.bind(4, String.valueOf(info.startedAt).replace("\"", ""), "当前 WiFi", band, null);
            } else {
                view.bind(3, "WiFi", "当前网络", band, "允许位置权限后可显示 WiFi 名称");
            }
        } else {
            view.bind(4, "ETHERNET".equalsIgnoreCase(type) ? "有线网络" : "已连接网络", "当前网络", "", null);
        }
    }

    /** Shows the cast code and the QR payload of the current network. */
    public void applyCastCode(NetworkInfoCollector info) {
        if (mainView == null || info == null) return;
        String address = info.recordId == null ? "" : String.valueOf(info.recordId);
        String code = address.replace(".", "");
        mainView.setCastCode(code);
        String directed = directedQrPayload();
        mainView.setQrPayload(directed != null ? directed : code.isEmpty() ? "" : ShortLinkConfig.BASE_URL + "?code=" + code);
    }

    /**
     * In directed mode (定向发布) the QR carries the pairing page with the receiver's current ticket
     * (ReceiverRuntime.getPublishInfo), through the short-link cache; it is renewed before the
     * ticket runs out. Null in LAN mode or while the receiver's HTTP side is not ready.
     */
    public String directedQrPayload() {
        mainHandler.removeCallbacks(qrRefresh);
        if (runtime == null) return null;
        PublishInfo info = runtime.getPublishInfo();
        if (!"directed".equals(info.mode) || !info.httpReady || info.location.isEmpty()) return null;
        // The pairing pages are on the receiver's HTTP server, at the primary address it publishes (detail).
        cast.extension.PlayerHandle service = runtime.currentService();
        cast.extension.DlnaHttpServer server = service == null ? null : service.httpServer;
        if (server == null) return null;
        String link = "http://" + cast.extension.DlnaHttpServer.hostPort(server.getPort(), info.detail) + "/pair/v2/open?ticket=" + info.location;
        ShortLinkRecord record = new ShortLinkRecord(info.location, info.detail, link, info.mode, info.httpReady, "", info.bootId);
        long refresh = record.refreshDelay(System.currentTimeMillis());
        if (refresh >= 0L) mainHandler.postDelayed(qrRefresh, refresh);
        return shortLinks.resolve(record);
    }

    public final Runnable qrRefresh = new Runnable() {
        @Override
        public void run() {
            applyCastCode(networkInfo);
        }
    };

    public void clearCastCode() {
        if (mainView == null) return;
        mainView.setCastCode("");
        mainView.setQrPayload("");
    }

    public void applyDisplayMode(int mode) {
        displayMode = mode;
        if (mainView != null) mainView.setVisibility(mode == 0 ? View.VISIBLE : View.VISIBLE);
    }

    public void showNotice(String message, boolean longDuration) {
        if (message != null) showToast(message, longDuration);
        updateStatusViews();
    }

    public void stopPlayback() {
        if (runtime != null) runtime.stopForShellClosing("consent-withdrawn");
        runtimeStarted = false;
    }

    /** A manual republish ended: the menu is usable again and the outcome is shown. */
    @Override
    public void onRepublished(boolean published) {
        modalBlocked = false;
        if (settingsBuilder != null) settingsBuilder.setBusy(false);
        if (destroyed) return;
        showToast(published ? "投屏服务已重新发布" : "重新发布失败，请检查网络后重试", true);
        updateStatusViews();
    }

    public void refreshHome() {
        finish();
    }

    public void hideLoading() {
        updateStatusViews();
    }

    public boolean isStageVisible() {
        return mainView != null && mainView.getVisibility() == View.VISIBLE && overlayView == null;
    }

    public void hideOverlay(boolean keepFocus) {
        View overlay = overlayView;
        overlayView = null;
        if (overlay != null && overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        if (mainView != null) mainView.hideOverlay();
        if (!keepFocus) restoreFocus();
    }

    public void restoreOverlay(String focusLabel) {
        if (mainView != null) mainView.showOverlay();
        // The settings page is built again so that its rows show the stored values (a publish
        // mode is saved only once its switch applied), with the focus on the row of focusLabel.
        if (overlayDialog != null && overlayDialog.isShowing() && "投屏设置".equals(overlayTitle)) {
            overlayDialog.dismiss();
            showSettingsPage();
            ViewGroup rows = (ViewGroup) ((ViewGroup) overlayView).getChildAt(1);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                if (((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString().equals(focusLabel)) row.requestFocus();
            }
            return;
        }
        restoreFocus();
    }

    public void hideProjectionPanel() {
        if (projectionView != null && projectionView.getParent() instanceof ViewGroup) {
            ((ViewGroup) projectionView.getParent()).removeView(projectionView);
        }
        projectionView = null;
        restoreFocus();
    }

    /** The settings menu: the settings page, permissions, system info, about, republish and the device name. */
    public void showSettingsOverlay() {
        if (!canShowDialogs()) return;
        if (mainView != null) mainView.showOverlay();
        MediaItemCard card = new MediaItemCard(controller, settings);
        card.addMenuRow("投屏设置", 2);
        card.addMenuRow("设备名称", 9);
        card.addMenuRow("重新发布投屏服务", 8);
        card.addMenuRow("WiFi 名称权限", 3);
        card.addMenuRow("后台保活", 4);
        card.addMenuRow("悬浮窗权限", 5);
        card.addMenuRow("通知权限", 6);
        card.addMenuRow("系统信息", 0);
        card.addMenuRow("关于我们", 1);
        showCard(card, "设置");
    }

    /** The settings page: playback switches whose values come from the settings store. */
    public void showSettingsPage() {
        if (!canShowDialogs()) return;
        MediaItemCard card = new MediaItemCard(controller, settings);
        card.addPickerRow("发布方式", 0, settings.lanSearchMode(), PublishMode.values());
        card.addPickerRow("播放器", 1, settings.preferredPlayerRoute(), PlayerType.values());
        card.addPickerRow("视频播放结束后", 2, settings.videoEndBehavior(), EndAction.values());
        card.addToggleRow("画质增强", 2, settings.isVideoQualityEnhancementEnabled());
        card.addToggleRow("开机自启动", 3, settings.isBootAutostartEnabled());
        showCard(card, "投屏设置");
    }

    public void showCard(MediaItemCard card, String title) {
        LinearLayout layout = createDialogLayout();
        layout.addView(ReceiverUiUtils.createTitleText(this, title, theme));
        layout.addView(card.list);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(layout).create();
        card.dialog = dialog;
        overlayDialog = dialog;
        overlayTitle = title;
        UpdateDialogBuilder.bindBackKey(dialog);
        settingsBuilder = new ExtensionDetailView(layout, null);
        overlayView = layout;
        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface d) {
                if (overlayView == layout) overlayView = null;
                onSettingsDialogClosed();
            }
        });
        presentDialogAt(dialog, layout, dialogWidth());
        if (card.list.getChildCount() > 0) card.list.getChildAt(0).requestFocus();
    }

    public void showSupportOverlay() {
        if (mainView != null) mainView.setSupportOverlayVisible(true);
    }

    /** Opens the full-screen cast guide. */
    public void openHelp() {
        if (projectionView != null) return;
        projectionView = new ProjectionView(this);
        projectionView.controller = controller;
        projectionView.receiverName = deviceName;
        addContentView(projectionView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        projectionView.requestFocus();
    }

    public void openPanel(int panel) {
        if (panel == 1) {
            controller.showPermissionRationale(1, 0);
        } else {
            openHelp();
        }
    }

    public void runDefaultMenuAction() {
        openHelp();
    }

    public void restoreFocus() {
        if (mainView != null) mainView.requestFocus();
    }

    public void onSettingsDialogClosed() {
        applyWindowFlags();
        restoreFocus();
    }

    public void afterDetailsDismissed() {
        restoreFocus();
    }

    public void applyWindowFlags() {
        Window window = getWindow();
        if (window == null) return;
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void refreshTheme() {
        theme = Theme.current();
        palette = theme;
        themePalette = theme;
        if (mainView != null) mainView.applyTokens(theme);
    }

    // ---- settings ----

    public static void setDiscoveryPolicy(MainActivity activity, PublishMode mode) {
        ReceiverRuntime runtime = activity.runtime;
        if (runtime != null) {
            // The receiver switches its visibility off the main thread; PlayerTaskRunnable 23 then
            // saves the mode (only if the switch applied) and reports it.
            app.cast.CastReceiver shell;
            synchronized (runtime) {
                shell = runtime.runtimeShell;
            }
            activity.policySwitching = true;
            // The result runs once, through the queue's pending mark.
            TaskQueue resultQueue = new TaskQueue(activity.mainThreadQueue);
            resultQueue.pending = true;
            activity.executor.execute(new app.cache.net.VisibilityTask(runtime, mode.getPriority(),
                    activity.settings.lanSearchMode().getPriority(), shell,
                    new PlaybackAdapter(0, activity, resultQueue, mode)));
            return;
        }
        activity.settings.prefs.delegate.edit().putString("lan_search_mode", mode.label).apply();
        activity.clearCastCode();
        activity.applyCastCode(activity.networkInfo);
    }

    public static void setPlayerRoute(MainActivity activity, PlayerType type) {
        activity.settings.prefs.delegate.edit().putString("preferred_player_route", type.label).apply();
        // The running receiver takes the new player for the next media.
        if (activity.runtime != null) activity.runtime.start(activity, ReceiverUiUtils.createReceiverConfig(activity, activity.settings));
    }

    public static void setVideoEndBehavior(MainActivity activity, EndAction action) {
        activity.settings.prefs.delegate.edit().putString("video_end_behavior", action.label).apply();
        // The running receiver takes the new behaviour for the next media.
        if (activity.runtime != null) activity.runtime.start(activity, ReceiverUiUtils.createReceiverConfig(activity, activity.settings));
    }

    // ---- permissions ----

    public boolean hasLocationPermission() {
        if (Build.VERSION.SDK_INT < 23) return true;
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT < 33) return true;
        return checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasWifiSsid() {
        NetworkInfoCollector info = networkInfo;
        if (info == null || info.startedAt == null) return false;
        String ssid = String.valueOf(info.startedAt);
        return !ssid.isEmpty() && !"<unknown ssid>".equals(ssid);
    }

    public boolean isLocationEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return false;
        if (Build.VERSION.SDK_INT >= 28) return manager.isLocationEnabled();
        return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The state of a capability: 1 held, 3 still to ask for, 4 unknown, 5 not offered on this
     * system. Capabilities: 1 Wi-Fi name (location), 2 background keep-alive, 3 overlay,
     * 4 notifications.
     */
    public int permissionStatusCode(int capability) {
        switch (capability) {
            case 1:
                return hasLocationPermission() ? 1 : 3;
            case 2:
                if (Build.VERSION.SDK_INT < 23) return 5;
                return ReceiverUiUtils.isBatteryUnrestricted(this) ? 1 : 3;
            case 3:
                if (Build.VERSION.SDK_INT < 23) return 5;
                return Settings.canDrawOverlays(this) ? 1 : 3;
            case 4:
                if (Build.VERSION.SDK_INT < 33) return 5;
                return hasNotificationPermission() ? 1 : 3;
            default:
                return 4;
        }
    }

    public boolean isPermissionSettingsRequired(int capability) {
        if (capability == 0) return false;
        return settings.prefs.delegate.getBoolean("permission_settings_required_"
                + ReceiverConstants.capabilityName(capability).toLowerCase(Locale.ROOT), false);
    }

    public void requestPermission(int capability) {
        if (permissionFlow.begin(capability)) {
            controller.showPermissionRationale(capability, 0);
        }
    }

    public boolean requestPermissionsCompat(String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT < 23) return false;
        try {
            requestPermissions(permissions, requestCode);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mainHandler.post(new DispatchTask(requestCode, 3, this));
    }

    public boolean openAppSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Asks for the location permission once the Wi-Fi name is needed and cannot be read without it. */
    public void showLocationPrompt() {
        if (showingPermissions || hasLocationPermission() || !isRuntimeReady()) return;
        if (!isWifi(networkInfo)) return;
        showingPermissions = true;
        controller.showPermissionRationale(1, 0);
    }

    public void maybeRequestWifiPermission() {
        if (isWifi(networkInfo) && !hasWifiSsid() && !hasLocationPermission()
                && !isPermissionSettingsRequired(1)) {
            permissionFlow.begin(1);
        }
    }

    // ---- view helpers ----

    public int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    public int dialogWidth() {
        int width = getResources().getDisplayMetrics().widthPixels;
        return Math.min(dp(560), width <= 0 ? dp(560) : width * 9 / 10);
    }

    public TextView createLabel(String text, int sp, boolean bold, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        if (bold) view.getPaint().setFakeBoldText(true);
        return view;
    }

    /** A focusable button; the primary one is filled with the accent colour. */
    public TextView createButton(String text, boolean primary) {
        TextView button = createLabel(text, 17, true, primary ? theme.buttonTextColor : theme.textColor);
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        button.setClickable(true);
        button.setPadding(dp(18), dp(10), dp(18), dp(10));
        button.setBackground(roundedBackground(this, primary ? theme.buttonColor : theme.panelColor, 0, theme.buttonBorderColor, dp(1)));
        button.setOnFocusChangeListener(new ButtonFocus(this, primary));
        return button;
    }

    public TextView createDialogButton(String text, boolean primary) {
        return createButton(text, primary);
    }

    public LinearLayout createDialogLayout() {
        return ReceiverUiUtils.createCardLayout(this, dialogWidth(), theme);
    }

    public LinearLayout createDialogRoot() {
        LinearLayout root = createDialogLayout();
        root.setPadding(dp(28), dp(24), dp(28), dp(20));
        return root;
    }

    public void setStrikeText(TextView view, boolean strike) {
        int flags = view.getPaintFlags();
        view.setPaintFlags(strike ? flags | Paint.STRIKE_THRU_TEXT_FLAG : flags & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    public void showToast(String message, boolean longDuration) {
        hideToast();
        toast = Toast.makeText(this, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }

    public void hideToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    public static LinearLayout createRowLayout(MainActivity activity) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        return row;
    }

    public static LinearLayout.LayoutParams buttonLayoutParams(MainActivity activity) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, activity.dp(46), 1f);
        params.setMargins(activity.dp(6), 0, activity.dp(6), 0);
        return params;
    }

    /** Shows the dialog with the layout as its content, the window sized to the given width. */
    public static void presentDialogAt(AlertDialog dialog, LinearLayout layout, int width) {
        dialog.show();
        ReceiverUiUtils.applyTransparentWindow(dialog.getWindow(), layout, width);
    }

    public static void presentDialog(Dialog dialog, LinearLayout layout) {
        dialog.show();
        ReceiverUiUtils.applyTransparentWindow(dialog.getWindow(), layout, -2);
    }

    public static void showDialog(AlertDialog dialog, LinearLayout layout, int width) {
        presentDialogAt(dialog, layout, width);
    }

    public static Drawable roundedBackground(Context context, int fill, int radius, int border, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        float density = context.getResources().getDisplayMetrics().density;
        drawable.setCornerRadius(radius > 0 ? radius : 10f * density);
        if (stroke > 0) drawable.setStroke(stroke, border);
        return drawable;
    }

    /** Left and right move focus between the two views. */
    public static void linkFocus(TextView first, TextView second) {
        if (first.getId() == View.NO_ID) first.setId(View.generateViewId());
        if (second.getId() == View.NO_ID) second.setId(View.generateViewId());
        first.setNextFocusRightId(second.getId());
        second.setNextFocusLeftId(first.getId());
    }

    // ---- lifecycle ----

    @Override
    protected void onStart() {
        super.onStart();
        foreground = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        foreground = true;
        // The updater confirms and starts an install only while the home screen is in front.
        if (appUpdater != null) appUpdater.active = true;
        applyWindowFlags();
        if (runtime != null) runtime.onAppForeground("main-activity");
        mainHandler.post(new MainActivityAction(this, 9));
        // A package-installer result that arrived while the app was in the background.
        String installResult = settings.consumeInstallResult();
        if (!installResult.isEmpty() && appUpdater != null) appUpdater.handleInstallerStatus(installResult);
        if (runtime != null) refreshConnection();
    }

    @Override
    protected void onPause() {
        resumed = false;
        if (appUpdater != null) appUpdater.active = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        foreground = false;
        if (runtime != null) runtime.onAppBackground("main-activity");
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && projectionView != null) {
            hideProjectionPanel();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showSettingsOverlay();
            return true;
        }
        // Down on the home screen opens the guide (the hint line says so), unless the focus can move down.
        View focused = getCurrentFocus();
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && projectionView == null && isStageVisible()
                && (focused == null || focused == focusGuard || focused.focusSearch(View.FOCUS_DOWN) == null)) {
            openHelp();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        releasing = true;
        mainHandler.removeCallbacksAndMessages(null);
        hideToast();
        if (legalCache != null) legalCache.dismiss();
        if (runtime != null && homeHost != null) runtime.removePlaybackListener("main-activity", homeHost);
        if (runtime != null && stateForwarder != null) runtime.removeListener(stateForwarder);
        if (runtime != null && noticeBinding != null) {
            synchronized (runtime) {
                if (runtime.deviceBinding == noticeBinding) runtime.deviceBinding = null;
            }
        }
        if (appUpdater != null) appUpdater.shutdown();
        if (overlayDialog != null) overlayDialog.dismiss();
        if (supportDialog != null) supportDialog.dismiss();
        if (networkDialog != null) networkDialog.dismiss();
        if (executor != null) executor.shutdownNow();
        super.onDestroy();
    }

    /** Button focus: the focused button takes the focused colours of the theme. */
    static final class ButtonFocus implements View.OnFocusChangeListener {
        final MainActivity activity;
        final boolean primary;

        ButtonFocus(MainActivity activity, boolean primary) {
            this.activity = activity;
            this.primary = primary;
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            Theme theme = activity.theme;
            int fill = hasFocus ? theme.focusedButtonColor : (primary ? theme.buttonColor : theme.panelColor);
            int border = hasFocus ? theme.focusedButtonBorderColor : theme.buttonBorderColor;
            view.setBackground(roundedBackground(activity, fill, 0, border, activity.dp(hasFocus ? 2 : 1)));
            ((TextView) view).setTextColor(hasFocus ? theme.focusedButtonTextColor : (primary ? theme.buttonTextColor : theme.textColor));
        }
    }
}
