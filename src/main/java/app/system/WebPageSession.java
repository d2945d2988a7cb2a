/*
 * Shows one web page full-screen in a WebView hosted by a Dialog on a live Activity, behind the
 * PlayerAdapter interface. createEngine builds and locks down the WebView once the session is
 * active, storage isolation is confirmed and a host Activity exists. shouldBlockUrl and
 * reportError police navigation and turn a failure into a single PlaybackError for the listener.
 * releaseWebView, reached from close and reportError, dismisses the dialog, destroys the WebView,
 * and wipes web storage and cookies. When destroying or wiping throws, it marks the module's
 * engine gate as failed.
 */
package app.system;

import app.cache.net.MatchCondition;
import app.cache.net.SessionHandle;
import app.capability.BufferPolicy;
import app.capability.CapabilityConfig;
import app.capability.ErrorCategory;
import app.capability.ErrorInfo2;
import app.capability.LiveTransportPlan;
import app.capability.MediaSource2;
import app.capability.PlaybackOptions;
import app.capability.PlaybackPosition;
import app.capability.PlaybackRequest;
import app.capability.PlaybackWindow;
import app.capability.PlayerAdapter;
import app.capability.ReleaseCallback2;
import app.capability.SessionConfig2;
import app.capability.StaleCheck;
import app.capability.PlaybackTiming;
import app.capability.TimeWindow;
import errors.PlaybackError;
import app.playback.ComponentHolder;
import app.playback.BundleReader;
import app.playback.PendingFrame;
import app.playback.PlatformCalls;
import app.player.ui.SelectionState;
import app.task.DispatchRunnable;
import app.task.RuntimeStateHolder;
import cast.extension.CastHelpers;
import cast.route.JsonParser;
import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;
import com.pelvilia.receiver.webpage.WebPageModule;
import com.jalrobex.labi.cast.receiver.R;
import receiver.support.ReceiverSupport;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.util.Collections;

public final class WebPageSession implements PlayerAdapter {
    public final WebPageModule module;
    /**
     * Wraps the module; its payload is cast back to WebPageModule for the main handler and the
     * engine gate.
     */
    public final RuntimeStateHolder moduleBridge;
    /**
     * Its second element may hold a ComponentHolder, which releaseWebView detaches.
     */
    public final EncryptedPayload callbackQueue;
    public volatile NavigationQueue pendingTask;
    public Dialog dialog;
    /**
     * Non-null only between a successful createEngine and releaseWebView. shouldBlockUrl compares
     * against it so that callbacks from a discarded WebView are blocked.
     */
    public volatile ScrollAwareWebView webView;
    public SessionHandle listener;
    public MatchCondition sourceState;
    public volatile MediaSource2 format;
    public long position;
    public String url;
    /**
     * Set to url just before the page is loaded.
     */
    public volatile String lastUrl = "";
    public boolean started;
    public boolean stopped;
    /**
     * Set by close and checked by isActive, so a closed session never builds a WebView or reports
     * errors.
     */
    public boolean released;
    public boolean paused;
    /**
     * The process-wide accept-cookie setting seen just before createEngine turned cookies off. It
     * is handed to the cookie wipe on teardown.
     */
    public boolean cookiesAccepted;
    public MessageSender scheduledTask;
    /**
     * Keeps only the first teardown failure; later ones do not overwrite it.
     */
    public Throwable failure;
    public final PendingFrame gate = new PendingFrame();
    /**
     * Kept as one instance so that removeCallbacks in releaseWebView can cancel it by identity.
     */
    public final PlayerLoadTask hideTask = new PlayerLoadTask(this, 0);

    public WebPageSession(WebPageModule module) {
        this.module = module;
        moduleBridge = new RuntimeStateHolder(20, module);
        callbackQueue = new EncryptedPayload(new BundleReader(11), new ModuleHolder(module));
    }

    @Override
    public void loadMedia(final PlaybackRequest request, final Surface surface, final long version,
                          long resolvedStartPositionUs, PlaybackPosition listener, PlaybackOptions options) {
        CastHelpers.dispatchPlaybackRequest(this, request, surface, version, resolvedStartPositionUs, (MatchCondition) listener, options);
    }

    @Override
    public void loadMediaWithAnalytics(final PlaybackRequest request, final Surface surface, final long version,
                                       final long resolvedStartPositionUs, final MatchCondition sourceState) {
        // The load runs later on the module's main handler. Only the source state, start position
        // and request go into the posted task.
        module.mainHandler.post(new DeferredRunnable(this, sourceState, resolvedStartPositionUs, request, 0));
    }

    @Override
    public void setMediaSource(MediaSource2 source, Surface surface, long startPositionUs, long playbackId) {
        throw new IllegalStateException("Generation is required");
    }

    @Override
    public void play() {
    }

    @Override
    public void stop() {
        // Mode 1 of PlayerLoadTask, run on the module's main handler.
        PlayerLoadTask stop = new PlayerLoadTask(this, 1);
        ((WebPageModule) moduleBridge.payload).mainHandler.post(stop);
    }

    @Override
    public void release() {
        setReleaseCallback(null);
    }

    @Override
    public void setReleaseCallback(ReleaseCallback2 callback) {
        // Teardown runs as dispatch code 11 on the main handler. If the handler refuses it, a
        // non-null callback gets onError at once, and any exception it throws is swallowed.
        DispatchRunnable release = new DispatchRunnable(this, callback, 11);
        if (!((WebPageModule) moduleBridge.payload).mainHandler.post(release)) {
            IllegalStateException failure = new IllegalStateException("Browser owner thread unavailable");
            if (callback != null) {
                try {
                    callback.onError(failure);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * The finally block makes sure updateWebPage(this) runs even if teardown throws.
     */
    public void close() {
        try {
            gate.clear();
            released = true;
            // The sender is closed and its reference dropped, so a later reportError or close
            // finds nothing to close twice.
            MessageSender task = this.scheduledTask;
            if (task != null) {
                task.close();
                this.scheduledTask = null;
            }
            if (pendingTask != null) pendingTask.close();
            releaseWebView();
        } finally {
            moduleBridge.updateWebPage(this);
        }
    }

    /**
     * Fields are cleared before the dialog and view are destroyed. A repeated call therefore finds
     * no WebView and returns after the dialog step, without destroying or wiping again.
     */
    public void releaseWebView() {
        EncryptedPayload pipe = callbackQueue;
        ComponentHolder holder = (ComponentHolder) pipe.second;
        if (holder != null) {
            pipe.detachHolder(holder, false);
        }
        RuntimeStateHolder bridge = this.moduleBridge;
        PlayerLoadTask hideTask = this.hideTask;
        ((WebPageModule) bridge.payload).mainHandler.removeCallbacks(hideTask);
        ScrollAwareWebView target = this.webView;
        this.webView = null;
        Dialog hiddenDialog = this.dialog;
        this.dialog = null;
        if (hiddenDialog != null) {
            try {
                hiddenDialog.dismiss();
            } catch (RuntimeException | LinkageError releaseFailure) {
                // A dismiss failure is recorded, but teardown continues to the WebView.
                if (failure == null) failure = releaseFailure;
            }
        }
        // Without a WebView there is nothing to destroy and no page data to wipe.
        if (target == null) return;
        try {
            ((WebPageModule) moduleBridge.payload).engineGate.loaded = true;
            RuntimeStateHolder.destroyWebView(target);
        } catch (RuntimeException | LinkageError failure) {
            WebPageModule module = (WebPageModule) this.moduleBridge.payload;
            module.engineGate.failed = true;
            module.engineGate.loaded = false;
            module.resetCapability();
            if (module.activeChannel != null) {
                module.activeChannel.reportError("engineUnavailable");
            }
        }
        // Destroying is attempted twice before the engine is marked unavailable.
        Throwable destroyFailure = null;
        boolean destroyed = false;
        // Up to two tries. If the first throws and the second succeeds, the wipe proceeds. If both
        // throw, destroyFailure holds the second error.
        for (int attempt = 0; attempt < 2 && !destroyed; attempt++) {
            try {
                target.destroy();
                destroyed = true;
            } catch (RuntimeException | LinkageError failure) {
                destroyFailure = failure;
            }
        }
        // The engine counts as unavailable, and the storage and cookie wipe is skipped.
        if (!destroyed) {
            if (failure == null) failure = destroyFailure;
            WebPageModule module = (WebPageModule) this.moduleBridge.payload;
            module.engineGate.failed = true;
            module.engineGate.loaded = false;
            module.resetCapability();
            if (module.activeChannel != null) {
                module.activeChannel.reportError("engineUnavailable");
            }
            return;
        }
        try {
            RuntimeStateHolder cleanupBridge = this.moduleBridge;
            boolean restoreCookies = cookiesAccepted;
            // Clears web storage for all origins, then removes all cookies asynchronously. The
            // callback receives the cookie setting captured before the page was built.
            WebStorage.getInstance().deleteAllData();
            CookieManager.getInstance().removeAllCookies(new CookieFlushCallback(restoreCookies, (WebPageModule) cleanupBridge.payload));
        } catch (RuntimeException | LinkageError failure) {
            WebPageModule module = (WebPageModule) this.moduleBridge.payload;
            module.engineGate.failed = true;
            module.engineGate.loaded = false;
            module.resetCapability();
            if (module.activeChannel != null) {
                module.activeChannel.reportError("engineUnavailable");
            }
        }
    }

    /**
     * False once released or stopped, and also while sourceState is null or not ready.
     */
    public boolean isActive() {
        return !released && !stopped && sourceState != null && sourceState.isReady();
    }

    /**
     * Fires at most once per session, because stopped is set before anything else. For example, a
     * urlRejected after engineUnavailable is ignored.
     */
    public void reportError(String category) {
        if (!isActive()) return;
        stopped = true;
        MessageSender task = this.scheduledTask;
        if (task != null) {
            task.close();
            this.scheduledTask = null;
        }
        if (pendingTask != null) pendingTask.close();
        releaseWebView();
        SessionHandle target = this.listener;
        if (target != null) {
            long position = this.position;
            // The category becomes a code, e.g. hostDestroyed maps to WEB_PAGE_HOST_DESTROYED and
            // any unlisted category to WEB_PAGE_LOAD_FAILED. Every code shares the PLAYER_INTERNAL
            // category, the same localized message and the current position.
            target.updateState(position, new PlaybackError(ErrorCategory.PLAYER_INTERNAL, switch (category) {
                case "rendererExited" -> "WEB_PAGE_RENDERER_EXITED";
                case "hostDestroyed" -> "WEB_PAGE_HOST_DESTROYED";
                case "urlRejected" -> "WEB_PAGE_URL_REJECTED";
                case "engineUnavailable" -> "WEB_PAGE_ENGINE_UNAVAILABLE";
                default -> "WEB_PAGE_LOAD_FAILED";
            }, module.appContext.getString(R.string.web_page_load_failed), null, 1));
        }
    }

    @Override
    public void setRepeatMode(int repeatMode) {
    }

    @Override
    public void setVolume(float volume) {
    }

    @Override
    public void seekTo(long positionUs, long version, long payloadChecksum) {
    }

    @Override
    public void setLooping(boolean loop) {
    }

    @Override
    public void setSurface(Surface surface) {
    }

    @Override
    public void setSurfaceSize(Surface surface, int width, int height) {
    }

    @Override
    public void setHardwareRendering(boolean enable) {
    }

    @Override
    public void setViewportSize(int width, int height) {
    }

    @Override
    public void sendMetadata(long resolvedStartPositionUs, StaleCheck isStale) {
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public int getPlaybackState() {
        return 1;
    }

    @Override
    public long getCurrentPosition() {
        return 0L;
    }

    @Override
    public void setPosition(long positionMs, long hlsSegmentIndex) {
    }

    @Override
    public long getBufferedPosition() {
        return 0L;
    }

    @Override
    public void setBufferedRange(long scrubPositionMs, long hlsSegmentIndex, long bufferedPositionMs, boolean allowsSeeking) {
    }

    @Override
    public long getDuration() {
        return 0L;
    }

    @Override
    public void startRender(PlaybackRequest request, Surface surface, long version) {
    }

    @Override
    public void renderFrame(PlaybackRequest request, Surface surface, long version, PlaybackPosition listener) {
        CastHelpers.renderToSurface(this, request, surface, version, listener);
    }

    @Override
    public int getTrackIndex(int trackController) {
        // A constant 4 regardless of the requested controller.
        return 4;
    }

    @Override
    public JsonParser scheduleSeek(long positionUs, long version, int trackIndex) {
        return JsonParser.ofLong(version, "LIVE_AUDIO_STATE_UNSUPPORTED");
    }

    @Override
    public void addPositionListener(PlaybackPosition listener) {
        // The listener's isReady is called and its result discarded.
        if (listener != null) listener.isReady();
    }

    @Override
    public void removeListener(PlaybackPosition listener) {
        CastHelpers.playIfAllowed(this, listener);
    }

    @Override
    public void seekWithCallback(long positionUs, long version, PlaybackPosition listener) {
        CastHelpers.seekIfAllowed(this, positionUs, version, listener);
    }

    @Override
    public void setSpeedWithListener(float speed, PlaybackPosition listener) {
        CastHelpers.setSpeedIfAllowed(this, speed, listener);
    }

    @Override
    public void setPlaybackSpeed(float resumePositionUs) {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void setAudioSessionId(int audioSessionId) {
    }

    @Override
    public void setRenderListener(LiveTransportPlan plan) {
        CastHelpers.applyLiveTransportPlan(this, plan);
    }

    @Override
    public void setPlaybackListener(BufferPolicy policy) {
    }

    @Override
    public CapabilityConfig getPlaybackInfo() {
        return CapabilityConfig.DEFAULT;
    }

    @Override
    public SessionConfig2 getTrackSelection() {
        return SessionConfig2.DEFAULT;
    }

    @Override
    public TimeWindow getErrorState() {
        return TimeWindow.EMPTY;
    }

    @Override
    public PlaybackWindow getSeekRange() {
        return PlaybackWindow.DEFAULT;
    }

    @Override
    public PlaybackTiming getMediaStatus() {
        return CastHelpers.createPlaybackSnapshot(this);
    }

    @Override
    public ErrorInfo2 getErrorInfo(PlaybackRequest networkParams) {
        return CastHelpers.validateUriRequest(networkParams);
    }

    @Override
    public void setErrorListener(SessionHandle listener) {
        // Only stored; nothing is posted, unlike the proxy's version.
        this.listener = listener;
    }

    @Override
    public void setAnalyticsListener(MatchCondition audioOutput) {
        // A ready condition stops the session through a posted stop. A null or not-ready one is
        // ignored.
        if (audioOutput != null && audioOutput.isReady()) {
            stop();
        }
    }

    /** A host Activity came up: the page's dialog, which waits for one, is built now (createEngine checks the rest). */
    public void onHostAttached() {
        createEngine();
    }

    /**
     * Returns silently unless every precondition holds, so each session builds at most one
     * WebView. None is built while the module's gate is loaded or failed.
     */
    public void createEngine() {
        if (!isActive() || webView != null || module.engineGate.loaded
                || module.engineGate.failed) {
            return;
        }
        StorageIsolationMode mode = this.module.storagePolicy;
        int apiLevel = Build.VERSION.SDK_INT;
        // Only APP_EXCLUSIVE, or DEDICATED_SUFFIX_PROCESS on API 28 or later, passes. For example,
        // DEDICATED_SUFFIX_PROCESS on API 27 returns without building anything or reporting an
        // error.
        String isolationFailure = mode == StorageIsolationMode.APP_EXCLUSIVE
                || (mode == StorageIsolationMode.DEDICATED_SUFFIX_PROCESS && apiLevel >= 28)
                ? "" : "storageIsolationUnconfirmed";
        if (!isolationFailure.isEmpty()) return;
        Activity activity = module.hostActivity.get();
        // A finishing or destroyed Activity counts as absent. The session then waits, with no
        // error, for onHostAttached to retry.
        if (activity != null && (activity.isFinishing() || activity.isDestroyed())) activity = null;
        if (activity == null) return;
        try {
            dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            ReceiverSupport.initServiceWorkerIsolation();
            webView = new ScrollAwareWebView(this, activity);
            // The previous cookie setting is saved before cookies are turned off, so teardown can
            // hand it back.
            cookiesAccepted = CookieManager.getInstance().acceptCookie();
            CookieManager.getInstance().setAcceptCookie(false);
            WebSettings settings = webView.getSettings();
            // JavaScript is the only capability left on. File and content access, DOM storage,
            // databases, caching, extra windows and geolocation are off, and media needs a user
            // gesture.
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setDomStorageEnabled(false);
            settings.setDatabaseEnabled(false);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            PlatformCalls.setMixedContentCompatible(settings);
            settings.setSupportMultipleWindows(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setGeolocationEnabled(false);
            settings.setMediaPlaybackRequiresUserGesture(true);
            // The platform's default user agent is kept, with a receiver tag appended.
            settings.setUserAgentString(settings.getUserAgentString() + " CastReceiverWebPage/1");
            PlatformCalls.disableThirdPartyCookies(CookieManager.getInstance(), webView);
            // The client follows the API level. For example, API 26 or later gets
            // RendererCrashClient, API 25 gets UrlLoadingClient, and API 23 gets WebPageClient.
            webView.setWebViewClient(apiLevel >= 26 ? new RendererCrashClient(this)
                    : apiLevel >= 24 ? new UrlLoadingClient(this) : new WebPageClient(this));
            webView.setWebChromeClient(new PermissionChromeClient());
            webView.setDownloadListener(new NoopDownloadListener());
            dialog.setContentView(webView);
            // Not cancelable, so Back does not dismiss the dialog by default; DialogKeyHandler
            // receives the keys instead.
            dialog.setCancelable(false);
            dialog.setOnKeyListener(new DialogKeyHandler(0, this));
            dialog.show();
            // The window exists once the dialog is shown; the screen stays on while the page is
            // displayed.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.lastUrl = url;
            webView.requestFocus();
            webView.loadUrl(url);
        } catch (RuntimeException | LinkageError failure) {
            this.module.resetCapability();
            reportError("engineUnavailable");
        }
    }

    /**
     * A 403 plain-text response with no headers and an empty body, built fresh on each call.
     */
    public static WebResourceResponse forbiddenResponse() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Scroll offsets plus whether the view can go back and scroll up, down, left and right. With
     * no WebView, all values are zero or false.
     */
    public static SelectionState scrollState(WebPageSession engine) {
        ScrollAwareWebView target = engine.webView;
        return target == null ? new SelectionState(0, 0, false, false, false, false, false)
                : new SelectionState(target.getScrollX(), target.getScrollY(), target.canGoBack(),
                target.canScrollVertically(-1), target.canScrollVertically(1),
                target.canScrollHorizontally(-1), target.canScrollHorizontally(1));
    }

    /**
     * Returns false only when the WebView is the current one, the session is active and the URL
     * passes isAllowedRemoteUrl. A stale view or an inactive session is blocked silently. A
     * rejected URL on the live view is reported only when report is true.
     */
    public static boolean shouldBlockUrl(WebPageSession engine, WebView target, String url, boolean report) {
        if (target == engine.webView && engine.isActive()) {
            if (LegacyMediaUtils.isAllowedRemoteUrl(url)) return false;
            if (report) engine.reportError("urlRejected");
        }
        return true;
    }

}
