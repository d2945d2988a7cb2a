/*
 * Receives cast media on an Android device by tying a PlaybackSession, the active DlnaSession and
 * the player, overlay and image views together, and turning player callbacks into receiver-state
 * updates and route decisions. Settings and the receiver state are immutable snapshots swapped
 * under the receiver's monitor. receiverState changes only through Transformer actions in
 * updateStateGuarded, which also hands the result to the state listener. Player routes come from a
 * RouteSelector that routeSelector() builds lazily; switchRoute, tryFallback, the self-live logic
 * and restoreOriginalRoute move between routes, and handleSwitchState confirms a pending switch
 * from later player states. Generation counters (mediaGeneration, attachmentId, routeSequence and
 * the session's mediaGeneration) let work done outside the lock detect that it went stale, and the
 * expected call order is construction, then start or attachToView, then release.
 */
package app.cast;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;
import app.log.LogText;
import com.pelvilia.receiver.player.rtspnative.NativeRtspAdapterProvider;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;

import app.cache.net.DlnaSession;
import app.cache.net.MediaSpan;
import app.cache.net.ReceiverTask;
import app.cache.net.RtspEventHandler;
import app.cache.net.RuntimeSessionBridge;
import app.capability.BackpressureEvent;
import app.capability.SourceOptions;
import app.capability.CanvasState;
import app.capability.DecoderStats;
import app.capability.CapabilityConfig;
import app.capability.PlaybackStats;
import app.capability.ErrorCategory;
import app.capability.LiveTuning;
import app.capability.MediaSource2;
import app.capability.MediaType;
import app.capability.PlaybackRequest;
import app.capability.PlaybackSession;
import app.capability.PlaybackSnapshot;
import app.capability.PlayerAdapter;
import app.capability.PlayerListener;
import app.capability.QualityEnhancementState;
import app.capability.ServiceModule;
import app.capability.SessionFlags;
import app.capability.StreamReport;
import app.capability.StreamStats;
import app.capability.ViewportConfig;
import app.task2.DispatchTask;
import app.cast.timer.PointerOverlayView;
import app.cast.timer.TaskRunnable;
import app.discovery.ServiceDiscoveryState;
import snapshot.InfoSnapshot;
import app.image.ImageRenderer;
import app.info.ActionTask;
import errors.PlaybackError;
import app.settings.LoadLimiter;
import app.options.CastOptions;
import app.overlay.OverlayRootView;
import app.playback.ModeTracker;
import app.playback.PlaybackAdapter;
import app.player.ui.PlayerView;
import com.pelvilia.receiver.player.rtspnative.PlaybackListener;
import app.legal.ManifestIndex;
import app.task.OverlayMessage;
import app.update.BitMatrix;
import app.update.ShortLinkLogger;
import cast.extension.CastHelpers;
import cast.extension.PlayerHandle;
import cast.route.AdapterProvider;
import cast.route.Eligibility;
import cast.route.FallbackDecision;
import cast.route.RouteSelector;
import fenribex.SyncEngine;
import player.legacy.LegacyPlayerUtils;
import receiver.support.ReceiverSupport;

import java.util.Locale;
import java.util.Objects;

public final class CastReceiver implements PlayerListener {
    /**
     * routeSelector() fills this when it is null and then returns it. setBrowserModule throws once
     * it is set. Code that dereferences it directly calls routeSelector() first so that it is
     * non-null.
     */
    public RouteSelector routeRegistry;
    /**
     * Set while prewarmRoute runs, so a second concurrent or nested prewarm returns without doing
     * work. The finally block in prewarmRoute clears it again.
     */
    public boolean releasing;
    public PlayerView videoView;
    public SyncEngine imageOwner;
    public boolean completedReplay;
    public ImageRenderer imageSurface;
    public OverlayRootView overlayView;
    public PointerOverlayView overlaySink;
    /**
     * Bumped by attachToView and detachFromView under the monitor. Work done outside the lock,
     * such as adding views, binding the player or updating overlays, compares its captured value
     * with this one to detect that a newer attach or a detach has happened.
     */
    public long attachmentId;
    /**
     * Uri last passed to updateOverlayMedia. An equal uri, null included, skips resetting the
     * overlays.
     */
    public String lastAttachedUri;
    public DlnaSession activeMedia;
    public RtspEventHandler eventListener;
    /**
     * Generation of the service session. release bumps it, and isCurrentSession compares it with
     * the value that start, restartService and drainPendingWork captured. It is separate from
     * playerSession.mediaGeneration, which the fallback markers use.
     */
    public volatile long mediaGeneration;
    /**
     * closing and released are set together by release. closing also stops drainPendingWork from
     * running a deferred restart.
     */
    public boolean closing;
    public boolean released;
    /**
     * True while start or restartService owns the service session, between beginTransition and the
     * end of drainPendingWork. While it is set, release and setDeviceName queue their work instead
     * of touching the session.
     */
    public boolean transitioning;
    /**
     * A release that arrived during a transition. drainPendingWork runs releaseSession on it
     * before it considers any restart.
     */
    public CacheEntry pendingRelease;
    /**
     * Set by setDeviceName when the name changed during a transition. drainPendingWork then stops
     * and starts the session with the latest settings, unless the receiver is closing.
     */
    public boolean pendingRestart;
    /**
     * State waiting for delivery on the main thread, with stateObserver as its guard.
     * stateScheduled is true once a delivery runnable has been posted, so later off-thread updates
     * only replace these two fields.
     */
    public IdSequence pendingState;
    public boolean stateScheduled;
    /**
     * The pending route switch created by switchRoute, compared by identity. handleSwitchState,
     * the route timeout and restoreOriginalRoute act only on the instance still stored here.
     */
    public VideoFormat activeRoute;
    /**
     * Increased by resetRoute and by scheduleRouteTimeout. The timeout task is handed the value it
     * was scheduled with.
     */
    public long routeSequence;
    public ProjectionSession endpointRegistry;
    public BitMatrix statusListener;
    public ReplayState selfLiveRoute;
    /**
     * Null when the main looper can't be obtained. Callers that would post to it then run the work
     * on the current thread.
     */
    public final Handler mainHandler;
    public final LoadLimiter clock = new LoadLimiter();
    public EventSink stateSink = EventSink.NOOP;
    public SessionStore scalingMode = SessionStore.NOOP2;
    public IdSequence receiverState = IdSequence.create();
    public SessionFlags stateObserver = SessionFlags.EMPTY;
    /**
     * These are three markers, each a player-session generation plus a media uri; -1 and an empty
     * uri mean unset. markSystemFallback writes systemFallback, tryFallback writes
     * systemMainFallback and handleSwitchState writes switchSuccess. onSource and
     * playExternalMirror clear all three. A marker matches only while both its generation and its
     * uri equal those of the current media.
     */
    public volatile long systemFallbackGeneration = -1L;
    public volatile String systemFallbackUri = "";
    public volatile long systemMainFallbackGeneration = -1L;
    public volatile String systemMainFallbackUri = "";
    public volatile long switchSuccessGeneration = -1L;
    public volatile String switchSuccessUri = "";
    /**
     * Latest native RTSP status text. routeSelector writes the provider registration outcome,
     * selectSelfLiveRoute overwrites it with the eligibility reason, and resolveCapabilities
     * reports it.
     */
    public volatile String nativeRtspStatus = "";
    /**
     * Player-session generation for which notifyEnhancementFallback last ran. Each generation
     * therefore notifies at most once.
     */
    public long lastEnhancementFallbackGeneration = -1L;
    public final ModeTracker failureTracker = new ModeTracker();
    public final LiveFeedbackController healthMonitor = new LiveFeedbackController();
    public volatile LiveFeedbackSnapshot runtimeState = LiveFeedbackSnapshot.IDLE;
    /**
     * Listener objects that attachSession hands to the session's runtime. setSession and
     * attachSession clear them again on sessions that are no longer current.
     */
    public final PlaybackCallbacks surfaceListener = new PlaybackCallbacks(this);
    public final PlaybackCallbacks textureListener = new PlaybackCallbacks(this);
    public volatile long lastTotalCount = -1L;
    /**
     * Holds the item that playExternalMirror is installing, visible on that thread only. onSource
     * ignores that same item while the adapter kind is 6.
     */
    public final ThreadLocal<MediaSource2> currentMediaLocal = new ThreadLocal<>();
    /**
     * setBrowserModule replaces this value and refuses once routes exist; a null module becomes
     * ServiceModule.DEFAULTS.
     */
    public volatile ServiceModule browserSetting = ServiceModule.DEFAULTS;
    public final Context appContext;
    public ReceiverSettings settings;
    public final CastLog logger;
    public final PlaybackSession playerSession;
    /**
     * Runs the route timeout tasks. resetRoute cancels whatever is pending, and releasePlayback
     * shuts the runner down.
     */
    public final DelayedTaskRunner delayedTasks;

    /**
     * settings must be non-null, because settings.copy() dereferences it. context and
     * playerSession may be null: a null context leaves appContext null and the build info
     * undetected, and a null session is replaced by a new PlaybackSession. The caller's settings
     * object is kept unless a session id or merged build info had to be added; in that case a new
     * ReceiverSettings is built from the copy.
     */
    public CastReceiver(Context context, ReceiverSettings settings, PlaybackSession playerSession) {
        Handler handler;
        // Any Throwable while obtaining the main looper leaves mainHandler null instead of failing
        // construction.
        try {
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null) {
                handler = new Handler(mainLooper);
            } else {
                handler = null;
            }
        } catch (Throwable ignored) {
            handler = null;
        }
        mainHandler = handler;
        // Keeps the application context, which outlives any single Activity or View context it may
        // have been given.
        appContext = context == null ? null : context.getApplicationContext();
        ReceiverSettings copy = settings.copy();
        boolean changed = false;
        // An empty session id is filled with a device id. changed records that the copy now
        // differs, so a fresh ReceiverSettings is built at the end.
        if (settings.sessionId.length() == 0) {
            copy.setSessionId(LegacyPlayerUtils.createDeviceId(appContext));
            changed = true;
        }
        // Build facts are read from the installed package. With no context they stay at the
        // defaults of AppBuildInfoInput.
        AppBuildInfoInput detectedInput = new AppBuildInfoInput();
        AppBuildInfo detected;
        if (appContext == null) {
            detected = new AppBuildInfo(detectedInput);
        } else {
            Context applicationContext = appContext.getApplicationContext();
            if (applicationContext == null) {
                applicationContext = appContext;
            }
            String packageName = applicationContext.getPackageName();
            detectedInput.packageName = packageName;
            PackageManager packageManager = applicationContext.getPackageManager();
            // Label, debuggable flag and meta-data come from one lookup, and the version from a
            // second one. Each lookup has its own catch, so a failure in one keeps whatever the
            // other filled in, and any failure only leaves fields at their defaults.
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                CharSequence loadLabel = packageManager.getApplicationLabel(applicationInfo);
                detectedInput.appName = loadLabel == null ? "" : loadLabel.toString();
                // Debuggable packages report "debug"; every other package reports "release".
                detectedInput.buildType = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? "debug" : "release";
                Bundle bundle = applicationInfo.metaData;
                // metaData is null when the manifest declares no meta-data. The channel and build
                // fields then stay unset.
                if (bundle != null) {
                    detectedInput.channel = AppBuildInfo.bundleString(bundle, "com.jalrobex.labi.cast.receiver.APP_CHANNEL");
                    detectedInput.channelId = AppBuildInfo.bundleString(bundle, "com.jalrobex.labi.cast.receiver.APP_CHANNEL_ID");
                    detectedInput.channelName = AppBuildInfo.bundleString(bundle, "com.jalrobex.labi.cast.receiver.APP_CHANNEL_NAME");
                    detectedInput.legacyAlias = AppBuildInfo.bundleString(bundle, "com.jalrobex.labi.cast.receiver.APP_LEGACY_CHANNEL_ALIAS");
                    detectedInput.distribution = AppBuildInfo.bundleString(bundle, "com.jalrobex.labi.cast.receiver.APP_DISTRIBUTION");
                    detectedInput.buildId = AppBuildInfo.bundleString(bundle, "com.jalrobex.labi.cast.receiver.APP_BUILD_ID");
                    detectedInput.buildTime = AppBuildInfo.bundleString(bundle, "com.jalrobex.labi.cast.receiver.APP_BUILD_TIME");
                    detectedInput.gitCommit = AppBuildInfo.bundleString(bundle, "com.jalrobex.labi.cast.receiver.APP_GIT_COMMIT");
                }
            } catch (Throwable ignored) {
            }
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                detectedInput.versionName = packageInfo.versionName;
                // getLongVersionCode exists from API 28. Older releases use the int versionCode
                // field instead.
                long versionCode = Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode()
                        : packageInfo.versionCode;
                // The version code is clamped to fit an int. A long code of 4294967297 becomes
                // 2147483647, while 42 stays 42.
                detectedInput.versionCode = versionCode > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) versionCode;
            } catch (Throwable ignored) {
            }
            detected = new AppBuildInfo(detectedInput);
        }
        // Merging starts from the configured fields and then fills blanks from the detected
        // values.
        AppBuildInfo configured = settings.mediaOptions;
        // sdkVersion and the protocol version have no detected counterpart and are
        // always taken from configuration.
        AppBuildInfoInput mergedInput = new AppBuildInfoInput();
        mergedInput.packageName = configured.packageName;
        mergedInput.appName = configured.appName;
        mergedInput.versionName = configured.versionName;
        mergedInput.versionCode = configured.versionCode;
        mergedInput.buildType = configured.buildType;
        mergedInput.buildId = configured.buildId;
        mergedInput.buildTime = configured.buildTime;
        mergedInput.gitCommit = configured.gitCommit;
        mergedInput.channel = configured.channel;
        mergedInput.channelId = configured.channelId;
        mergedInput.channelName = configured.channelName;
        mergedInput.legacyAlias = configured.legacyAlias;
        mergedInput.distribution = configured.distribution;
        mergedInput.sdkVersion = configured.sdkVersion;
        mergedInput.protocolMajor = configured.protocolMajor;
        mergedInput.protocolMinor = configured.protocolMinor;
        // Values set by the host app win; detected package values only fill the gaps.
        mergedInput.packageName = AppBuildInfo.firstNonEmpty(mergedInput.packageName, detected.packageName);
        mergedInput.appName = AppBuildInfo.firstNonEmpty(mergedInput.appName, detected.appName);
        mergedInput.versionName = AppBuildInfo.firstNonEmpty(mergedInput.versionName, detected.versionName);
        // A versionCode of 0 counts as unset, so the detected code replaces it. For example,
        // configured 0 with detected 57 gives 57, while configured 3 keeps 3.
        mergedInput.versionCode = mergedInput.versionCode == 0 ? detected.versionCode : mergedInput.versionCode;
        mergedInput.buildType = AppBuildInfo.firstNonEmpty(mergedInput.buildType, detected.buildType);
        mergedInput.buildId = AppBuildInfo.firstNonEmpty(mergedInput.buildId, detected.buildId);
        mergedInput.buildTime = AppBuildInfo.firstNonEmpty(mergedInput.buildTime, detected.buildTime);
        mergedInput.gitCommit = AppBuildInfo.firstNonEmpty(mergedInput.gitCommit, detected.gitCommit);
        mergedInput.channel = AppBuildInfo.firstNonEmpty(mergedInput.channel, detected.channel);
        mergedInput.channelId = AppBuildInfo.firstNonEmpty(mergedInput.channelId, detected.channelId);
        mergedInput.channelName = AppBuildInfo.firstNonEmpty(mergedInput.channelName, detected.channelName);
        mergedInput.legacyAlias = AppBuildInfo.firstNonEmpty(mergedInput.legacyAlias, detected.legacyAlias);
        mergedInput.distribution = AppBuildInfo.firstNonEmpty(mergedInput.distribution, detected.distribution);
        AppBuildInfo merged = new AppBuildInfo(mergedInput);
        // If the merge added nothing, the configured build info is kept. The caller's settings
        // instance then survives unless the session id changed.
        if (!merged.equals(configured)) {
            copy.mediaOptions = merged;
            changed = true;
        }
        this.settings = changed ? new ReceiverSettings(copy) : settings;
        boolean autoStart = this.settings.autoStart;
        CastOptions logOutput = this.settings.retryPolicy;
        boolean verboseLogging = this.settings.verbose;
        int logCapacity = this.settings.maxLines;
        // CastLog's configuration is static, so these assignments apply process-wide and the
        // receiver constructed last wins. The timeout is floored at 100: maxLines 30 gives 100,
        // and 500 gives 500.
        CastLog.debugEnabled = autoStart;
        CastLog.filter = logOutput == null ? CastOptions.defaults() : logOutput;
        CastLog.diagnosticsEnabled = verboseLogging;
        CastLog.timeoutMs = Math.max(100, logCapacity);
        CastLog.ensureInstalled();
        CastLog.backend.applyConfig(CastLog.debugEnabled, CastLog.filter, CastLog.diagnosticsEnabled,
                CastLog.timeoutMs);
        logger = new CastLog(this.settings.autoStart);
        this.playerSession = playerSession == null ? new PlaybackSession() : playerSession;
        boolean hasTransportSetter;
        // Checks by reflection whether ExoPlayer's RtspMediaSource.Factory has
        // setRtspTransportStrategy(int). The flag is set to true before the lookup, so only the
        // catch path clears it, and any Throwable counts as absent.
        try {
            hasTransportSetter = true;
            RtspMediaSource.Factory.class.getMethod("setRtspTransportStrategy", int.class);
        } catch (Throwable ignored) {
            hasTransportSetter = false;
        }
        // Written under the session's monitor, the same lock this class holds when it reads
        // session fields such as imageRenderer.
        synchronized (this.playerSession) {
            this.playerSession.supportsTransportStrategy = hasTransportSetter;
        }
        // Pushes the initial enhancement flag, which is stored in settings as diagnosticsEnabled.
        // setVideoQualityEnhancement pushes later changes the same way.
        this.playerSession.setControlsLocked(this.settings.diagnosticsEnabled);
        // Registers this receiver for player callbacks. releasePlayback removes it again.
        this.playerSession.addListener(this);
        healthMonitor.setListener(new PlaybackCallbacks(this));
        delayedTasks = new DelayedTaskRunner(0);
    }

    /**
     * Tears down a view set in which any part may be null. Listeners and the player binding are
     * cleared before the view leaves its parent. The pointer overlay is removed and then torn
     * down. The view's content-overlay input dispatcher is cleared before the overlay itself is
     * released. This is used for old views, for views that lost an attach race, and on detach.
     */
    public static void releaseViews(PlayerView view, OverlayRootView overlay, PointerOverlayView pointerOverlay) {
        if (view != null) {
            view.setUserVisibleMessageListener(null);
            view.setPlaybackUiDiagnosticsListener(null);
            view.bindPlayer(null);
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        if (pointerOverlay != null) {
            if (pointerOverlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) pointerOverlay.getParent()).removeView(pointerOverlay);
            }
            pointerOverlay.teardown("released");
        }
        if (overlay != null) {
            if (view != null) {
                view.setContentOverlayInputDispatcher(null);
            }
            if (overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
            overlay.release();
        }
    }

    /**
     * States 1 and 6 count as inactive; 6 is the state checkNotReleased treats as released. state
     * must be non-null.
     */
    public static boolean isServiceActive(IdSequence state) {
        int value = state.state;
        return value != 1 && value != 6;
    }

    public static boolean isHttpMpegTs(MediaSource2 mediaItem) {
        if (mediaItem == null || mediaItem.uri == null || mediaItem.mimeType == null) {
            return false;
        }
        String uri = mediaItem.uri.trim().toLowerCase(Locale.ROOT);
        if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
            return false;
        }
        String mimeType = mediaItem.mimeType.trim().toLowerCase(Locale.ROOT);
        int mimeTypeSeparator = mimeType.indexOf(';');
        if (mimeTypeSeparator >= 0) {
            mimeType = mimeType.substring(0, mimeTypeSeparator).trim();
        }
        return "video/mp2t".equals(mimeType) || "video/vnd.dlna.mpeg-tts".equals(mimeType);
    }

    /**
     * Recognises the error that dlnaUnhealthyError builds: a FallbackDecision of kind 2 whose
     * detail is DLNA_SERVICE_UNHEALTHY. The cast assumes that a non-null state.error holds a
     * FallbackDecision.
     */
    public static boolean isDlnaUnhealthy(IdSequence state) {
        FallbackDecision error;
        if (state == null) {
            error = null;
        } else {
            error = (FallbackDecision) state.error;
        }
        return error != null && error.kind == 2 && "DLNA_SERVICE_UNHEALTHY".equals(error.detail);
    }

    /**
     * Builds a log line for an overlay message. Types 1, 2 and 3 map to SILENT, TOAST and
     * BLOCKING, and any other type prints "null". Example: type 2, key k and text t give
     * "level=TOAST key=k message=t".
     */
    public static String describeMessage(OverlayMessage message) {
        StringBuilder builder = new StringBuilder("level=");
        int level = message.type;
        return builder.append(level != 1 ? level != 2 ? level != 3 ? "null" : "BLOCKING" : "TOAST" : "SILENT")
                .append(" key=").append((String) message.key)
                .append(" message=").append((String) message.text).toString();
    }

    /**
     * Down means not healthy and with neither the publisher nor the HTTP server running. A null
     * status is not down, and a status with just one of the two running is only unhealthy.
     */
    public static boolean isServiceDown(StatusSnapshot status) {
        return status != null && !status.healthy && !status.publisherRunning && !status.httpRunning;
    }

    /**
     * Callers use a false result to post work to mainHandler. A null main looper yields false, and
     * only an exception while querying yields true.
     */
    public static boolean isMainThread() {
        // Reports the main thread when the looper cannot be queried.
        boolean mainThread = true;
        try {
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null && Looper.myLooper() == mainLooper) {
                return mainThread;
            }
            mainThread = false;
        } catch (Throwable ignored) {
        }
        return mainThread;
    }

    /**
     * Calls the static isRuntimeHealthy() by reflection. An absent method, a non-Boolean result or
     * any exception counts as unhealthy.
     */
    public static boolean isNativeRtspHealthy() {
        boolean healthy = false;
        try {
            Object result = NativeRtspAdapterProvider.class.getMethod("isRuntimeHealthy").invoke(null);
            if (result instanceof Boolean && (Boolean) result) {
                healthy = true;
            }
        } catch (Throwable ignored) {
        }
        return healthy;
    }

    public static boolean isRtsp(MediaSource2 mediaItem) {
        if (mediaItem == null) {
            return false;
        }
        if (mediaItem.type == MediaType.RTSP) {
            return true;
        }
        String uri = mediaItem.uri;
        return (uri == null ? "" : uri.toLowerCase(Locale.ROOT)).startsWith("rtsp://");
    }

    /**
     * Decides whether an RTSP item from this endpoint needs self-live handling. Third-party DLNA
     * endpoints, unsupported transports and non-RTSP media are excluded. Otherwise it qualifies if
     * the manufacturer contains live or rtsp, the transport contains rtsp, or the pairing code is
     * camera, screen or window. Manufacturer and transport are matched as substrings after
     * lowercasing, and the pairing code exactly. Example: manufacturer "LiveCam" with transport
     * "udp" gives true.
     */
    public static boolean requiresSelfLiveRoute(ReceiverEndpoint endpoint, MediaSource2 mediaItem) {
        if (endpoint == null || mediaItem == null) {
            return false;
        }
        if ("third-party-dlna".equals(endpoint.deviceName)) {
            return false;
        }
        if (!endpoint.isSupportedTransport()) {
            return false;
        }
        if (!isRtsp(mediaItem)) {
            return false;
        }
        String manufacturer = lowerOrEmpty(endpoint.manufacturer);
        String transport = lowerOrEmpty(endpoint.transport);
        String kind = lowerOrEmpty(endpoint.pairingCode);
        return manufacturer.contains("live")
                || manufacturer.contains("rtsp")
                || transport.contains("rtsp")
                || "camera".equals(kind)
                || "screen".equals(kind)
                || "window".equals(kind);
    }

    public static String lowerOrEmpty(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    /**
     * Appends the throwable's simple class name and message. Example: ("rtsp",
     * IOException("reset")) gives "rtsp throwable=IOException:reset". With no throwable, the
     * category comes back unchanged.
     */
    public static String withThrowable(String category, Throwable throwable) {
        return throwable != null
                ? LogText.builderOf(category, " throwable=").append(throwable.getClass().getSimpleName())
                .append(":").append(throwable.getMessage()).toString() : category;
    }

    /**
     * Produces the label used in route logs; the first matching reason wins, in this order.
     * Example: an RTSP item with automaticFallback true reports third-party-rtsp-policy, because
     * the RTSP check comes before the fallback flags.
     */
    public static String routeSource(boolean selfLive, boolean automaticFallback, boolean manualRestore,
            MediaSource2 mediaItem) {
        if (selfLive) {
            return "self-live-required";
        }
        if (isHttpMpegTs(mediaItem)) {
            return "http-mpeg-ts-policy";
        }
        if (isRtsp(mediaItem)) {
            return "third-party-rtsp-policy";
        }
        if (automaticFallback) {
            return "automatic-fallback-restore";
        }
        return manualRestore ? "user-manual-restore" : "media-generation-policy";
    }

    /**
     * The decision does not depend on status. isDlnaUnhealthy later recognises it by kind 2 and
     * its detail.
     */
    public static FallbackDecision dlnaUnhealthyError(StatusSnapshot status) {
        if (status != null) {
            status.lastError.length();
        }
        return new FallbackDecision(2, "DLNA_SERVICE_UNHEALTHY", false);
    }

    /**
     * Drops route if it is still the active one. Used when a route's trackInfo is no longer ready
     * or a switch attempt failed.
     */
    public final synchronized void clearRoute(VideoFormat route) {
        clearRouteIfActive(route, SessionFlags.EMPTY);
    }

    /**
     * Settings are immutable snapshots: a change copies them, edits the copy and publishes a new
     * ReceiverSettings under the monitor. An unchanged mode returns without logging, and the log
     * call runs after the lock is released.
     */
    public final void setPreferredRoute(int mode) {
        synchronized (this) {
            checkNotReleased();
            ReceiverSettings current = settings;
            if (current.retryCount == mode) {
                return;
            }
            ReceiverSettings candidate = current.copy();
            candidate.retryCount = mode;
            settings = new ReceiverSettings(candidate);
        }
        logger.debug("core-route", "preferred-player-route", "route=".concat(CastHelpers.rendererTypeName(mode)));
    }

    /**
     * Uses an identity comparison, so a route clears itself only while it is the active one and
     * its guard is ready. A stale timeout or a late callback for a replaced switch therefore
     * changes nothing. Returns whether the route was cleared.
     */
    public final synchronized boolean clearRouteIfActive(VideoFormat route, SessionFlags guard) {
        if (guard.isReady() && activeRoute == route) {
            resetRoute();
            return true;
        }
        return false;
    }

    public final synchronized void setProjectionSession(ProjectionSession registry) {
        endpointRegistry = registry;
    }

    /**
     * Binds session to the given overlay, pointer overlay and view, then checks under the monitor
     * that these are still the current ones. If the session or any view changed meanwhile, it
     * unbinds what it just bound and repeats with the latest session and views. It returns once a
     * pass binds the current set, or when the active session is null.
     */
    public final void bindViews(DlnaSession session, PlayerView view, OverlayRootView overlay,
            PointerOverlayView pointerOverlay) {
        DlnaSession latest;
        for (; session != null; session = latest) {
            session.setBridge(overlay, clock);
            session.setMetadata(pointerOverlay);
            PlayerHandle runtime = session.currentRuntime();
            if (runtime != null) {
                runtime.refreshView();
            }
            session.setMediaInfo(view);
            synchronized (this) {
                latest = activeMedia;
                if (session == latest && view == videoView && overlay == overlayView
                        && pointerOverlay == overlaySink) {
                    return;
                }
                view = videoView;
                overlay = overlayView;
                pointerOverlay = overlaySink;
            }
            // The session or the views changed meanwhile: unbind and retry with the latest ones.
            session.setBridge(null, clock);
            session.setMetadata(null);
            PlayerHandle staleRuntime = session.currentRuntime();
            if (staleRuntime != null) {
                staleRuntime.refreshView();
            }
            session.setMediaInfo(null);
        }
    }

    /**
     * Stores the scaling mode, with null becoming SessionStore.NOOP2, and applies it to the active
     * session outside the lock.
     */
    public final void setScalingMode(RuntimeSessionBridge bridge) {
        SessionStore mode = bridge;
        if (bridge == null) {
            mode = SessionStore.NOOP2;
        }
        DlnaSession session;
        synchronized (this) {
            scalingMode = mode;
            session = activeMedia;
        }
        applyScalingMode(session, mode);
    }

    /**
     * Wires the current session to the receiver's listeners, scaling mode, overlays and view. The
     * session work happens outside the monitor, so after binding it re-reads all five values. If
     * any of them changed, it undoes everything on this session and loops with the latest active
     * session. A session that is not the active one is first swapped for the active one, and a
     * null active session ends the loop.
     */
    public final void attachSession(DlnaSession session) {
        while (session != null) {
            SessionStore mode;
            PlayerView view;
            OverlayRootView overlay;
            PointerOverlayView pointerOverlay;
            synchronized (this) {
                DlnaSession current = activeMedia;
                if (session != current) {
                    session = current;
                    continue;
                }
                mode = scalingMode;
                view = videoView;
                overlay = overlayView;
                pointerOverlay = overlaySink;
            }
            // Both listener profiles are stored on the session first and then pushed to its
            // runtime, if one exists.
            PlaybackCallbacks surfaceCallbacks = session.primaryProfile = surfaceListener;
            PlayerHandle runtime = session.currentRuntime();
            if (runtime != null) {
                runtime.setSurfaceListener(surfaceCallbacks);
            }
            PlaybackCallbacks textureCallbacks = session.secondaryProfile = textureListener;
            PlayerHandle textureRuntime = session.currentRuntime();
            if (textureRuntime != null) {
                textureRuntime.setTextureListener(textureCallbacks);
            }
            session.setMode(mode);
            session.setBridge(overlay, clock);
            session.setMetadata(pointerOverlay);
            PlayerHandle viewRuntime = session.currentRuntime();
            if (viewRuntime != null) {
                viewRuntime.refreshView();
            }
            session.setMediaInfo(view);
            DlnaSession latest;
            synchronized (this) {
                latest = activeMedia;
                if (session == latest && mode == scalingMode && view == videoView && overlay == overlayView
                        && pointerOverlay == overlaySink) {
                    return;
                }
            }
            session.primaryProfile = null;
            PlayerHandle staleRuntime = session.currentRuntime();
            if (staleRuntime != null) {
                staleRuntime.setSurfaceListener(null);
            }
            session.secondaryProfile = null;
            PlayerHandle staleTextureRuntime = session.currentRuntime();
            if (staleTextureRuntime != null) {
                staleTextureRuntime.setTextureListener(null);
            }
            session.setMode(SessionStore.NOOP2);
            session.setBridge(null, clock);
            session.setMetadata(null);
            PlayerHandle staleViewRuntime = session.currentRuntime();
            if (staleViewRuntime != null) {
                staleViewRuntime.refreshView();
            }
            session.setMediaInfo(null);
            session = latest;
        }
    }

    /**
     * Applies mode, then re-checks under the lock, looping with the newest session and mode until
     * neither changes.
     */
    public final void applyScalingMode(DlnaSession session, SessionStore mode) {
        while (session != null) {
            session.setMode(mode);
            synchronized (this) {
                DlnaSession current = activeMedia;
                if (session == current && mode == scalingMode) {
                    return;
                }
                mode = scalingMode;
                session = current;
            }
        }
    }

    public final synchronized VideoFormat currentRoute() {
        return activeRoute;
    }

    public final synchronized void setEventSink(RuntimeSessionBridge sink) {
        stateSink = sink == null ? EventSink.NOOP : sink;
    }

    /**
     * Reads the player session's generation, media, state and adapter kind into a ManifestIndex,
     * for callbacks that arrive without an event.
     */
    public final ManifestIndex currentEvent() {
        long generation = playerSession.mediaGeneration;
        MediaSource2 mediaItem = playerSession.getCurrentMedia();
        int playerState = playerSession.getPlaybackState();
        int route = playerSession.getAdapterKind();
        return new ManifestIndex(playerState, route, generation, mediaItem);
    }

    /**
     * Swaps the active session under the lock. The previous session's listeners, mode, bridge,
     * metadata and view are detached outside the lock, and then the new session is attached.
     * Passing the current session again skips the detach, and passing null only detaches.
     */
    public final void setSession(DlnaSession session) {
        DlnaSession previous;
        synchronized (this) {
            previous = activeMedia;
            activeMedia = session;
        }
        if (previous != null && previous != session) {
            previous.primaryProfile = null;
            PlayerHandle previousRuntime = previous.currentRuntime();
            if (previousRuntime != null) {
                previousRuntime.setSurfaceListener(null);
            }
            previous.secondaryProfile = null;
            PlayerHandle previousTextureRuntime = previous.currentRuntime();
            if (previousTextureRuntime != null) {
                previousTextureRuntime.setTextureListener(null);
            }
            previous.setMode(SessionStore.NOOP2);
            previous.setBridge(null, clock);
            previous.setMetadata(null);
            PlayerHandle previousViewRuntime = previous.currentRuntime();
            if (previousViewRuntime != null) {
                previousViewRuntime.refreshView();
            }
            previous.setMediaInfo(null);
        }
        attachSession(session);
    }

    /**
     * Bumps attachmentId so that in-flight attach work fails its checks, and clears the view
     * fields under the lock. Only then does it unbind the session and release the old views
     * outside the lock. The image renderer and the session's surface are cleared last.
     */
    public final void detachFromView() {
        PlayerView oldView;
        DlnaSession runtimeSnapshot;
        OverlayRootView oldOverlay;
        PointerOverlayView oldSink;
        synchronized (this) {
            attachmentId += 1L;
            oldView = videoView;
            videoView = null;
            runtimeSnapshot = activeMedia;
            oldOverlay = overlayView;
            overlayView = null;
            oldSink = overlaySink;
            overlaySink = null;
            imageSurface = null;
        }
        if (runtimeSnapshot != null) {
            PlayerHandle currentRuntime = runtimeSnapshot.currentRuntime();
            if (currentRuntime != null) {
                currentRuntime.refreshView();
            }
            runtimeSnapshot.setMediaInfo(null);
            runtimeSnapshot.setBridge(null, clock);
            runtimeSnapshot.setMetadata(null);
        }
        releaseViews(oldView, oldOverlay, oldSink);
        attachImageRenderer(null);
        playerSession.setSurface(null, 0, 0, "detachFromView", false);
    }

    /**
     * A different transport closes the previous one before the new one is stored; passing the
     * current transport again changes nothing. This runs under the controller's own monitor.
     */
    public final void setLiveSession(CastLiveSession feedback) {
        LiveFeedbackController controller = healthMonitor;
        synchronized (controller) {
            if (controller.pendingTransport != feedback) {
                controller.closeTransport();
                controller.pendingTransport = feedback;
            }
        }
    }

    public final synchronized void setStateListener(RtspEventHandler listener) {
        eventListener = listener;
    }

    /**
     * Combines the adapter's diagnostics with this receiver's native RTSP facts into a new
     * CapabilityConfig.
     */
    public final CapabilityConfig resolveCapabilities(CapabilityConfig diagnostics) {
        PlaybackStats builder = new PlaybackStats();
        // The first fields are the native RTSP route's: module packaged, healthy, eligibility
        // status, the player route, failure count and last failure.
        builder.audioOnly = true;
        builder.videoOnly = isNativeRtspHealthy();
        builder.host = this.nativeRtspStatus;
        builder.path = diagnostics.path;
        // The failure count comes from totalFailures(), while the last failure is read separately
        // under the tracker's monitor.
        long failureCount = this.failureTracker.totalFailures();
        ModeTracker tracker = this.failureTracker;
        String lastFailure;
        synchronized (tracker) {
            lastFailure = tracker.lastFailure;
        }
        builder.timeoutMs = failureCount;
        builder.userAgent = lastFailure;
        // Every other value is the adapter's; CapabilityConfig normalizes them (empty JSON, floors).
        builder.maxBytes = diagnostics.maxBytes;
        builder.minBytes = diagnostics.minBytes;
        builder.secure = diagnostics.secure;
        builder.retryOnError = diagnostics.retryOnError;
        builder.preload = diagnostics.preload;
        builder.bufferMs = diagnostics.bufferMs;
        builder.rebufferMs = diagnostics.rebufferMs;
        builder.backBufferMs = diagnostics.backBufferMs;
        builder.scheme = diagnostics.scheme;
        builder.token = diagnostics.token;
        builder.startMs = diagnostics.startMs;
        builder.endMs = diagnostics.endMs;
        builder.seekMs = diagnostics.seekMs;
        builder.liveOffsetMs = diagnostics.liveOffsetMs;
        builder.pollMs = diagnostics.pollMs;
        builder.connectMs = diagnostics.connectMs;
        builder.readMs = diagnostics.readMs;
        builder.writeMs = diagnostics.writeMs;
        builder.retryCount = diagnostics.retryCount;
        builder.cacheSizeBytes = diagnostics.cacheSizeBytes;
        builder.priority = diagnostics.priority;
        builder.hitCount = diagnostics.hitCount;
        builder.missCount = diagnostics.missCount;
        builder.sticky = diagnostics.sticky;
        builder.evictCount = diagnostics.evictCount;
        builder.loadCount = diagnostics.loadCount;
        builder.errorCount = diagnostics.errorCount;
        builder.skipCount = diagnostics.skipCount;
        builder.sizeBytes = diagnostics.sizeBytes;
        builder.limit = diagnostics.limit;
        builder.label = diagnostics.label;
        builder.weight = diagnostics.weight;
        builder.metaJson = diagnostics.metaJson;
        builder.optionsJson = diagnostics.optionsJson;
        builder.depth = diagnostics.depth;
        builder.width = diagnostics.width;
        builder.height = diagnostics.height;
        builder.bitrate = diagnostics.bitrate;
        builder.fps = diagnostics.fps;
        builder.sampleRate = diagnostics.sampleRate;
        builder.channels = diagnostics.channels;
        builder.frames = diagnostics.frames;
        builder.offsetBytes = diagnostics.offsetBytes;
        builder.lengthBytes = diagnostics.lengthBytes;
        builder.gapMs = diagnostics.gapMs;
        builder.codec = diagnostics.codec;
        builder.ttlMs = diagnostics.ttlMs;
        builder.staleMs = diagnostics.staleMs;
        builder.graceMs = diagnostics.graceMs;
        builder.windowMs = diagnostics.windowMs;
        builder.epoch = diagnostics.epoch;
        builder.generation = diagnostics.generation;
        builder.version = diagnostics.version;
        builder.revision = diagnostics.revision;
        builder.strict = diagnostics.strict;
        builder.hops = diagnostics.hops;
        builder.maxHops = diagnostics.maxHops;
        builder.maxRetries = diagnostics.maxRetries;
        builder.backoffMs = diagnostics.backoffMs;
        builder.jitterMs = diagnostics.jitterMs;
        builder.capacity = diagnostics.capacity;
        builder.reserved = diagnostics.reserved;
        builder.quota = diagnostics.quota;
        builder.budget = diagnostics.budget;
        builder.cost = diagnostics.cost;
        builder.spent = diagnostics.spent;
        builder.remaining = diagnostics.remaining;
        builder.deadline = diagnostics.deadline;
        builder.slack = diagnostics.slack;
        builder.margin = diagnostics.margin;
        builder.lag = diagnostics.lag;
        builder.lowLatency = diagnostics.lowLatency;
        builder.jitterBudgetMs = diagnostics.jitterBudgetMs;
        builder.minGapMs = diagnostics.minGapMs;
        builder.maxGapMs = diagnostics.maxGapMs;
        builder.stepMs = diagnostics.stepMs;
        builder.spanMs = diagnostics.spanMs;
        builder.tickMs = diagnostics.tickMs;
        builder.tockMs = diagnostics.tockMs;
        builder.provider = diagnostics.provider;
        builder.ratio = diagnostics.ratio;
        builder.numerator = diagnostics.numerator;
        builder.denominator = diagnostics.denominator;
        builder.bucketCount = diagnostics.bucketCount;
        builder.dialect = diagnostics.dialect;
        builder.locale = diagnostics.locale;
        builder.zone = diagnostics.zone;
        builder.threadCount = diagnostics.threadCount;
        builder.poolSize = diagnostics.poolSize;
        builder.queueLimit = diagnostics.queueLimit;
        builder.burstLimit = diagnostics.burstLimit;
        builder.refillRate = diagnostics.refillRate;
        builder.rejectCount = diagnostics.rejectCount;
        builder.drainCount = diagnostics.drainCount;
        builder.maxItems = diagnostics.maxItems;
        builder.tag = diagnostics.tag;
        builder.idleMs = diagnostics.idleMs;
        builder.fallback = diagnostics.fallback;
        builder.dropCount = diagnostics.dropCount;
        builder.pendingCount = diagnostics.pendingCount;
        builder.flushMs = diagnostics.flushMs;
        builder.syncMs = diagnostics.syncMs;
        builder.retryDelayMs = diagnostics.retryDelayMs;
        builder.minTokens = diagnostics.minTokens;
        builder.maxTokens = diagnostics.maxTokens;
        builder.refreshMs = diagnostics.refreshMs;
        builder.expireMs = diagnostics.expireMs;
        builder.handshakeMs = diagnostics.handshakeMs;
        builder.requestTimeoutMs = diagnostics.requestTimeoutMs;
        builder.maxInflight = diagnostics.maxInflight;
        builder.minInflight = diagnostics.minInflight;
        builder.queueDepth = diagnostics.queueDepth;
        builder.backlog = diagnostics.backlog;
        builder.lagMs = diagnostics.lagMs;
        builder.sampleCount = diagnostics.sampleCount;
        builder.ackCount = diagnostics.ackCount;
        builder.nackCount = diagnostics.nackCount;
        builder.displayName = diagnostics.displayName;
        builder.description = diagnostics.description;
        builder.category = diagnostics.category;
        builder.hopLimit = diagnostics.hopLimit;
        builder.ttlSeconds = diagnostics.ttlSeconds;
        builder.maxSegments = diagnostics.maxSegments;
        builder.segmentMs = diagnostics.segmentMs;
        builder.prefetchCount = diagnostics.prefetchCount;
        builder.prefetchMs = diagnostics.prefetchMs;
        builder.maxSessions = diagnostics.maxSessions;
        builder.idleTimeoutMs = diagnostics.idleTimeoutMs;
        builder.closeTimeoutMs = diagnostics.closeTimeoutMs;
        builder.openCount = diagnostics.openCount;
        builder.closeCount = diagnostics.closeCount;
        builder.resetCount = diagnostics.resetCount;
        builder.retainMs = diagnostics.retainMs;
        builder.pruneMs = diagnostics.pruneMs;
        builder.encoding = diagnostics.encoding;
        builder.mimeSubtype = diagnostics.mimeSubtype;
        builder.boundary = diagnostics.boundary;
        builder.chunkSize = diagnostics.chunkSize;
        builder.chunkCount = diagnostics.chunkCount;
        builder.padBytes = diagnostics.padBytes;
        builder.alignBytes = diagnostics.alignBytes;
        builder.offsetMs = diagnostics.offsetMs;
        builder.spanCount = diagnostics.spanCount;
        builder.windowCount = diagnostics.windowCount;
        builder.profile = diagnostics.profile;
        builder.level = diagnostics.level;
        builder.rateLimit = diagnostics.rateLimit;
        builder.burstMs = diagnostics.burstMs;
        builder.lingerMs = diagnostics.lingerMs;
        builder.staleAfterMs = diagnostics.staleAfterMs;
        builder.expiryMs = diagnostics.expiryMs;
        builder.retryBudget = diagnostics.retryBudget;
        builder.retryWindowMs = diagnostics.retryWindowMs;
        builder.cooldownMs = diagnostics.cooldownMs;
        builder.probeMs = diagnostics.probeMs;
        builder.probeCount = diagnostics.probeCount;
        builder.sampleRateHz = diagnostics.sampleRateHz;
        builder.jitterCapMs = diagnostics.jitterCapMs;
        builder.slotCount = diagnostics.slotCount;
        builder.slotMs = diagnostics.slotMs;
        builder.hintCount = diagnostics.hintCount;
        builder.gapCount = diagnostics.gapCount;
        builder.gapTotalMs = diagnostics.gapTotalMs;
        builder.burstCount = diagnostics.burstCount;
        builder.burstWindowMs = diagnostics.burstWindowMs;
        builder.peakCount = diagnostics.peakCount;
        builder.peakMs = diagnostics.peakMs;
        builder.floorMs = diagnostics.floorMs;
        builder.extra = diagnostics.extra;
        return new CapabilityConfig(builder);
    }

    /**
     * Publishes the new flag, then pushes it to the player session outside the lock. If the
     * setting or the session changed during the push, the latest value is pushed again. It logs
     * once the pushed value and session match the current ones. An unchanged flag returns before
     * anything is pushed or logged.
     */
    public final void setVideoQualityEnhancement(boolean enabled) {
        PlaybackSession session;
        synchronized (this) {
            checkNotReleased();
            ReceiverSettings current = settings;
            if (current.diagnosticsEnabled == enabled) {
                return;
            }
            ReceiverSettings candidate = current.copy();
            candidate.diagnosticsEnabled = enabled;
            settings = new ReceiverSettings(candidate);
            session = playerSession;
        }
        while (true) {
            session.setControlsLocked(enabled);
            synchronized (this) {
                boolean latest = settings.diagnosticsEnabled;
                PlaybackSession latestSession = playerSession;
                if (session != latestSession || enabled != latest) {
                    enabled = latest;
                    session = latestSession;
                    continue;
                }
            }
            logger.debug("core", "video-quality-enhancement", "enabled=" + enabled);
            return;
        }
    }

    /**
     * Receiver state 6 is treated as released even when the released flag is not set.
     */
    public final void checkNotReleased() {
        if (released || receiverState.state == 6) {
            throw new IllegalStateException("CastReceiver has been released.");
        }
    }

    public final void setDeviceBinding(BitMatrix listener) {
        synchronized (this) {
            statusListener = listener;
        }
    }

    /**
     * Makes route active when its trackInfo is ready, first resetting any other route along with
     * its pending timeout. Activating the route that is already active is a no-op.
     */
    public final synchronized void activateRoute(VideoFormat route) {
        if (!route.trackInfo.isReady()) {
            return;
        }
        if (activeRoute == route) {
            return;
        }
        resetRoute();
        activeRoute = route;
    }

    /**
     * Throws once routeSelector() has built the registry. A null module selects
     * ServiceModule.DEFAULTS.
     */
    public final synchronized void setBrowserModule(ServiceModule module) {
        if (routeRegistry != null) {
            throw new IllegalStateException("Install browser before routes start");
        }
        browserSetting = module == null ? ServiceModule.DEFAULTS : module;
    }

    /**
     * Builds the route registry lazily. The selector is assembled outside the monitor and
     * installed only if no other thread installed one first; otherwise this selector and its
     * status are dropped and the winner is returned. Providers are added in this order:
     * AdapterFactory 0, the optional native RTSP provider, ExoAdapterFactory with the settings
     * snapshot, then AdapterFactory 1.
     */
    public final RouteSelector routeSelector() {
        ReceiverSettings snapshot;
        synchronized (this) {
            RouteSelector existing = routeRegistry;
            if (existing != null) {
                return existing;
            }
            snapshot = settings;
        }
        RouteSelector selector = new RouteSelector(playerSession);
        selector.providers.add(new AdapterFactory(this, 0));
        PlaybackListener sampleSink = snapshot.streamOptions;
        Context context = appContext;
        String status;
        try {
            Object provider;
            try {
                // Uses reflection so a missing or failing native RTSP provider costs only this
                // entry. It prefers the (Context, PlaybackListener) constructor and falls back to
                // (Context) only on NoSuchMethodException.
                provider = NativeRtspAdapterProvider.class.getConstructor(Context.class, PlaybackListener.class)
                        .newInstance(context, sampleSink);
            } catch (NoSuchMethodException missing) {
                provider = NativeRtspAdapterProvider.class.getConstructor(Context.class).newInstance(context);
            }
            // A constructed object that is not an AdapterProvider is not registered, and the
            // status records the mismatch.
            if (!(provider instanceof AdapterProvider)) {
                status = "provider_type_mismatch";
            } else {
                AdapterProvider adapterProvider = (AdapterProvider) provider;
                if (adapterProvider != null) {
                    selector.providers.add(adapterProvider);
                }
                status = "provider_registered";
            }
        } catch (Throwable failure) {
            // A failure to construct the native provider is logged, and the other providers stay
            // in place.
            String detail = new StringBuilder("message=").append(failure.getClass().getSimpleName()).append(": ")
                    .append(failure.getMessage() == null ? "" : failure.getMessage()).toString();
            logger.warn("core-route", "native-rtsp-provider-unavailable", detail);
            status = "provider_registration_failed";
        }
        selector.providers.add(new ExoAdapterFactory(this, snapshot));
        selector.providers.add(new AdapterFactory(this, 1));
        RouteSelector result;
        synchronized (this) {
            if (routeRegistry == null) {
                routeRegistry = selector;
                nativeRtspStatus = status;
            }
            result = routeRegistry;
        }
        return result;
    }

    /**
     * Delivers a message to the current view on the main thread. Off the main thread it re-posts
     * itself through TaskRunnable and returns; with no handler it runs on the calling thread. The
     * guard is checked again before the view is touched, because it may have gone stale while the
     * task waited.
     */
    public final void showMessage(OverlayMessage message, SessionFlags guard) {
        if (!guard.isReady()) {
            return;
        }
        if (!isMainThread()) {
            Handler handler = mainHandler;
            if (handler != null) {
                handler.post(new TaskRunnable(5, this, message, guard));
                return;
            }
        }
        String description = describeMessage(message);
        logger.debug("core-ui", "user-visible-message", description);
        if (guard.isReady()) {
            PlayerView view = videoView;
            if (view != null) {
                view.handlePlaybackEvent(message, false);
            }
        }
    }

    /**
     * Runs work queued during a transition until none is left. A pending release wins over a
     * pending restart, and a restart is dropped while the receiver is closing. transitioning is
     * cleared in the same locked block that finds the queue empty, so nothing can be queued after
     * the drain stops looking. The first RuntimeException or Error is kept while the loop
     * continues, and it is rethrown at the end.
     */
    public final void drainPendingWork() {
        Throwable failure = null;
        while (true) {
            CacheEntry cleanup;
            DlnaSession runtime;
            long expectedGeneration;
            ReceiverSettings recreate;
            synchronized (this) {
                cleanup = pendingRelease;
                pendingRelease = null;
                recreate = cleanup == null && pendingRestart && !closing ? settings : null;
                runtime = activeMedia;
                expectedGeneration = mediaGeneration;
                if (recreate != null) {
                    pendingRestart = false;
                }
                if (cleanup == null && recreate == null) {
                    transitioning = false;
                    if (failure instanceof RuntimeException) {
                        throw (RuntimeException) failure;
                    }
                    if (failure instanceof Error) {
                        throw (Error) failure;
                    }
                    return;
                }
            }
            try {
                if (cleanup != null) {
                    releaseSession(cleanup);
                } else if (runtime != null && isCurrentSession(expectedGeneration, runtime)) {
                    // The restart runs only while the captured session and generation are still
                    // current. The check is repeated between stop and start because stop runs
                    // unlocked.
                    runtime.stop();
                    if (isCurrentSession(expectedGeneration, runtime)) {
                        runtime.start(recreate);
                    }
                }
            } catch (RuntimeException | Error exception) {
                if (failure == null) {
                    failure = exception;
                }
            }
        }
    }

    /**
     * Starts the active session, if any, and commits the started state. CommitAction reports the
     * generation to start through start[0]; zero means the state update declined and nothing else
     * happens. With a session, beginTransition must succeed, the session starts with the latest
     * settings, and drainPendingWork runs afterwards even on failure. A service that is down
     * becomes an OwnerSwitchAction state, a service that is only unhealthy commits nothing, and a
     * healthy or null status commits.
     */
    public final void start() {
        ReceiverSettings snapshot;
        DlnaSession runtime;
        synchronized (this) {
            checkNotReleased();
            snapshot = settings;
            runtime = activeMedia;
        }
        long[] start = new long[1];
        updateState(new CommitAction(this, runtime, start));
        if (start[0] == 0L) {
            return;
        }
        LogText.appendAndLog(new StringBuilder("deviceName="), snapshot.deviceName, logger, "core", "start");
        if (runtime != null) {
            if (!beginTransition(start[0], runtime)) {
                return;
            }
            try {
                ReceiverSettings latest;
                synchronized (this) {
                    latest = settings;
                }
                runtime.start(latest);
            } finally {
                drainPendingWork();
            }
            if (!isCurrentSession(start[0], runtime)) {
                return;
            }
            StatusSnapshot status = runtime.status();
            if (isServiceDown(status)) {
                updateState(new OwnerSwitchAction(this, start, runtime, status, 0));
                return;
            }
            if (status != null && !status.healthy) {
                return;
            }
        }
        updateState(new CommitAction(this, start, runtime, 0));
    }

    public final synchronized IdSequence state() {
        return receiverState;
    }

    /** Whether a memory trim has anything to reclaim: an image renderer with its prefetch cache. */
    public final boolean hasImageResources() {
        PlaybackSession session = playerSession;
        synchronized (session) {
            return session.imageRenderer != null;
        }
    }

    /**
     * Clears the image renderer's memory cache, reading the renderer under the session monitor and
     * trimming outside it. Example: level 15 with a cache that reports something cleared logs
     * "level=15 action=TRIM_RECLAIMABLE_RESOURCES reason=system-memory-pressure". Without a
     * renderer, the action is IGNORE with reason no-reclaimable-resources.
     */
    public final boolean onTrimMemory(int level) {
        String reason = "system-memory-pressure";
        PlaybackSession session = playerSession;
        ImageRenderer renderer;
        synchronized (session) {
            renderer = session.imageRenderer;
        }
        boolean trimmed;
        if (renderer != null) {
            boolean cleared = renderer.memoryCache.trimMemory();
            if (cleared) {
                renderer.logInfo("memory-trim", "scope=prefetch current-image-preserved=true");
            }
            trimmed = cleared;
        } else {
            trimmed = false;
        }
        LogText.appendAndLog(new StringBuilder("level=").append(level).append(" action=")
                .append(trimmed ? "TRIM_RECLAIMABLE_RESOURCES" : "IGNORE").append(" reason="),
                !trimmed ? "no-reclaimable-resources" : reason, logger, "core", "playback-memory-trim");
        return trimmed;
    }

    /**
     * Checks a player state against the pending switch. It returns true when the state belongs to
     * a switch still in progress, so dispatchPlaybackEvent stops there; false lets normal dispatch
     * continue. A route whose trackInfo is no longer ready is dropped first. The state counts
     * toward the switch only while the adapter kind equals the route's target, height.
     */
    public final boolean handleSwitchState(int playerState, GuardedCheck guard) {
        if (!guard.isReady()) {
            return false;
        }
        VideoFormat route = currentRoute();
        if (route != null && !route.trackInfo.isReady()) {
            clearRoute(route);
            return false;
        }
        if (route != null && playerSession.getAdapterKind() == route.height) {
            // State 10 during a switch is swallowed here and does not complete it.
            if (playerState == 10) {
                return true;
            }
            // A switch that started while playing completes at state 5. One that started paused
            // completes at state 3, 6, 8 or 9. Any other state keeps the switch pending.
            if (route.format.playing ? playerState != 5
                    : playerState != 3 && playerState != 6 && playerState != 8 && playerState != 9) {
                return true;
            }
            // Completion clears the route first. If a concurrent reset already cleared it, nothing
            // more happens.
            if (!clearRouteIfActive(route, guard)) {
                return false;
            }
            logger.debug("core-route", "switch-success",
                    "from=" + CastHelpers.rendererTypeName(route.width)
                            + " to=" + CastHelpers.rendererTypeName(route.height)
                            + " state=" + CastHelpers.playbackStateLabel(playerState)
                            + " positionMs=" + playerSession.captureSnapshot().positionMs);
            MediaSource2 successfulMedia = route.format.media;
            long generation = route.startOffsetUs;
            app.capability.GuardedCheck trackInfo = route.trackInfo;
            // The success marker is written only while the route's guard is still ready. onSource
            // later reads it to label a manual restore in its logs.
            synchronized (this) {
                if (trackInfo.isReady()) {
                    switchSuccessGeneration = generation;
                    String uri;
                    if (successfulMedia == null || (uri = successfulMedia.uri) == null) {
                        uri = "";
                    }
                    switchSuccessUri = uri;
                }
            }
            notifyRouteSwitched(route.format.media, route.height, route.trackInfo);
            // The saved speed is reapplied for routes with isLive set, and then the success
            // message is shown. Returning false lets the state be published normally.
            if (route.trackInfo.isReady() && route.isLive) {
                applySpeed(route.frameRate);
            }
            showMessage(OverlayMessage.of("message", route.url), route.trackInfo);
            return false;
        }
        return false;
    }

    /**
     * Decides whether a playback error moves playback to another route, and performs the move;
     * true means a switch handled the error. Images, web pages and adapter kind 0 are never
     * rerouted. The error text is classified into a FallbackDecision kind, and only kind 1 can
     * lead to a switch; other kinds are logged as fallback-skipped. rtspPolicyChecked tells
     * whether acceptManifest already approved an RTSP retry.
     */
    public final boolean tryFallback(ManifestIndex event, PlaybackError error, boolean rtspPolicyChecked) {
        if (event != null && ((SessionFlags) event.entries).isReady()) {
            long generation = event.timestamp;
            // Route-scope guard, mode 0, for this event's generation. A stale event stops here.
            GuardedCheck guard = new GuardedCheck(this, event, generation, 0);
            if (!guard.isReady()) {
                return false;
            }
            MediaSource2 mediaItem = (MediaSource2) event.revision;
            int from = event.sizeLimit;
            if (mediaItem != null) {
                MediaType type = mediaItem.type;
                if (type != MediaType.IMAGE && type != MediaType.WEB_PAGE && from != 0) {
                    // HTTP MPEG-TS on adapter 3 is logged as a dedicated route and is not
                    // rerouted.
                    if (from == 3 && isHttpMpegTs(mediaItem)) {
                        logger.warn("core", "fallback-skipped",
                                "reason=http-mpeg-ts-dedicated-route route=" + CastHelpers.rendererTypeName(from)
                                        + " uri=" + mediaItem.uri + " code=" + error.code);
                        return false;
                    }
                    // Errors on adapter 2 are recorded in the failure tracker, whose count
                    // selectSelfLiveRoute compares with its limit, and are not rerouted here.
                    if (from == 2) {
                        ModeTracker tracker = this.failureTracker;
                        StringBuilder builder = new StringBuilder().append(error.code).append(": ");
                        String detail = error.message;
                        tracker.record(builder.append(detail == null ? "" : detail).toString());
                        return false;
                    }
                    String code = error.code;
                    String detail = error.message;
                    String message = new StringBuilder().append(code == null ? "" : code).append(" ")
                            .append(detail == null ? "" : detail).append(" ")
                            .append(LegacyMediaUtils.describeThrowable(error.cause)).toString();
                    // Classification order matters: external mirror first, then the
                    // startup-timeout code, RTSP transport negotiation, surface lifecycle, and
                    // finally network versus other errors. Example: "Surface has been released"
                    // gives kind 3. A message containing "UnknownHostException", or an error
                    // categorised NETWORK, gives kind 4. An unrecognised decoder failure gives
                    // kind 1.
                    FallbackDecision decision;
                    String mediaUri = mediaItem.uri;
                    // External mirror is recognised by options "external-mirror" or by a uri
                    // starting with "external-mirror:" in any letter case.
                    if ("external-mirror".equals(mediaItem.options)
                            || (mediaUri == null ? "" : mediaUri).regionMatches(true, 0, "external-mirror:", 0, 16)) {
                        decision = new FallbackDecision(6, message);
                    } else {
                        String lowerMessage = message.toLowerCase(Locale.ROOT);
                        boolean rtspMedia = mediaItem.type == MediaType.RTSP
                                || (mediaUri != null && mediaUri.toLowerCase(Locale.ROOT).startsWith("rtsp://"));
                        if ("LEGACY_EXO_STARTUP_TIMEOUT".equals(error.code)) {
                            decision = new FallbackDecision(5, message);
                        } else if (rtspMedia && (lowerMessage.contains("rtspudpunsupportedtransportexception")
                                || lowerMessage.contains("setup 461")
                                || lowerMessage.contains("unsupported transport"))) {
                            decision = new FallbackDecision(2, message);
                        } else if (lowerMessage.contains("surface has been released")
                                || lowerMessage.contains("surface has already been released")
                                || lowerMessage.contains("surface was abandoned")
                                || lowerMessage.contains("invalid surface")) {
                            decision = new FallbackDecision(3, message);
                        } else if (error.category != ErrorCategory.NETWORK
                                && !lowerMessage.contains("httpdatasource")
                                && !lowerMessage.contains("connectexception")
                                && !lowerMessage.contains("unknownhostexception")
                                && !lowerMessage.contains("sockettimeoutexception")
                                && !lowerMessage.contains("failed to connect")
                                && !lowerMessage.contains("connection refused")
                                && !lowerMessage.contains("network is unreachable")
                                && !lowerMessage.contains("no route to host")
                                && !lowerMessage.contains("timed out")
                                && !lowerMessage.contains("econnrefused")
                                && !lowerMessage.contains("enetunreach")) {
                            decision = new FallbackDecision(1, message);
                        } else {
                            decision = new FallbackDecision(4, message);
                        }
                    }
                    String decisionDetail = decision.detail;
                    if (decision.kind == 1) {
                        // RTSP errors outside adapter 5 are refused unless acceptManifest already
                        // checked the policy and shouldRetryWithRtsp agrees again, given the
                        // current endpoint and markers.
                        if (isRtsp(mediaItem) && from != 5 && (!rtspPolicyChecked
                                || !LegacyPlayerUtils.shouldRetryWithRtsp(mediaItem, from, error,
                                requiresSelfLiveRoute(currentEndpoint(), mediaItem), isSystemMainFallback(mediaItem)))) {
                            logger.warn("core", "fallback-skipped",
                                    "reason=rtsp-default-deny route=" + CastHelpers.rendererTypeName(from) + " code="
                                            + error.code + " uri=" + mediaItem.uri);
                        } else {
                            // From a route other than 5, the enhancement-free retry on the same
                            // route is tried first. RTSP media then has to pass the live gate
                            // below, and the remaining cases switch to route 5.
                            if (from != 5) {
                                if (retryWithoutEnhancement(mediaItem, from, decisionDetail, guard)) {
                                    return true;
                                }
                                if (isRtsp(mediaItem)) {
                                    // Live RTSP only falls back to the system player for plain
                                    // third-party streams that failed for reasons other than missing packets.
                                    boolean allowSystemFallback = false;
                                    if (!requiresSelfLiveRoute(currentEndpoint(), mediaItem)) {
                                        // A self-live replay record that matches the current
                                        // generation, uri and required adapter also blocks the
                                        // system fallback.
                                        ReplayState record = selfLiveRoute;
                                        boolean selfLiveActive = false;
                                        if (record != null) {
                                            String uri = mediaItem.uri;
                                            String uriText = uri == null ? "" : uri;
                                            selfLiveActive = playerSession.mediaGeneration == record.revision
                                                    && uriText.equals((String) record.appContext)
                                                    && playerSession.getAdapterKind() == record.requiredRoute;
                                        }
                                        if (!selfLiveActive) {
                                            PlaybackSession session = playerSession;
                                            // The live gate requires live mode code 1 and
                                            // transport strategy 1, plus a reason that is not a
                                            // first-packet or no-packet timeout. Normalising turns
                                            // "RTSP_First-Packet_Timeout" into "rtsp first packet
                                            // timeout", which matches and blocks the fallback.
                                            if (session.liveConfig.modeCode() == 1
                                                    && session.liveConfig.strategyCode() == 1) {
                                                String normalized = lowerOrEmpty(decisionDetail).replace('-', ' ')
                                                        .replace('_', ' ');
                                                allowSystemFallback = !normalized.contains("rtsp first packet timeout")
                                                        && !normalized.contains("first packet timeout after recovery")
                                                        && !normalized.contains("rtsp no packet")
                                                        && !normalized.contains("no packet timeout");
                                            }
                                        }
                                    }
                                    if (!allowSystemFallback) {
                                        logger.warn("core", "fallback-skipped",
                                                "reason=rtsp-live-system-fallback-disabled route="
                                                        + CastHelpers.rendererTypeName(from)
                                                        + " uri=" + mediaItem.uri + " liveMode="
                                                        + CastHelpers.latencyModeName(playerSession.liveConfig.modeCode())
                                                        + " transportStrategy="
                                                        + CastHelpers.transportModeName(
                                                                playerSession.liveConfig.strategyCode())
                                                        + " message=" + decisionDetail);
                                        return false;
                                    }
                                }
                                // Media already carrying the main-fallback marker is not sent to
                                // route 5 again, so the two fallbacks cannot alternate for the
                                // same generation and uri.
                                if (isSystemMainFallback(mediaItem)) {
                                    return false;
                                }
                                routeSelector();
                                // The marker is written before switching, so a later error on
                                // route 5 for this generation and uri is recognised as coming from
                                // this automatic fallback.
                                if (!markSystemFallback(mediaItem, event.timestamp, guard)) {
                                    return false;
                                }
                                try {
                                    notifyRouteSwitching(mediaItem, from, 5, guard);
                                    // tryRouteCandidate picks the target from the registry. On
                                    // success playback resumes, the user is told, and the new
                                    // route's state is published.
                                    if (routeRegistry.tryRouteCandidate(guard)) {
                                        playerSession.play(guard, true);
                                        showMessage(OverlayMessage.of("exo_failed_try_system",
                                                "\u5f53\u524d\u89c6\u9891\u517c\u5bb9\u6027\u8f83\u5dee\uff0c\u5df2\u5c1d\u8bd5\u7cfb\u7edf\u64ad\u653e\u5668"),
                                                guard);
                                        logger.warn("core", "fallback",
                                                "from=" + CastHelpers.rendererTypeName(from) + " to="
                                                        + CastHelpers.rendererTypeName(5) + " uri=" + mediaItem.uri
                                                        + " message=" + decisionDetail);
                                        publishPlayback(playerSession.getCurrentMedia(), playerSession.getPlaybackState(),
                                                playerSession.getAdapterKind(), guard);
                                        return true;
                                    }
                                    return false;
                                } catch (RuntimeException failure) {
                                    // A failure reported after the guard went stale is dropped
                                    // without notifying anyone.
                                    if (!guard.isReady()) {
                                        return false;
                                    }
                                    notifyRouteSwitchFailed(mediaItem, from, failure.getMessage(), guard);
                                    logger.warn("core", "fallback",
                                            "failed from=" + CastHelpers.rendererTypeName(from) + " to="
                                                    + CastHelpers.rendererTypeName(5) + " uri=" + mediaItem.uri
                                                    + " message=" + failure.getMessage());
                                    return false;
                                }
                            }
                            // From route 5, an item that arrived there through the automatic
                            // fallback is skipped. Any other item is marked as a main fallback and
                            // sent to route 3 from the current snapshot.
                            boolean automaticFallback;
                            if (playerSession.mediaGeneration != systemFallbackGeneration) {
                                automaticFallback = false;
                            } else {
                                String uri = mediaItem.uri;
                                automaticFallback = (uri == null ? "" : uri).equals(systemFallbackUri);
                            }
                            if (!automaticFallback) {
                                long eventGeneration = event.timestamp;
                                if (guard.isReady()) {
                                    routeSelector();
                                    synchronized (this) {
                                        if (!guard.isReady()) {
                                            return false;
                                        }
                                        // The marker is written under the lock after the guard
                                        // check, and it is reset to unset if the switch throws.
                                        systemMainFallbackGeneration = eventGeneration;
                                        String uri = mediaItem.uri;
                                        systemMainFallbackUri = uri == null ? "" : uri;
                                    }
                                    LogText.appendAndLog(new StringBuilder("generation=")
                                            .append(systemMainFallbackGeneration).append(" uri="), systemMainFallbackUri,
                                            logger, "core-route", "system-main-fallback-marked");
                                    try {
                                        notifyRouteSwitching(mediaItem, 5, 3, guard);
                                        if (routeRegistry.tryRoute(3, playerSession.captureSnapshot(), guard)) {
                                            playerSession.play(guard, true);
                                            showMessage(OverlayMessage.of("system_failed_switch_exo",
                                                    "\u7cfb\u7edf\u64ad\u653e\u5668\u64ad\u653e\u5931\u8d25\uff0c\u5df2\u5207\u56de ExoPlayer"),
                                                    guard);
                                            logger.warn("core", "fallback",
                                                    "from=" + CastHelpers.rendererTypeName(5) + " to="
                                                            + CastHelpers.rendererTypeName(3) + " uri=" + mediaItem.uri
                                                            + " message=" + decisionDetail);
                                            publishPlayback(playerSession.getCurrentMedia(),
                                                    playerSession.getPlaybackState(), playerSession.getAdapterKind(),
                                                    guard);
                                            return true;
                                        }
                                    } catch (RuntimeException failure) {
                                        if (guard.isReady()) {
                                            systemMainFallbackGeneration = -1L;
                                            systemMainFallbackUri = "";
                                            notifyRouteSwitchFailed(mediaItem, 5, failure.getMessage(), guard);
                                            logger.warn("core", "fallback",
                                                    "failed from=" + CastHelpers.rendererTypeName(5) + " to="
                                                            + CastHelpers.rendererTypeName(3) + " uri=" + mediaItem.uri
                                                            + " message=" + failure.getMessage());
                                        }
                                    }
                                }
                                return false;
                            }
                            logger.warn("core", "fallback-skipped",
                                    "reason=automatic-system-fallback route=" + CastHelpers.rendererTypeName(from)
                                            + " uri=" + mediaItem.uri + " message=" + decisionDetail);
                        }
                    } else {
                        // Kinds that do not allow a fallback are logged with a readable reason,
                        // together with the route, uri and message.
                        CastLog log = logger;
                        StringBuilder builder = new StringBuilder("reason=");
                        String reason;
                        switch (decision.kind) {
                            case 1:
                                reason = "allow";
                                break;
                            case 2:
                                reason = "rtsp-transport-negotiation";
                                break;
                            case 3:
                                reason = "surface-lifecycle";
                                break;
                            case 4:
                                reason = "network";
                                break;
                            case 5:
                                reason = "startup-timeout";
                                break;
                            case 6:
                                reason = "external-mirror";
                                break;
                            default:
                                throw null;
                        }
                        log.warn("core", "fallback-skipped",
                                builder.append(reason).append(" route=").append(CastHelpers.rendererTypeName(from))
                                        .append(" uri=").append(mediaItem.uri).append(" message=")
                                        .append(decisionDetail).toString());
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Handles a player state change. A null event becomes state 1, adapter 0, generation 0 with no
     * media. The steps run in this order: log, the sink's onPhase, pending-switch handling,
     * self-live promotion on state 2, failure-tracker reset, self-live restore, publishing the
     * state, and the overlay update. The state-scope guard, mode 1, is re-checked between the
     * later steps.
     */
    public final void dispatchPlaybackEvent(ManifestIndex event) {
        ManifestIndex current;
        if (event == null) {
            current = new ManifestIndex(1, 0, 0L, null);
        } else {
            current = event;
        }
        if (!((SessionFlags) current.entries).isReady()) {
            return;
        }
        long generation = current.timestamp;
        GuardedCheck guard = new GuardedCheck(this, current, generation, 1);
        int playerState = current.mode;
        MediaSource2 mediaItem = (MediaSource2) current.revision;
        int route = current.sizeLimit;
        String uri = mediaItem == null ? "" : mediaItem.uri;
        logger.debug("core-playback", "state",
                "state=" + CastHelpers.playbackStateLabel(playerState) + " route=" + CastHelpers.rendererTypeName(route)
                        + " mediaGeneration=" + current.timestamp + " uri=" + uri);
        EventSink sink;
        synchronized (this) {
            sink = stateSink;
        }
        sink.onPhase(mediaItem, playerState, route, current.timestamp, guard);
        if (handleSwitchState(playerState, guard)) {
            return;
        }
        // On state 2, an item whose endpoint needs self-live handling but sits on adapter 5 is
        // moved to the route selectSelfLiveRoute picks. On success, a replay record remembers the
        // way back, and the new state is published instead of this one.
        if (playerState == 2) {
            long routeGeneration = current.timestamp;
            GuardedCheck routeGuard = new GuardedCheck(this, current, routeGeneration, 0);
            if (routeGuard.isReady()) {
                MediaSource2 currentMedia = playerSession.getCurrentMedia();
                int currentRoute = playerSession.getAdapterKind();
                ReceiverEndpoint endpoint = currentEndpoint();
                if (requiresSelfLiveRoute(endpoint, currentMedia) && currentRoute == 5) {
                    routeSelector();
                    int target = selectSelfLiveRoute(endpoint, currentMedia);
                    if (target != 5) {
                        try {
                            if (routeRegistry.tryRoute(target, playerSession.captureSnapshot(), routeGuard)) {
                                selfLiveRoute = new ReplayState(currentRoute, target, playerSession.mediaGeneration,
                                        currentMedia.uri, endpoint.deviceId);
                                logger.debug("core-route", "self-live-required-route",
                                        "from=" + CastHelpers.rendererTypeName(currentRoute) + " to="
                                                + CastHelpers.rendererTypeName(target) + " requestId=" + endpoint.deviceId
                                                + " sourceKind=" + endpoint.pairingCode + " requiredPlayerRoute="
                                                + endpoint.transport + " uri=" + currentMedia.uri);
                                publishPlayback(playerSession.getCurrentMedia(), playerSession.getPlaybackState(),
                                        playerSession.getAdapterKind(), routeGuard);
                                return;
                            }
                        } catch (RuntimeException failure) {
                            logger.warn("core-route", "self-live-required-route-failed",
                                    "from=" + CastHelpers.rendererTypeName(currentRoute) + " to="
                                            + CastHelpers.rendererTypeName(target) + " requestId=" + endpoint.deviceId
                                            + " uri=" + currentMedia.uri + " message=" + failure.getMessage());
                        }
                    }
                }
            }
        }
        if (!guard.isReady()) {
            return;
        }
        // Playing (state 5) on adapter 2 resets the failure tracker that selectSelfLiveRoute
        // consults.
        if (playerState == 5 && route == 2) {
            failureTracker.reset();
        }
        restoreSelfLiveRoute(playerState, guard);
        publishPlayback(mediaItem, playerState, route, guard);
        if (guard.isReady()) {
            // Passing -1 skips the attachment check in updateOverlayMedia.
            updateOverlayMedia(mediaItem, -1L, null);
        }
    }

    /**
     * Retries adapter 3 or 4 on the same route with quality enhancement off for the current media.
     * Under the session monitor it requires eligible and enabled enhancement and records the
     * suppression. If enhancement is active, it drops the surface and bumps surfaceGeneration. The
     * old adapter's surface is cleared and playback restarted outside that lock before the route
     * is tried again.
     */
    public final boolean retryWithoutEnhancement(MediaSource2 mediaItem, int route, String reason, GuardedCheck guard) {
        if (!guard.isReady()) {
            return false;
        }
        if (route != 3 && route != 4) {
            return false;
        }
        PlaybackSession session = playerSession;
        PlayerAdapter adapterToDetach;
        synchronized (session) {
            if (!guard.isReady()) {
                return false;
            }
            MediaSource2 activeItem = session.currentMedia;
            if (activeItem == null || !PlaybackSession.isEnhancementEligible(activeItem)) {
                return false;
            }
            QualityEnhancementState enhancement = session.capabilities;
            if (!enhancement.enabled || !enhancement.eligible) {
                return false;
            }
            // The suppression is keyed to the current media generation and uri, with reason as its
            // note.
            session.suppressedGeneration = session.mediaGeneration;
            String uri = session.currentMedia.uri;
            session.suppressedMediaUrl = uri == null ? "" : uri;
            session.suppressedNote = reason;
            if (session.enhancementActive) {
                session.surface = null;
                session.surfaceWidth = 0;
                session.surfaceHeight = 0;
                session.enhancementActive = false;
                session.surfaceGeneration += 1L;
                session.releaseEnhancement("enhancement suppressed");
                adapterToDetach = session.adapter;
            } else {
                adapterToDetach = null;
            }
            session.refreshCapabilities();
            session.logStatus(session.capabilities.describe() + " suppressedReason="
                    + session.suppressedNote);
        }
        if (adapterToDetach != null) {
            adapterToDetach.setSurface(null);
        }
        session.restartPlayback();
        routeSelector();
        try {
            notifyRouteSwitching(mediaItem, route, route, guard);
            if (routeRegistry.tryRoute(route, playerSession.captureSnapshot(), guard)) {
                playerSession.play(guard, true);
                showMessage(OverlayMessage.of("video_quality_enhancement_fallback_normal",
                        "\u753b\u8d28\u589e\u5f3a\u4e0d\u517c\u5bb9\uff0c\u5df2\u7528\u666e\u901a\u6a21\u5f0f\u64ad\u653e"),
                        guard);
                notifyEnhancementFallback(reason);
                logger.warn("core-route", "enhancement-retry-normal",
                        "route=" + CastHelpers.rendererTypeName(route) + " uri=" + mediaItem.uri + " message=" + reason);
                publishPlayback(playerSession.getCurrentMedia(), playerSession.getPlaybackState(),
                        playerSession.getAdapterKind(), guard);
                return true;
            }
            return false;
        } catch (RuntimeException failure) {
            if (!guard.isReady()) {
                return false;
            }
            notifyRouteSwitchFailed(mediaItem, route, failure.getMessage(), guard);
            logger.warn("core-route", "enhancement-retry-normal-failed",
                    "route=" + CastHelpers.rendererTypeName(route) + " uri=" + mediaItem.uri + " message="
                            + failure.getMessage());
            return false;
        }
    }

    public final boolean isImageShowing() {
        PlaybackSession session = playerSession;
        ImageRenderer renderer;
        synchronized (session) {
            renderer = session.imageRenderer;
        }
        return renderer != null && renderer.hasContent();
    }

    /**
     * An attachment of -1 skips the staleness check; a non-negative value must still match
     * attachmentId and view, or false is returned and nothing changes. When the uri differs from
     * the last one, the content overlay gets a posted reset, but only while it is still current
     * and not released. The pointer overlay restarts, or starts an empty session when there is no
     * media. Once the check passes, the result is true whether or not anything changed.
     */
    public final boolean updateOverlayMedia(MediaSource2 mediaItem, long attachment, PlayerView view) {
        String uri;
        if (mediaItem == null) {
            uri = null;
        } else {
            uri = mediaItem.uri;
        }
        OverlayRootView overlay;
        PointerOverlayView pointerOverlay;
        boolean unchanged;
        synchronized (this) {
            if (attachment >= 0L && (attachmentId != attachment || videoView != view)) {
                return false;
            }
            overlay = overlayView;
            pointerOverlay = overlaySink;
            unchanged = Objects.equals(uri, lastAttachedUri);
            lastAttachedUri = uri;
        }
        if (!unchanged && overlay != null) {
            OverlayRootView latest;
            synchronized (this) {
                latest = overlayView;
            }
            if (latest == overlay && !overlay.released) {
                LoadLimiter overlayClock = overlay.stateStore;
                overlayClock.advance();
                Handler dispatcher = overlay.handler;
                dispatcher.post(new TaskRunner(overlay, overlayClock, 12));
            }
        }
        if (!unchanged && pointerOverlay != null) {
            if (mediaItem == null) {
                pointerOverlay.createSession(0L, "");
            } else {
                pointerOverlay.restart();
            }
        }
        return true;
    }

    /**
     * Connects the preferred route when the player has no adapter yet, and returns it; it returns
     * 0 when an adapter already exists. Preferences 4 and 0 both become 3, so preferred 4 connects
     * 3 and preferred 1 connects 1.
     */
    public final int prepareInitialRoute() {
        int preferred;
        synchronized (this) {
            checkNotReleased();
            preferred = settings.retryCount;
        }
        RouteSelector selector = routeSelector();
        if (playerSession.getAdapterKind() != 0) {
            return 0;
        }
        int route = 3;
        if (preferred == 4) {
            preferred = 3;
        }
        if (preferred != 0) {
            route = preferred;
        }
        selector.connectRoute(route);
        return route;
    }

    /**
     * The change goes through StateUpdateAction and is dropped if guard is no longer ready.
     */
    public final void publishPlayback(MediaSource2 mediaItem, int playerState, int route, SessionFlags guard) {
        updateStateGuarded(new StateUpdateAction(this, playerState, mediaItem, route), guard);
    }

    public final void updateState(Transformer transform) {
        updateStateGuarded(transform, SessionFlags.EMPTY);
    }

    /**
     * Applies transform to receiverState under the monitor; a stale guard or a null result leaves
     * the state unchanged. Without a listener, the new state is stored but not delivered. On the
     * main thread, or when there is no handler, the listener is called synchronously after the
     * lock is released, with the guard checked once more.
     */
    public final void updateStateGuarded(Transformer transform, SessionFlags guard) {
        RtspEventHandler listener;
        boolean schedule;
        IdSequence snapshot;
        synchronized (this) {
            if (!guard.isReady()) {
                return;
            }
            IdSequence next = transform.apply(receiverState);
            if (next == null) {
                return;
            }
            receiverState = next;
            if (eventListener == null) {
                return;
            }
            boolean onMainThread = isMainThread();
            listener = null;
            schedule = false;
            if (!onMainThread && mainHandler != null) {
                // Off the main thread the latest state is delivered by one posted runnable.
                pendingState = receiverState;
                stateObserver = guard;
                // While stateScheduled stays set, no second runnable is posted. Later updates only
                // overwrite pendingState and stateObserver.
                if (!stateScheduled) {
                    schedule = true;
                    stateScheduled = true;
                }
                snapshot = null;
            } else {
                pendingState = null;
                listener = eventListener;
                snapshot = receiverState;
            }
        }
        if (schedule) {
            mainHandler.post(new app.cast.timer.DispatchTask(21, this));
        }
        if (listener != null && snapshot != null && guard.isReady()) {
            listener.applyReceiverState(snapshot);
        }
    }

    @Override
    public final boolean accept(PlaybackError error) {
        return acceptManifest(currentEvent(), error);
    }

    /**
     * A session is current while the generation and session both match and release has not
     * started.
     */
    public final synchronized boolean isCurrentSession(long generation, DlnaSession session) {
        return mediaGeneration == generation && !closing && !released && activeMedia == session;
    }

    @Override
    public final void onManifest(ManifestIndex event) {
        dispatchPlaybackEvent(event);
    }

    /**
     * True when the current media carries the main-fallback marker that tryFallback set for this
     * player-session generation.
     */
    public final boolean isSystemMainFallback(MediaSource2 mediaItem) {
        if (mediaItem == null) {
            return false;
        }
        if (playerSession.mediaGeneration != systemMainFallbackGeneration) {
            return false;
        }
        String uri = mediaItem.uri;
        return (uri == null ? "" : uri).equals(systemMainFallbackUri);
    }

    /**
     * Handles a playback error. After logging, it tries in order to undo a pending switch and to
     * fall back to another route; failing both, it restores any self-live route as if in state 10.
     * The error is then applied to the receiver state through ActionTask 14 and reported to the
     * sink. error must be non-null.
     */
    @Override
    public final void onManifestInfo(ManifestIndex event, PlaybackError error) {
        if (event != null && ((SessionFlags) event.entries).isReady()) {
            long generation = event.timestamp;
            GuardedCheck routeGuard = new GuardedCheck(this, event, generation, 0);
            GuardedCheck stateGuard = new GuardedCheck(this, event, generation, 1);
            MediaSource2 mediaItem = (MediaSource2) event.revision;
            String uri = mediaItem == null ? "" : mediaItem.uri;
            String code = error.code;
            String message = error.message;
            Throwable cause = error.cause;
            logger.warn("core-playback", "error",
                    LogText.builderOfParts("code=", code, " message=", message, " cause=")
                            .append(cause == null ? "" : cause.getClass().getSimpleName()).append(" causeMessage=")
                            .append(cause != null && cause.getMessage() != null ? cause.getMessage() : "")
                            .append(" route=").append(CastHelpers.rendererTypeName(event.sizeLimit)).append(" uri=")
                            .append(uri).toString());
            if (restoreOriginalRoute(null, message, routeGuard)) {
                return;
            }
            if (tryFallback(event, error, false)) {
                return;
            }
            restoreSelfLiveRoute(10, routeGuard);
            EventSink sink;
            synchronized (this) {
                sink = stateSink;
            }
            updateStateGuarded(new ActionTask(this, error, 14), stateGuard);
            sink.onStart((MediaSource2) event.revision, event.timestamp, error.code, stateGuard);
        }
    }

    /**
     * Asks whether an error should be retried through the RTSP policy. Events with generation 0 or
     * below are accepted for any player generation. On adapter 2 the failure is recorded and
     * refused. Elsewhere shouldRetryWithRtsp decides, and an allowed retry goes through
     * tryFallback with the policy marked as checked. Returns true only if the fallback switched.
     */
    @Override
    public final boolean acceptManifest(ManifestIndex event, PlaybackError error) {
        long generation = event.timestamp;
        boolean ready = ((SessionFlags) event.orderedEntries).isReady();
        boolean handled = false;
        if (ready && (generation <= 0L || generation == playerSession.mediaGeneration)) {
            MediaSource2 mediaItem = (MediaSource2) event.revision;
            int route = event.sizeLimit;
            String empty = "";
            if (route == 2) {
                ModeTracker tracker = this.failureTracker;
                StringBuilder builder = new StringBuilder().append(error.code).append(": ");
                String detail = error.message;
                tracker.record(builder.append(detail == null ? "" : detail).toString());
                LogText.appendAndLog(new StringBuilder("allow=false route=").append(CastHelpers.rendererTypeName(route))
                        .append(" category=").append(error.category).append(" code=")
                        .append(error.code).append(" target=none uri="),
                        mediaItem != null ? mediaItem.uri : empty, logger, "core-route", "rtsp-fallback-decision");
                return false;
            }
            boolean selfLiveRequiresExo = requiresSelfLiveRoute(currentEndpoint(), mediaItem);
            boolean allow = LegacyPlayerUtils.shouldRetryWithRtsp(mediaItem, route, error, selfLiveRequiresExo,
                    isSystemMainFallback(mediaItem));
            LogText.appendAndLog(new StringBuilder("allow=").append(allow).append(" route=")
                    .append(CastHelpers.rendererTypeName(route)).append(" category=")
                    .append(error.category).append(" code=").append(error.code)
                    .append(" selfLiveRequiresExo=").append(selfLiveRequiresExo).append(" uri="),
                    mediaItem != null ? mediaItem.uri : empty, logger, "core-route", "rtsp-fallback-decision");
            if (allow && tryFallback(event, error, true)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Writes the automatic-fallback marker if the guard is ready, then logs it. A position up to
     * 1000 ms is labelled cold-start, and anything above it restore: 800 ms gives cold-start, 1500
     * ms gives restore.
     */
    public final boolean markSystemFallback(MediaSource2 mediaItem, long generation, GuardedCheck guard) {
        synchronized (this) {
            if (!guard.isReady()) {
                return false;
            }
            systemFallbackGeneration = generation;
            String uri = mediaItem.uri;
            systemFallbackUri = uri == null ? "" : uri;
        }
        String uri = mediaItem.uri;
        String uriText = uri == null ? "" : uri;
        long position = playerSession.captureSnapshot().positionMs;
        String phase = position <= 1000L ? "cold-start" : "restore";
        StringBuilder builder = new StringBuilder("generation=");
        builder.append(playerSession.mediaGeneration);
        builder.append(" phase=");
        builder.append(phase);
        LogText.appendLong(builder, " positionMs=", position, " uri=");
        LogText.appendAndLog(builder, uriText, logger, "core-route", "automatic-system-fallback-marked");
        return true;
    }

    @Override
    public final void onAttempt(ViewportConfig viewport) {
        onManifestAttempt(currentEvent(), viewport, playerSession.canvasState);
    }

    /**
     * Reads the active session under the lock and sets the speed outside it. Without a session it
     * does nothing.
     */
    public final void applySpeed(float speed) {
        DlnaSession runtime;
        synchronized (this) {
            runtime = activeMedia;
        }
        if (runtime != null) {
            runtime.setSpeed(speed);
        }
    }

    /**
     * Forwards a span summary to the current sink; span.endMs is passed in the sink's live-offset
     * position.
     */
    @Override
    public final void onSpan(MediaSpan span) {
        EventSink sink;
        synchronized (this) {
            sink = stateSink;
        }
        MediaSource2 mediaItem = (MediaSource2) span.payload;
        long positionMs = span.startMs;
        long durationMs = span.durationMs;
        long bufferedMs = span.bufferedMs;
        long liveOffsetMs = span.endMs;
        boolean playing = span.flagged;
        sink.recordSummary(positionMs, durationMs, bufferedMs, liveOffsetMs, span.label, mediaItem, playing);
    }

    /**
     * The sink notifiers read stateSink under the lock and call it outside, so the call does not
     * hold the receiver monitor.
     */
    public final void notifyRouteSwitched(MediaSource2 mediaItem, int route, app.capability.GuardedCheck guard) {
        EventSink sink;
        synchronized (this) {
            sink = stateSink;
        }
        sink.onRecoveryStep(mediaItem, route, guard);
    }

    @Override
    public final void onAppInfoChanged(PlaybackError error) {
        onManifestInfo(currentEvent(), error);
    }

    public final void notifyRouteSwitchFailed(MediaSource2 mediaItem, int route, String reason, SessionFlags guard) {
        EventSink sink;
        synchronized (this) {
            sink = stateSink;
        }
        sink.onChannelError(mediaItem, route, reason, guard);
    }

    @Override
    public final void onChannel(app.capability.SessionConfig2 info) {
    }

    // Seek results and search-mode statistics carry nothing the receiver acts on.
    @Override
    public final void onSeekResult(app.capability.SeekResult result) {
    }

    @Override
    public final void onSearchMode(app.capability.MediaStats stats) {
    }

    public final void notifyRouteSwitching(MediaSource2 mediaItem, int fromRoute, int toRoute, SessionFlags guard) {
        EventSink sink;
        synchronized (this) {
            sink = stateSink;
        }
        sink.onRequest(mediaItem, fromRoute, toRoute, guard);
    }

    @Override
    public final void onMetadata(InfoSnapshot event) {
    }

    /**
     * Notifies the status listener once per player-session generation. The generation is recorded
     * before the null-listener check, so a generation that had no listener is not notified later.
     * Off the main thread the delivery is posted; without a handler it runs on the calling thread.
     */
    public final void notifyEnhancementFallback(String message) {
        BitMatrix listener;
        synchronized (this) {
            long generation = playerSession.mediaGeneration;
            if (generation == lastEnhancementFallbackGeneration) {
                return;
            }
            lastEnhancementFallbackGeneration = generation;
            listener = statusListener;
        }
        if (listener == null) {
            return;
        }
        if (!isMainThread()) {
            Handler handler = mainHandler;
            if (handler != null) {
                handler.post(new DispatchTask(listener, message, 29, false));
                return;
            }
        }
        listener.notifyMessage(message);
    }

    /**
     * Logs the image viewport and forwards it to the sink under a state-scope guard. A null
     * viewport uses ViewportConfig.DEFAULT, and canvas must be non-null.
     */
    @Override
    public final void onManifestAttempt(ManifestIndex event, ViewportConfig viewport, CanvasState canvas) {
        if (!((SessionFlags) event.entries).isReady()) {
            return;
        }
        ViewportConfig config = viewport == null ? ViewportConfig.DEFAULT : viewport;
        EventSink sink;
        synchronized (this) {
            sink = stateSink;
        }
        MediaSource2 mediaItem = (MediaSource2) event.revision;
        LogText.appendAndLog(new StringBuilder("uri=").append(mediaItem == null ? "" : mediaItem.uri)
                .append(" image=").append(config.imageWidth).append("x").append(config.imageHeight)
                .append(" viewport=").append(config.viewportWidth).append("x").append(config.viewportHeight)
                .append(" fit=").append(common.Labels.fitModeName(config.fitMode)).append(" pan=")
                .append(config.panDescription()).append(" menuOpen=").append(config.flipped)
                .append(" canvasLayout=").append(canvas.layout).append(" windowCount=")
                .append(canvas.windowCount).append(" fullscreenWindowId="), canvas.fullscreenWindowId, logger,
                "ui-render", "image-viewport");
        SenderHandle source = SenderHandle.ACTIVE;
        long generation = event.timestamp;
        sink.onSample(mediaItem, config, canvas, source, new GuardedCheck(this, event, generation, 1));
    }

    /**
     * A service that is down is applied through ActionTask 15. A fully healthy service (healthy,
     * HTTP and publisher running, and at least one advertised location) recovers the state with
     * MergeAction. That recovery happens only when the receiver is active and either carries the
     * DLNA-unhealthy error or is in state 2. Any other status changes nothing.
     */
    public final void onServiceStatus(StatusSnapshot status) {
        if (isServiceDown(status)) {
            updateState(new ActionTask(this, status, 15));
            return;
        }
        if (status != null && status.healthy && status.httpRunning && status.publisherRunning
                && !status.advertisedLocations.isEmpty()) {
            IdSequence currentState;
            long generation;
            synchronized (this) {
                currentState = receiverState;
                generation = mediaGeneration;
            }
            if (isServiceActive(currentState) && (isDlnaUnhealthy(currentState) || currentState.state == 2)) {
                MediaSource2 localMedia = playerSession.getCurrentMedia();
                int localPlayerState = playerSession.getPlaybackState();
                int localRoute = playerSession.getAdapterKind();
                updateState(new MergeAction(this, generation, currentState, localMedia, localPlayerState, localRoute));
            }
        }
    }

    /**
     * Feeds stream statistics to the live controller and, when the controller wants a keyframe,
     * requests one with a reason. A request needs a valid endpoint and is throttled to one per 400
     * ms. A request at 1000 ms blocks others until 1400 ms, and each blocked attempt records
     * throttled as the skip reason.
     */
    @Override
    public final void onStreamStats(StreamStats stats) {
        LiveFeedbackController controller = healthMonitor;
        ReceiverEndpoint endpoint = currentEndpoint();
        StreamReport report = new StreamReport(app.capability.VideoFormat.DEFAULT, QualityEnhancementState.DISABLED, stats);
        controller.setEndpoint(endpoint);
        StreamStats streamStats = report.streamStats;
        if (streamStats != null) {
            controller.refreshClock();
            DecoderStats decoder = streamStats.decoderStats;
            controller.recordStats(decoder);
            if (controller.needsKeyframe(streamStats, decoder)) {
                ReceiverEndpoint requestEndpoint;
                String reason;
                synchronized (controller) {
                    ReceiverEndpoint current = controller.endpoint;
                    if (current == null || !current.isValid()) {
                        return;
                    }
                    long now = controller.timeSource.nowMs();
                    if (now - controller.lastRequestMs < 400L) {
                        controller.lastSkipReason = "throttled";
                        return;
                    }
                    controller.lastRequestMs = now;
                    requestEndpoint = controller.endpoint;
                    if (decoder == null) {
                        decoder = DecoderStats.EMPTY;
                    }
                    // Reason priority: a decoder status of wait_idr_timeout gives
                    // waiting_idr_timeout. Otherwise a non-empty decoder reason is used.
                    // Otherwise, with no keyframes pending, the reason is sequence_gap, backlog
                    // (at 800 ms or more) or receiver_waiting_for_idr, in that order; pending
                    // keyframes keep waiting_idr_timeout. Example: no decoder reason, 0 pending, 0
                    // gaps and 900 ms of backlog give backlog.
                    reason = "waiting_idr_timeout";
                    if (decoder == null || !"wait_idr_timeout".equals(decoder.status)) {
                        String detail;
                        if (decoder == null) {
                            detail = "";
                        } else {
                            detail = decoder.reason;
                        }
                        if (detail.length() > 0) {
                            reason = detail;
                        } else if (decoder == null || decoder.pendingKeyframes <= 0L) {
                            if (streamStats.sequenceGaps > 0) {
                                reason = "sequence_gap";
                            } else if (decoder != null && decoder.backlogMs >= 800L) {
                                reason = "backlog";
                            } else {
                                reason = "receiver_waiting_for_idr";
                            }
                        }
                    }
                    controller.lastRequestReason = reason;
                    controller.requestCount += 1L;
                    controller.lastRequestAtMs = now;
                }
                // The keyframe request itself runs outside the controller's lock.
                controller.onKeyframeRequested();
                controller.requestKeyframe(requestEndpoint, streamStats, decoder, reason);
            }
        }
    }

    /**
     * Tears down the player side: views, player session, listener registration, live controller
     * and delayed tasks. It then copies the final media, state and adapter kind into entry. The
     * state update for entry, ActionTask 17, runs on both success and failure; on failure entry is
     * flagged with an error and the exception is rethrown.
     */
    public final void releasePlayback(CacheEntry entry) {
        try {
            detachFromView();
            playerSession.release();
            playerSession.removeListener(this);
            healthMonitor.release();
            delayedTasks.shutdownByMode();
            synchronized (playerSession) {
                entry.mediaItem = playerSession.getCurrentMedia();
                entry.priority = playerSession.getPlaybackState();
                entry.generation = playerSession.getAdapterKind();
            }
        } catch (RuntimeException | Error exception) {
            synchronized (this) {
                entry.hasError = true;
                entry.isLoading = true;
            }
            updateState(new ActionTask(this, entry, 17));
            throw exception;
        }
        synchronized (this) {
            entry.isLoading = true;
        }
        updateState(new ActionTask(this, entry, 17));
    }

    /**
     * When the controller says no recovery is needed, the recovery flags are cleared once the
     * event shows neither codec backpressure nor bridge-queue recovery and the controller sees
     * recovery. Otherwise a keyframe request follows, using the same endpoint check and 400 ms
     * throttle as onStreamStats. Its reason names either bridge-queue recovery or codec-input
     * backpressure.
     */
    @Override
    public final void onBackpressure(BackpressureEvent event) {
        LiveFeedbackController controller = healthMonitor;
        controller.setEndpoint(currentEndpoint());
        controller.refreshClock();
        controller.recordPressure(event);
        if (!controller.shouldRecover(event)) {
            synchronized (controller) {
                if (!event.codecBackpressure && !event.bridgeQueueRecovery && controller.isRecovered(event)) {
                    controller.recovering = false;
                    controller.awaitingKeyframe = false;
                    controller.recoveryStartMs = 0L;
                    controller.lastPressureMs = 0L;
                    controller.queueRecovery = false;
                    controller.backpressureActive = false;
                }
            }
        } else {
            ReceiverEndpoint requestEndpoint;
            synchronized (controller) {
                ReceiverEndpoint current = controller.endpoint;
                if (current == null || !current.isValid()) {
                    return;
                }
                long now = controller.timeSource.nowMs();
                if (now - controller.lastRequestMs < 400L) {
                    controller.lastSkipReason = "throttled";
                    return;
                }
                controller.lastRequestMs = now;
                requestEndpoint = controller.endpoint;
                controller.lastRequestReason = event.bridgeQueueRecovery ? "native_bridge_queue_recovery"
                        : "native_codec_input_backpressure";
                controller.requestCount += 1L;
                controller.lastRequestAtMs = now;
            }
            controller.onKeyframeRequested();
            controller.requestKeyframe(requestEndpoint, StreamStats.EMPTY, DecoderStats.EMPTY,
                    event.bridgeQueueRecovery ? "native_bridge_queue_recovery" : "native_codec_input_backpressure");
        }
    }

    /**
     * Releases the session's runtime and reports it through ActionTask 17. entry.isReady is set
     * either way. On failure, hasError is set, isLoading is also set unless a transition is
     * running, and the exception is rethrown after the state update.
     */
    public final void releaseSession(CacheEntry entry) {
        try {
            DlnaSession session = entry.value;
            if (session != null) {
                session.releaseRuntime(session.currentRuntime());
            }
        } catch (RuntimeException | Error exception) {
            synchronized (this) {
                entry.hasError = true;
                entry.isReady = true;
                if (!transitioning) {
                    entry.isLoading = true;
                }
            }
            updateState(new ActionTask(this, entry, 17));
            throw exception;
        }
        synchronized (this) {
            entry.isReady = true;
        }
        updateState(new ActionTask(this, entry, 17));
    }

    /**
     * Chooses the initial route for a new item. The item playExternalMirror is installing on this
     * thread is left alone while the adapter kind is 6. Web pages use route 1, self-live items use
     * selectSelfLiveRoute, HTTP MPEG-TS and RTSP use 3, and everything else uses the preferred
     * route with 0 and 4 mapped to 3. The fallback and success markers are read for logging and
     * then cleared.
     */
    @Override
    public final void onSource(MediaSource2 mediaItem) {
        if (mediaItem != null && mediaItem == currentMediaLocal.get() && playerSession.getAdapterKind() == 6) {
            return;
        }
        if (mediaItem == null) {
            return;
        }
        routeSelector();
        int previous = playerSession.getAdapterKind();
        MediaSource2 previousItem = playerSession.getCurrentMedia();
        ReceiverEndpoint endpoint = currentEndpoint();
        boolean selfLive = requiresSelfLiveRoute(endpoint, mediaItem);
        boolean manualRestore = false;
        boolean automaticFallback;
        // automaticFallback and manualRestore describe how the previous item got its route. They
        // only affect the logged source.
        if (previousItem == null || playerSession.mediaGeneration != systemFallbackGeneration) {
            automaticFallback = false;
        } else {
            String uri = previousItem.uri;
            automaticFallback = (uri == null ? "" : uri).equals(systemFallbackUri);
        }
        if (previousItem != null && playerSession.mediaGeneration == switchSuccessGeneration) {
            String uri = previousItem.uri;
            manualRestore = (uri == null ? "" : uri).equals(switchSuccessUri);
        }
        int preferred = settings.retryCount;
        int target = 3;
        if (preferred == 4) {
            preferred = 3;
        }
        if (preferred == 0) {
            preferred = 3;
        }
        if (mediaItem.type == MediaType.WEB_PAGE) {
            target = 1;
        } else if (selfLive) {
            target = selectSelfLiveRoute(endpoint, mediaItem);
        } else if (!isHttpMpegTs(mediaItem) && !isRtsp(mediaItem)) {
            target = preferred;
        }
        systemFallbackGeneration = -1L;
        systemFallbackUri = "";
        systemMainFallbackGeneration = -1L;
        systemMainFallbackUri = "";
        switchSuccessGeneration = -1L;
        switchSuccessUri = "";
        selfLiveRoute = null;
        // On the same route there is nothing to connect. A self-live item whose preferred route
        // differs still gets a replay record keyed to the next player generation, which
        // restoreSelfLiveRoute later compares with the session's generation.
        if (target == previous) {
            if (selfLive && endpoint != null && preferred != target) {
                selfLiveRoute = new ReplayState(preferred, target, playerSession.mediaGeneration + 1L, mediaItem.uri,
                        endpoint.deviceId);
            }
            LogText.appendAndLog(new StringBuilder("route=").append(CastHelpers.rendererTypeName(previous))
                    .append(" changed=false source=")
                    .append(routeSource(selfLive, automaticFallback, manualRestore, mediaItem)).append(" uri="),
                    mediaItem.uri, logger, "core-route", "media-route-initialized");
            return;
        }
        // A failing connect is logged, and no replay record is created.
        try {
            routeRegistry.connectRoute(target);
            if (selfLive && endpoint != null && preferred != target) {
                selfLiveRoute = new ReplayState(preferred, target, playerSession.mediaGeneration + 1L, mediaItem.uri,
                        endpoint.deviceId);
            }
            logger.debug("core-route", "media-route-initialized",
                    "from=" + CastHelpers.rendererTypeName(previous)
                            + " to=" + CastHelpers.rendererTypeName(target)
                            + " changed=true source=" + routeSource(selfLive, automaticFallback, manualRestore, mediaItem)
                            + " uri=" + mediaItem.uri);
        } catch (RuntimeException failure) {
            logger.warn("core-route", "media-route-initialize-failed",
                    "from=" + CastHelpers.rendererTypeName(previous)
                            + " to=" + CastHelpers.rendererTypeName(target)
                            + " source=" + routeSource(selfLive, automaticFallback, manualRestore, mediaItem)
                            + " uri=" + mediaItem.uri
                            + " message=" + failure.getMessage());
        }
    }

    /**
     * Plays an item through a caller-supplied adapter that must already report state 6. The
     * markers and replay record are cleared as for a new item. The thread-local marks the item so
     * that onSource on this thread skips rerouting it, and it is removed in finally even if
     * preparing fails.
     */
    public final void playExternalMirror(MediaSource2 mediaItem, PlayerAdapter adapter) {
        PlaybackSession session = playerSession;
        if (mediaItem == null || adapter == null || adapter.getPlaybackState() != 6) {
            throw new IllegalArgumentException("external mirror adapter required");
        }
        systemFallbackGeneration = -1L;
        systemFallbackUri = "";
        systemMainFallbackGeneration = -1L;
        systemMainFallbackUri = "";
        switchSuccessGeneration = -1L;
        switchSuccessUri = "";
        selfLiveRoute = null;
        ThreadLocal<MediaSource2> mediaLocal = this.currentMediaLocal;
        mediaLocal.set(mediaItem);
        try {
            session.setAdapter(adapter);
            // An external mirror's player takes its surface with the media, so it prepares only once the surface is there.
            session.requireSurfaceBeforePrepare();
            PlaybackRequest request = PlaybackRequest.fromSource(mediaItem);
            SessionFlags guard = SessionFlags.EMPTY;
            session.prepare(request, 1.0F, false, guard, guard);
            session.play(null, false);
        } finally {
            mediaLocal.remove();
        }
    }

    /**
     * Logs the decoded video size, using VideoFormat.DEFAULT when the size is null.
     */
    @Override
    public final void onTarget(app.capability.VideoFormat size) {
        PlaybackSession session = playerSession;
        MediaSource2 mediaItem = session.getCurrentMedia();
        int route = session.getAdapterKind();
        String uri = mediaItem == null ? "" : mediaItem.uri;
        if (size == null) {
            size = app.capability.VideoFormat.DEFAULT;
        }
        String detail = LogText.appendAndFinish(new StringBuilder("route=").append(CastHelpers.rendererTypeName(route))
                .append(" uri=").append(uri).append(" video=").append(size.width).append("x").append(size.height)
                .append(" par=").append(size.pixelWidthHeightRatio).append(" rotation="), size.rotationDegrees, " mode=FIT_CENTER");
        logger.debug("ui-render", "video-size", detail);
    }

    /**
     * Connects the preferred route ahead of any media when no adapter exists, then records it with
     * FilterAction 1. Preferences 0 and 4 become 3. A prewarm that is already running makes this
     * call return at once.
     */
    public final void prewarmRoute() {
        long generation;
        int preferred;
        synchronized (this) {
            checkNotReleased();
            generation = mediaGeneration;
            if (releasing) {
                return;
            }
            releasing = true;
            preferred = settings.retryCount;
        }
        try {
            RouteSelector selector = routeSelector();
            if (playerSession.getAdapterKind() != 0) {
                return;
            }
            if (preferred == 4) {
                preferred = 3;
            }
            if (preferred == 0) {
                preferred = 3;
            }
            selector.connectRoute(preferred);
            updateState(new FilterAction(this, generation, preferred, 1));
            logger.debug("core", "playback-route-prewarm", "route=".concat(CastHelpers.rendererTypeName(preferred)));
        } finally {
            synchronized (this) {
                releasing = false;
            }
        }
    }

    /**
     * Shuts the receiver down; repeated calls return at once. Under the lock it marks released and
     * closing, drops any queued restart, and bumps mediaGeneration so captured generations go
     * stale. It also cancels the pending route and moves the session into a CacheEntry. During a
     * transition the session release is left to drainPendingWork; otherwise it runs here. The
     * player side is released on the calling thread in both cases.
     */
    public final void release() {
        CacheEntry entry;
        boolean deferred;
        synchronized (this) {
            if (released || receiverState.state == 6) {
                return;
            }
            released = true;
            closing = true;
            pendingRestart = false;
            long next = mediaGeneration += 1L;
            resetRoute();
            entry = new CacheEntry(next, activeMedia);
            activeMedia = null;
            deferred = transitioning;
            if (deferred) {
                pendingRelease = entry;
            }
        }
        if (!deferred) {
            releaseSession(entry);
        }
        releasePlayback(entry);
    }

    /**
     * Wraps the new state with the session's current generation, media and adapter kind.
     */
    @Override
    public final void onPlaybackStateChanged(int playerState) {
        long generation = playerSession.mediaGeneration;
        MediaSource2 mediaItem = playerSession.getCurrentMedia();
        int route = playerSession.getAdapterKind();
        dispatchPlaybackEvent(new ManifestIndex(playerState, route, generation, mediaItem));
    }

    /**
     * Returns the current request only while the registry's connection state exists and is not
     * terminal. It returns null otherwise, or when there is no registry.
     */
    public final ReceiverEndpoint currentEndpoint() {
        ProjectionSession registry = endpointRegistry;
        if (registry == null) {
            return null;
        }
        RequestRecord connection = registry.getCurrentState();
        if (connection != null && !connection.isTerminal()) {
            return registry.getCurrentRequest();
        }
        return null;
    }

    /**
     * Restarts the DLNA service of the current session with the current settings; both are read
     * under the receiver monitor. Without a session there is nothing to restart.
     */
    public final void restartServices() {
        ReceiverSettings snapshot;
        DlnaSession runtime;
        synchronized (this) {
            snapshot = settings;
            runtime = activeMedia;
        }
        if (runtime != null) {
            restartService(snapshot, runtime);
        }
    }

    /**
     * Stops runtime and restarts it with new settings. OwnerSwitchAction supplies the generation
     * through start[0]; zero means no restart. After stop, the restart is abandoned if the session
     * is no longer current or the device name changed again, because a newer name queues its own
     * restart for drainPendingWork. The outcome is then applied as in start, except that a healthy
     * restart publishes the current playback with a CommitAction as its guard.
     */
    public final void restartService(ReceiverSettings snapshot, DlnaSession runtime) {
        long[] start = new long[1];
        updateState(new OwnerSwitchAction(this, runtime, snapshot, start));
        if (start[0] == 0L) {
            return;
        }
        LogText.appendAndLog(new StringBuilder("deviceName="), snapshot.deviceName, logger, "core", "restart-service");
        if (!beginTransition(start[0], runtime)) {
            return;
        }
        try {
            runtime.stop();
            ReceiverSettings latest;
            synchronized (this) {
                if (!isCurrentSession(start[0], runtime)
                        || !settings.deviceName.equals(snapshot.deviceName)) {
                    return;
                }
                latest = settings;
            }
            runtime.start(latest);
        } finally {
            drainPendingWork();
        }
        if (!isCurrentSession(start[0], runtime)) {
            return;
        }
        StatusSnapshot status = runtime.status();
        if (isServiceDown(status)) {
            updateState(new OwnerSwitchAction(this, start, runtime, status, 1));
            return;
        }
        if (status != null && !status.healthy) {
            return;
        }
        publishPlayback(
                playerSession.getCurrentMedia(),
                playerSession.getPlaybackState(),
                playerSession.getAdapterKind(),
                new CommitAction(this, start, runtime, 1)
        );
    }

    /**
     * Mode 0 is treated as 1, and an unchanged mode succeeds at once. Otherwise an active session,
     * one in neither state 1 nor 6, applies the mode first. If the session fails, outcome 1 is
     * reported as 5 and the settings keep the old mode. The settings change only after the session
     * accepted the mode, or when there is no active session to apply it.
     */
    public final ServiceDiscoveryState setDiscoveryVisibility(int mode) {
        if (mode == 0) {
            mode = 1;
        }
        int previous;
        DlnaSession runtime;
        synchronized (this) {
            checkNotReleased();
            previous = settings.bufferCount;
            if (previous == mode) {
                return ServiceDiscoveryState.success(mode);
            }
            int mediaState = receiverState.state;
            runtime = activeMedia;
            if (!(runtime != null && mediaState != 1 && mediaState != 6)) {
                runtime = null;
            }
        }
        if (runtime != null) {
            ServiceDiscoveryState result = runtime.applyDiscoveryMode(mode);
            if (!result.isSuccess()) {
                int outcome = result.outcome;
                if (outcome == 1) {
                    outcome = 5;
                }
                logger.warn("core", "discovery-visibility-failed",
                        "mode=" + LogText.visibilityModeName(mode)
                                + " outcome=" + LogText.visibilityOutcomeName(outcome));
                return new ServiceDiscoveryState(outcome, mode, previous, 4);
            }
        }
        synchronized (this) {
            checkNotReleased();
            ReceiverSettings candidate = settings.copy();
            candidate.bufferCount = mode;
            settings = new ReceiverSettings(candidate);
        }
        logger.debug("core", "discovery-visibility", "mode=".concat(LogText.visibilityModeName(mode)));
        return ServiceDiscoveryState.success(mode);
    }

    /**
     * Undoes a switch whose target (height) is the current adapter, returning to the original
     * adapter (width) with the snapshot taken before the switch. A null route means the active
     * one, a route with stale trackInfo is cleared, and the route must still be active to proceed.
     * Returns true when the original route was reconnected.
     */
    public final boolean restoreOriginalRoute(VideoFormat route, String reason, SessionFlags guard) {
        CastLog log = logger;
        if (route == null) {
            route = currentRoute();
        }
        if (route != null && !route.trackInfo.isReady()) {
            clearRoute(route);
            return false;
        }
        if (route == null) {
            return false;
        }
        PlaybackSnapshot original = route.format;
        MediaSource2 originalMedia = original.media;
        int originalRoute = route.width;
        ActionTask restoreGuard = new ActionTask(route, guard, 16);
        if (!restoreGuard.isReady()) {
            return false;
        }
        int currentAdapter = playerSession.getAdapterKind();
        int target = route.height;
        if (currentAdapter != target) {
            return false;
        }
        if (!clearRouteIfActive(route, restoreGuard)) {
            return false;
        }
        try {
            // On success it reports the failed switch to the sink with the original route, shows
            // the route's failure message and logs the restore.
            if (!routeRegistry.tryRoute(originalRoute, original, restoreGuard)) {
                return false;
            }
            notifyRouteSwitchFailed(originalMedia, originalRoute, reason, restoreGuard);
            showMessage(OverlayMessage.of("message", route.failureMessage), restoreGuard);
            log.warn("core-route", "switch-restore",
                    new StringBuilder("target=").append(CastHelpers.rendererTypeName(target)).append(" restored=")
                            .append(CastHelpers.rendererTypeName(originalRoute)).append(" positionMs=")
                            .append(original.positionMs).append(" message=").append(reason == null ? "" : reason)
                            .toString());
            return true;
        } catch (RuntimeException failure) {
            if (!restoreGuard.isReady()) {
                return false;
            }
            // If the restore throws, playback_failed is shown as an error message.
            notifyRouteSwitchFailed(originalMedia, originalRoute, failure.getMessage(), restoreGuard);
            showMessage(OverlayMessage.error("playback_failed",
                    "\u64ad\u653e\u5931\u8d25\uff0c\u8bf7\u6362\u4e00\u4e2a\u89c6\u9891\u518d\u8bd5"), restoreGuard);
            log.warn("core-route", "switch-restore-failed",
                    "target=" + CastHelpers.rendererTypeName(target) + " original="
                            + CastHelpers.rendererTypeName(originalRoute) + " message=" + failure.getMessage());
            return false;
        }
    }

    /**
     * Applies the RTCP-derived live settings (ready flag, lag, rtt, jitter and manual source) to
     * the live config under the session lock. It then gives the adapter the resulting buffered
     * range outside that lock.
     */
    public final void updateTelemetry(LiveFeedbackSnapshot feedback) {
        PlaybackSession session = playerSession;
        boolean enabled = feedback.rtcpReady;
        long targetDelayMs = feedback.rtcpLag;
        long minDelayMs = feedback.rtcpRtt;
        long maxDelayMs = feedback.rtcpJitter;
        String source = feedback.rtcpManual;
        LiveTuning tuning;
        PlayerAdapter adapter;
        synchronized (session) {
            session.liveConfig.applyRuntimeState(enabled, targetDelayMs, minDelayMs, maxDelayMs, source);
            tuning = session.liveConfig.snapshot();
            adapter = session.adapter;
        }
        if (adapter != null) {
            boolean tuningEnabled = tuning.enabled;
            adapter.setBufferedRange(tuning.targetDelayMs, tuning.minDelayMs, tuning.maxDelayMs, tuningEnabled);
        }
    }

    /**
     * Moves a self-live item back to its restore route when it reaches state 8, 9 or 10. State 10
     * on required adapter 2 just drops the record. The record applies only while generation, uri
     * and adapter kind all match; otherwise it is dropped. A restore route of 0 means the
     * preferred route, with 0 and 4 mapped to 3.
     */
    public final void restoreSelfLiveRoute(int playerState, SessionFlags guard) {
        if (!guard.isReady()) {
            return;
        }
        if (playerState != 8 && playerState != 10 && playerState != 9) {
            return;
        }
        ReplayState record = selfLiveRoute;
        if (record == null) {
            return;
        }
        if (playerState == 10 && record.requiredRoute == 2) {
            selfLiveRoute = null;
            return;
        }
        MediaSource2 binding = playerSession.getCurrentMedia();
        String uri;
        if (binding == null || (uri = binding.uri) == null) {
            uri = "";
        }
        if (playerSession.mediaGeneration == record.revision && uri.equals((String) record.appContext)
                && playerSession.getAdapterKind() == record.requiredRoute) {
            routeSelector();
            int target = record.restoreRoute;
            if (target == 0) {
                target = settings.retryCount;
                if (target == 4) {
                    target = 3;
                }
                if (target == 0) {
                    target = 3;
                }
            }
            if (target != 0 && target != record.requiredRoute) {
                try {
                    if (routeRegistry.tryRoute(target, null, guard)) {
                        logger.debug("core-route", "self-live-required-route-restored",
                                "from=" + CastHelpers.rendererTypeName(record.requiredRoute)
                                        + " to=" + CastHelpers.rendererTypeName(target)
                                        + " state=" + CastHelpers.playbackStateLabel(playerState)
                                        + " requestId=" + (String) record.cache
                                        + " uri=" + (String) record.appContext);
                    }
                } catch (RuntimeException failure) {
                    logger.warn("core-route", "self-live-required-route-restore-failed",
                            "from=" + CastHelpers.rendererTypeName(record.requiredRoute)
                                    + " to=" + CastHelpers.rendererTypeName(target)
                                    + " state=" + CastHelpers.playbackStateLabel(playerState)
                                    + " requestId=" + (String) record.cache
                                    + " uri=" + (String) record.appContext
                                    + " message=" + failure.getMessage());
                } finally {
                    // The record is cleared only if no newer record replaced it during the switch.
                    if (guard.isReady() && selfLiveRoute == record) {
                        selfLiveRoute = null;
                    }
                }
                return;
            }
            selfLiveRoute = null;
            return;
        }
        selfLiveRoute = null;
    }

    /**
     * Applies config, then loops with the latest view and config until they match what was
     * applied. A null view ends the loop.
     */
    public final void applyBrandConfig(PlayerView view, SourceOptions config) {
        while (view != null) {
            view.setPlaybackBrandConfig(config);
            synchronized (this) {
                SourceOptions latestConfig = settings.playerOptions;
                PlayerView latestView = videoView;
                if (view == latestView && config == latestConfig) {
                    return;
                }
                config = latestConfig;
                view = latestView;
            }
        }
    }

    /**
     * Starts a requested switch to route at speed, capturing the current position first. With
     * media and an adapter, a VideoFormat records the original and target adapters, messages,
     * timeout and guard, and becomes the active route. Completion then comes from
     * handleSwitchState or from the timeout. Without media or an adapter, the switch counts as
     * done as soon as tryRoute succeeds.
     */
    public final void switchRoute(int route, float speed, String successMessage, String failureMessage,
            boolean restoreSpeed) {
        app.capability.GuardedCheck routeGuard = playerSession.currentGenerationScope();
        long generation = playerSession.mediaGeneration;
        PlaybackSnapshot mediaSnapshot = playerSession.captureSnapshot();
        if (!routeGuard.isReady()) {
            return;
        }
        int from = playerSession.getAdapterKind();
        MediaSource2 media = mediaSnapshot.media;
        PlaybackSnapshot switchSnapshot = new PlaybackSnapshot(media, mediaSnapshot.positionMs, speed,
                mediaSnapshot.volume, mediaSnapshot.playing);
        VideoFormat record;
        if (media != null && from != 0) {
            MediaType type = media.type;
            long timeoutMs = 10000L;
            if (type != MediaType.HLS && type != MediaType.RTSP) {
                String uri = media.uri;
                String lower;
                if (uri == null) {
                    lower = "";
                } else {
                    lower = uri.toLowerCase(Locale.ROOT);
                }
                if (!lower.contains("m3u8") && !lower.startsWith("rtsp://")) {
                    timeoutMs = 5000L;
                }
            }
            VideoFormat created = new VideoFormat(from, route, mediaSnapshot, successMessage, failureMessage, timeoutMs,
                    speed, restoreSpeed, routeGuard, generation);
            synchronized (this) {
                if (routeGuard.isReady()) {
                    resetRoute();
                    activeRoute = created;
                }
            }
            LogText.appendAndLog(new StringBuilder("from=").append(CastHelpers.rendererTypeName(from)).append(" to=")
                    .append(CastHelpers.rendererTypeName(route)).append(" positionMs=").append(mediaSnapshot.positionMs)
                    .append(" speed=").append(speed).append(" volume=").append(mediaSnapshot.volume)
                    .append(" playing=").append(mediaSnapshot.playing).append(" timeoutMs=").append(timeoutMs)
                    .append(" uri="), mediaSnapshot.media.uri, logger, "core-route", "switch-start");
            notifyRouteSwitching(mediaSnapshot.media, from, route, routeGuard);
            record = created;
        } else {
            record = null;
        }
        try {
            if (!routeRegistry.tryRoute(route, switchSnapshot, routeGuard)) {
                if (record != null) {
                    clearRoute(record);
                }
                return;
            }
            // The timeout starts only after tryRoute succeeded, so it covers the wait for the
            // target's completing state.
            if (record != null) {
                scheduleRouteTimeout(record);
            }
            if (record == null) {
                notifyRouteSwitched(mediaSnapshot.media, route, routeGuard);
                if (routeGuard.isReady() && restoreSpeed) {
                    applySpeed(speed);
                }
                showMessage(OverlayMessage.of("message", successMessage), routeGuard);
            }
        } catch (RuntimeException failure) {
            if (!routeGuard.isReady()) {
                if (record != null) {
                    clearRoute(record);
                }
                return;
            }
            // A switch that threw reactivates its record, so that restoreOriginalRoute, which only
            // acts on the active route, can return to the original adapter.
            if (record != null) {
                activateRoute(record);
                if (restoreOriginalRoute(record, failure.getMessage(), SessionFlags.EMPTY)) {
                    return;
                }
            }
            showMessage(OverlayMessage.of("message", failureMessage), routeGuard);
            logger.warn("core-route", "switch-failed", failure.getMessage());
        }
    }

    /**
     * Schedules a timeout only for the active route while its guard is ready. Each scheduling
     * increments routeSequence and hands the new value to the task.
     */
    public final synchronized void scheduleRouteTimeout(VideoFormat route) {
        if (activeRoute == route && route.trackInfo.isReady()) {
            long sequence = routeSequence += 1L;
            delayedTasks.reschedule(new ReceiverTask(this, route, sequence), route.timeoutMs);
        }
    }

    /**
     * Adds the view to the container before checking under the lock that this attach is still
     * current. If it is not, the view set is released again, which also removes it from the
     * container, and false is returned.
     */
    public final boolean addToContainer(long generation, FrameLayout container, PlaybackAdapter attachment) {
        container.addView((PlayerView) attachment.view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View view = (PlayerView) attachment.view;
        view.setFocusable(true);
        view.requestFocus();
        synchronized (this) {
            if (attachmentId == generation && videoView == (PlayerView) attachment.view
                    && overlayView == (OverlayRootView) attachment.overlay
                    && overlaySink == (PointerOverlayView) attachment.pointerOverlay) {
                return true;
            }
        }
        releaseViews((PlayerView) attachment.view, (OverlayRootView) attachment.overlay,
                (PointerOverlayView) attachment.pointerOverlay);
        return false;
    }

    /**
     * Evaluates native RTSP eligibility in a fixed order: runtime health, failure circuit,
     * first-party sender, source kind, requested route, RTSP media, HEVC, transport strategy 2 or
     * 3, content profile 2, 3 or 4, then route-specific rules. The first rejection reason, or
     * eligible, goes to nativeRtspStatus. The returned route depends only on the endpoint
     * transport: exo, legacy_exo or media3 give 3, and anything else gives 2. Example: native_rtsp
     * gives 2.
     */
    public final int selectSelfLiveRoute(ReceiverEndpoint endpoint, MediaSource2 mediaItem) {
        boolean runtimeHealthy = isNativeRtspHealthy();
        ModeTracker tracker = this.failureTracker;
        boolean circuitOpen;
        synchronized (tracker) {
            // The circuit counts as open once the tracker's count reaches its primary limit, for
            // example a count of 3 with a limit of 3.
            circuitOpen = tracker.count >= tracker.primaryLimit;
        }
        boolean firstPartySender = endpoint != null && !"third-party-dlna".equals(endpoint.deviceName);
        String sourceKind = endpoint == null ? "" : endpoint.pairingCode;
        String requiredRoute;
        if (endpoint == null) {
            requiredRoute = "";
        } else {
            requiredRoute = endpoint.transport;
        }
        int transportStrategy = playerSession.liveConfig.strategyCode();
        int contentProfile = playerSession.liveConfig.profileCode();
        int route = 3;
        Eligibility eligibility;
        if (!runtimeHealthy) {
            eligibility = Eligibility.rejected("runtime_unhealthy");
        } else if (circuitOpen) {
            eligibility = Eligibility.rejected("circuit_breaker_open");
        } else if (!firstPartySender) {
            eligibility = Eligibility.rejected("third_party_sender");
        } else {
            String kind = ReceiverSupport.normalize(sourceKind);
            if (!"camera".equals(kind) && !"screen".equals(kind) && !"window".equals(kind)) {
                eligibility = Eligibility.rejected("source_kind_not_self_live");
            } else {
                String requested = ReceiverSupport.normalize(requiredRoute);
                if (!"exo".equals(requested) && !"legacy_exo".equals(requested) && !"media3".equals(requested)
                        && !"rtsp_low_latency".equals(requested) && !"native_rtsp".equals(requested)) {
                    eligibility = Eligibility.rejected("low_latency_route_not_required");
                } else {
                    boolean rtspMedia;
                    if (mediaItem == null) {
                        rtspMedia = false;
                    } else {
                        rtspMedia = mediaItem.type == MediaType.RTSP
                                || ReceiverSupport.normalize(mediaItem.uri).startsWith("rtsp://");
                    }
                    if (!rtspMedia) {
                        eligibility = Eligibility.rejected("media_not_rtsp");
                    } else if (PlaybackSession.isHevc(mediaItem.mimeType)) {
                        eligibility = Eligibility.rejected("h265_not_supported");
                    } else if (transportStrategy != 2 && transportStrategy != 3) {
                        eligibility = Eligibility.rejected("transport_not_native_rtsp");
                    } else if (contentProfile != 2 && contentProfile != 4 && contentProfile != 3) {
                        eligibility = Eligibility.rejected("content_profile_not_native");
                    } else {
                        String requestedRoute = ReceiverSupport.normalize(requiredRoute);
                        if ("legacy_exo".equals(requestedRoute)) {
                            eligibility = Eligibility.rejected("sender_requires_legacy_exo");
                        } else if ("native_rtsp".equals(requestedRoute)) {
                            eligibility = new Eligibility(true, "eligible");
                        } else if (contentProfile == 3) {
                            eligibility = Eligibility.rejected("video_profile_uses_legacy_exo");
                        } else {
                            eligibility = new Eligibility(true, "eligible");
                        }
                    }
                }
            }
        }
        nativeRtspStatus = eligibility.reason;
        String requested = lowerOrEmpty(endpoint == null ? "" : endpoint.transport);
        if (!"exo".equals(requested) && !"legacy_exo".equals(requested) && !"media3".equals(requested)) {
            route = 2;
        }
        LogText.appendAndLog(new StringBuilder("eligible=").append(eligibility.eligible).append(" reason=")
                .append(eligibility.reason).append(" route=").append(CastHelpers.rendererTypeName(route))
                .append(" profile=").append(common.Labels.profileName(playerSession.liveConfig.profileCode()))
                .append(" failureCount=").append(this.failureTracker.totalFailures()).append(" uri="),
                mediaItem == null ? "" : mediaItem.uri, logger, "core-route", "native-rtsp-eligibility");
        return route;
    }

    /**
     * Attaches a fresh view set to container. It prepares the initial route, bumps attachmentId
     * and releases the old views, then builds the new views outside the monitor. The new views are
     * installed only if no other attach or detach intervened and the state is not 6; otherwise
     * they are released. The later steps (container, player binding, image renderer, overlay media
     * and session binding) each recheck the generation.
     */
    public final void attachToView(FrameLayout container) {
        if (container == null) {
            throw new IllegalArgumentException("container is required.");
        }
        int initialRoute = prepareInitialRoute();
        long generation;
        PlayerView oldView;
        PlayerView attachedView;
        OverlayRootView oldOverlay;
        PointerOverlayView oldSink;
        synchronized (this) {
            checkNotReleased();
            generation = 1L + attachmentId;
            attachmentId = generation;
            oldView = videoView;
            attachedView = null;
            videoView = null;
            oldOverlay = overlayView;
            overlayView = null;
            oldSink = overlaySink;
            overlaySink = null;
            imageSurface = null;
        }
        releaseViews(oldView, oldOverlay, oldSink);
        attachImageRenderer(null);
        Context context = container.getContext();
        if (Thread.holdsLock(this)) {
            throw new IllegalStateException("Playback attachment must be constructed outside the receiver monitor.");
        }
        PlayerView newView = new PlayerView(context);
        newView.setUserVisibleMessageListener(new PlaybackCallbacks(this));
        newView.setController(new PlaybackCallbacks(this));
        newView.setPlaybackUiDiagnosticsListener(new PlaybackCallbacks(this));
        // These assignments replace the static loggers of LegacyMediaUtils and LegacyPlayerUtils
        // process-wide.
        CastLog legacyLog = new CastLog(false);
        LegacyMediaUtils.logger = new ShortLinkLogger(legacyLog);
        CastLog playerLog = new CastLog(false);
        LegacyPlayerUtils.logger = new ShortLinkLogger(playerLog);
        OverlayRootView newOverlay = new OverlayRootView(context, clock);
        newView.getContentOverlayHost().addView(newOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        PointerOverlayView newSink = new PointerOverlayView(context);
        newSink.setSampleSink(settings.streamOptions);
        newSink.setCoordinateMapper(new BitMatrix(playerSession));
        newSink.setMediaClock(new PlaybackCallbacks(this));
        newView.getContentOverlayHost().addView(newSink, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        newView.setContentOverlayInputDispatcher(new PlaybackCallbacks(this));
        ImageRenderer newImageSurface = new ImageRenderer(
                newView.getImageContainer(),
                newView.getImageSurface(),
                new PlaybackCallbacks(this)
        );
        PlaybackAdapter slots = new PlaybackAdapter(newView, newOverlay, newSink, newImageSurface);
        ReceiverSettings settingsSnapshot;
        SyncEngine imageOwnerSnapshot;
        DlnaSession activeSnapshot;
        OverlayRootView boundOverlay;
        PointerOverlayView boundSink;
        boolean completedReplaySnapshot;
        synchronized (this) {
            if (attachmentId == generation && receiverState.state != 6) {
                videoView = newView;
                overlayView = newOverlay;
                overlaySink = newSink;
                imageSurface = newImageSurface;
                settingsSnapshot = settings;
                activeSnapshot = activeMedia;
                imageOwnerSnapshot = imageOwner;
                completedReplaySnapshot = completedReplay;
                boundOverlay = newOverlay;
                boundSink = newSink;
                attachedView = newView;
            } else {
                settingsSnapshot = null;
                newImageSurface = null;
                imageOwnerSnapshot = null;
                activeSnapshot = null;
                boundOverlay = null;
                boundSink = null;
                completedReplaySnapshot = false;
            }
        }
        if (attachedView == null) {
            releaseViews(newView, newOverlay, newSink);
            return;
        }
        attachedView.setPlaybackDiagnosticsEnabled(false);
        attachedView.setCompletedReplayPresentationEnabled(completedReplaySnapshot);
        attachedView.setImageInteractionRuntimeOwner(imageOwnerSnapshot);
        applyBrandConfig(attachedView, settingsSnapshot.playerOptions);
        if (!addToContainer(generation, container, slots)) {
            return;
        }
        bindPlayer(generation, attachedView);
        attachImageRenderer(newImageSurface);
        MediaSource2 attachedMedia = playerSession.getCurrentMedia();
        // When there is no current media, the pending-projection placeholder is shown, provided
        // the overlay check passed.
        if (updateOverlayMedia(attachedMedia, generation, attachedView) && attachedMedia == null) {
            attachedView.showPendingProjection();
        }
        bindViews(activeSnapshot, attachedView, boundOverlay, boundSink);
        // A route connected by prepareInitialRoute is recorded with FilterAction 0 for this
        // attachment generation.
        if (initialRoute != 0) {
            updateState(new FilterAction(this, generation, initialRoute, 0));
        }
    }

    /**
     * Allows one transition at a time, and only for the current session and generation.
     */
    public final synchronized boolean beginTransition(long generation, DlnaSession session) {
        if (isCurrentSession(generation, session) && !transitioning) {
            transitioning = true;
            return true;
        }
        return false;
    }

    /**
     * Stores the flag for future attaches and applies it to the current view outside the lock.
     */
    public final void setCompletedReplayEnabled(boolean completed) {
        PlayerView view;
        synchronized (this) {
            completedReplay = completed;
            view = videoView;
        }
        if (view != null) {
            view.setCompletedReplayPresentationEnabled(completed);
        }
    }

    /**
     * Binds first, then unbinds again if a newer attach or a detach replaced view in the meantime.
     */
    public final void bindPlayer(long generation, PlayerView view) {
        view.bindPlayer(playerSession);
        synchronized (this) {
            if (attachmentId == generation && videoView == view) {
                return;
            }
        }
        view.bindPlayer(null);
    }

    /**
     * Publishes the new device name and restarts the active service so the name takes effect. If
     * the rebuilt settings carry the same name, nothing changes. During a transition the restart
     * is queued for drainPendingWork. With no active session, or in state 1 or 6, only the
     * settings change.
     */
    public final void setDeviceName(String deviceName) {
        ReceiverSettings snapshot;
        DlnaSession runtime;
        boolean deferRestart;
        synchronized (this) {
            checkNotReleased();
            ReceiverSettings candidate = settings.copy();
            candidate.setDeviceName(deviceName);
            snapshot = new ReceiverSettings(candidate);
            if (settings.deviceName.equals(snapshot.deviceName)) {
                return;
            }
            settings = snapshot;
            int mediaState = receiverState.state;
            runtime = activeMedia;
            deferRestart = false;
            if (!(runtime != null && mediaState != 1 && mediaState != 6)) {
                runtime = null;
            }
            if (runtime != null && transitioning && !closing) {
                deferRestart = true;
            }
            if (deferRestart) {
                pendingRestart = true;
            }
        }
        LogText.appendAndLog(new StringBuilder("deviceName="), snapshot.deviceName, logger, "core", "device-name");
        if (runtime != null && !deferRestart) {
            restartService(snapshot, runtime);
        }
    }

    /**
     * Clears the pending switch and cancels its timeout. It is not synchronized itself; each
     * caller in this class holds the receiver monitor, so the lock order is receiver first, then
     * runner.
     */
    public final void resetRoute() {
        activeRoute = null;
        routeSequence += 1L;
        DelayedTaskRunner runner = delayedTasks;
        synchronized (runner) {
            runner.cancelPending();
            runner.generation += 1L;
        }
    }

    public final void setImageOwner(SyncEngine owner) {
        PlayerView view;
        synchronized (this) {
            imageOwner = owner;
            view = videoView;
        }
        if (view != null) {
            view.setImageInteractionRuntimeOwner(owner);
        }
    }

    public final synchronized void cancelRoute() {
        resetRoute();
    }

    /**
     * Hands renderer to the player session, then repeats with imageSurface until the installed
     * renderer matches it, so the latest attach or detach decides the result.
     */
    public final void attachImageRenderer(ImageRenderer renderer) {
        while (true) {
            playerSession.setImageRenderer(renderer);
            synchronized (this) {
                ImageRenderer latest = imageSurface;
                if (renderer == latest) {
                    return;
                }
                renderer = latest;
            }
        }
    }
}
