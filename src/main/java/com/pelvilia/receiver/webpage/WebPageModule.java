/*
 * Process-wide service module that decides whether raw HTTP(S) URLs may be admitted and routes
 * channel work for a web page session. A synchronized factory creates one shared instance, and its
 * storage-isolation mode and parsed admission limits are fixed by the first call. refresh
 * publishes a pending or unsupported probe status and queues at most one background probe task.
 * admissionReason and resourceAdmissionReason compare that status with the installed WebView
 * package and available memory, and return a reason string that is empty when every check passes.
 * Channel start, control and state calls match the format by identity against the active session
 * or the fallback pair, and UI work is posted to the main-thread handler.
 */
package com.pelvilia.receiver.webpage;

import app.playback.ChannelStopTask;

import app.task.DispatchRunnable;
import app.task.MultiTaskRunnable;

import app.cache.net.MultiEventReceiver;

import app.player.ui.TaskRunnable;

import app.system.AndroidCompat;
import app.system.NamedThreadFactory;
import app.system.NavigationQueue;
import app.system.HostWebPageTask;
import app.system.PageState;
import app.system.StorageIsolationMode;
import app.system.WebPageProxyPlayer;
import app.system.WebPageSession;
import app.system.WebViewProbeResult;

import app.capability.ChannelResult;
import app.capability.CapabilityInfo;
import app.capability.CapabilityPolicyParser;
import app.capability.ConfirmationButtons;
import app.capability.InputEvent;
import app.capability.MediaSource2;
import app.capability.PlayerAdapter;
import app.capability.ServiceModule;
import app.capability.SessionFlags;
import app.capability.TrackInfo;
import app.capability.UserNoticeSink;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;

import player.legacy.LegacyPlayerUtils;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import admission.AdmissionPolicy;

/** Raw HTTP(S) URL capability module. */
public final class WebPageModule implements ServiceModule {
    public final Context appContext;
    public final StorageIsolationMode storagePolicy;
    public final AdmissionPolicy admissionPolicy;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The main-thread handler under the name the session's navigation queue uses. */
    public final Handler handler = mainHandler;
    /**
     * Volatile so unsynchronized readers such as isSupported and resourceAdmissionReason see the
     * status last written by the synchronized refresh or onServiceStopped.
     */
    public volatile WebViewProbeResult status = WebViewProbeResult.pending();
    /**
     * Incremented on every refresh and every onServiceStopped, including the refresh calls that
     * return early.
     */
    public long generation;
    /**
     * Latch that keeps refresh from queueing a second probe task once one has been queued.
     */
    public boolean refreshStarted;
    public WeakReference<Activity> hostActivity = new WeakReference<>(null);
    public final PageState engineGate = new PageState();
    public volatile WebPageSession activeChannel;
    public volatile EncryptedPayload fallbackChannel;
    public volatile ConfirmationButtons confirmationButtons;
    /**
     * Starts 3000 ms in the past so the first rejection passes the throttle even near boot: with
     * now = 0, 0 - (-3000) = 3000, which is not below 3000.
     */
    public long lastRejectTime = -3000;
    public boolean rejectNoticePending;
    public volatile UserNoticeSink userNoticeSink = UserNoticeSink.DEFAULT_INSTANCE;
    public volatile String statusMessage = "";
    public boolean serviceReset;
    public boolean receiverRegistered;
    /**
     * Zero core threads and at most one thread, a one-slot queue and AbortPolicy. At most one task
     * runs and one waits, any further execute throws RejectedExecutionException, and an idle
     * worker ends after 5 seconds.
     */
    public final ThreadPoolExecutor refreshExecutor = new ThreadPoolExecutor(0, 1,
            5L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1), new NamedThreadFactory(1),
            new ThreadPoolExecutor.AbortPolicy());
    public volatile CapabilityInfo capabilityState =
            new CapabilityInfo(false, WebViewProbeResult.pending().toJson());

    /**
     * Shared instance, written only inside the synchronized get.
     */
    public static WebPageModule instance;

    public WebPageModule(Context appContext, StorageIsolationMode storagePolicy,
                          AdmissionPolicy admissionPolicy) {
        // Keeps the application context, so the long-lived singleton never holds on to a caller's
        // Activity.
        this.appContext = appContext.getApplicationContext();
        this.storagePolicy = storagePolicy;
        this.admissionPolicy = admissionPolicy;
    }

    public static WebPageModule get(Context context) {
        return get(context, StorageIsolationMode.UNCONFIRMED);
    }

    /** Entry for hosts whose web storage is app-exclusive. */
    public static WebPageModule getForAppExclusiveStorage(Context context) {
        return get(context, StorageIsolationMode.APP_EXCLUSIVE);
    }

    public static WebPageModule get(Context context, StorageIsolationMode policy) {
        return get(context, policy, null);
    }

    public static WebPageModule getForAppExclusiveStorage(Context context, String capabilityPolicyJson) {
        return get(context, StorageIsolationMode.APP_EXCLUSIVE, capabilityPolicyJson);
    }

    public static synchronized WebPageModule get(Context context, StorageIsolationMode policy,
                                                  String capabilityPolicyJson) {
        StorageIsolationMode normalized = policy == null
                ? StorageIsolationMode.UNCONFIRMED : policy;
        // Parsed even when an instance already exists, because the conflict check below compares
        // against it.
        AdmissionPolicy parsed = CapabilityPolicyParser.parsePolicy(capabilityPolicyJson);
        // The storage mode must always match the fixed one. Admission limits are compared only
        // when policy JSON is passed, so callers that pass null accept the first caller's limits.
        // For example, an APP_EXCLUSIVE instance followed by get(context), which means
        // UNCONFIRMED, throws.
        if (instance != null && (instance.storagePolicy != normalized
                || (capabilityPolicyJson != null
                && (instance.admissionPolicy.minSdk != parsed.minSdk
                || instance.admissionPolicy.minRamBytes != parsed.minRamBytes
                || instance.admissionPolicy.minAvailableMemory != parsed.minAvailableMemory)))) {
            throw new IllegalStateException(
                    "Browser storage ownership and admission policy are fixed at assembly");
        }
        if (instance == null) instance = new WebPageModule(context, normalized, parsed);
        return instance;
    }

    /** Marks the service as reset and publishes the stopped probe state. */
    public final synchronized void onServiceStopped() {
        serviceReset = true;
        generation += 1L;
        status = WebViewProbeResult.stopped();
        capabilityState = new CapabilityInfo(false, status.toJson());
    }

    @Override public String moduleId() { return "webPage"; }
    @Override public int protocolVersion() { return 1; }
    @Override public CapabilityInfo capability() { return capabilityState; }
    /**
     * Both conditions are needed: a probe that reported support and an engine gate that has not
     * failed.
     */
    public boolean isSupported() { return status.supported && !engineGate.failed; }
    /** Capability status as JSON. */
    public String capabilityJson() { return capabilityState.statusJson; }

    /** Republishes the capability after the engine gate changed: a failed engine is unsupported. */
    public synchronized void resetCapability() {
        capabilityState = new CapabilityInfo(isSupported(), status.toJson());
    }

    /** Rejects invalid URLs and IP literals bound to a local interface, then applies resource checks. */
    @Override
    public String admissionReason(String url) {
        if (!LegacyMediaUtils.isAllowedRemoteUrl(url)) return "urlRejected";
        try {
            String host = new URI(url).getHost();
            if (host != null && (host.contains(":") || host.matches("[0-9.]+"))
                    && NetworkInterface.getByInetAddress(InetAddress.getByName(host)) != null) {
                return "urlRejected";
            }
        } catch (Exception e) {
            return "urlRejected";
        }
        return resourceAdmissionReason();
    }

    /** Registers a receiver for package add/remove/replace/change broadcasts, once. */
    public final void registerPackageReceiver() {
        if (receiverRegistered) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        filter.addAction("android.intent.action.PACKAGE_REPLACED");
        filter.addAction("android.intent.action.PACKAGE_CHANGED");
        // Package broadcasts carry package: URIs, and a filter without this data scheme would
        // match none of them.
        filter.addDataScheme("package");
        MultiEventReceiver receiver = new MultiEventReceiver(1, this);
        // On API 33 and higher, registration goes through AndroidCompat instead of calling
        // registerReceiver directly.
        if (Build.VERSION.SDK_INT >= 33) {
            AndroidCompat.registerPrivateReceiver(appContext, receiver, filter);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
        // Set only after registration returns, so a registration that throws is retried on the
        // next call.
        receiverRegistered = true;
    }

    @Override public boolean controlAvailable() { return isSupported(); }

    @Override public PlayerAdapter createAdapter() {
        return new WebPageProxyPlayer(this);
    }

    public void attachHost(Activity host) {
        // attachHost and detachHost post the same task type, differing only in the final argument:
        // 1 here, 0 in detachHost.
        mainHandler.post(new HostWebPageTask(this, host, 1));
    }

    public void detachHost(Activity host) {
        mainHandler.post(new HostWebPageTask(this, host, 0));
    }

    @Override
    public String startChannel(TrackInfo tracks, MediaSource2 format,
                                            SessionFlags owner) {
        // The volatile field is read once, so every check below and the posted task use the same
        // session.
        WebPageSession active = activeChannel;
        // Returns notReady when there is no session, the format is a different object, the session
        // has no pending queue, or the owner is not ready.
        if (active == null || active.format != format
                || active.pendingTask == null || !owner.isReady()) return "notReady";
        mainHandler.post(new MultiTaskRunnable(this, active, owner, tracks, 1));
        // Returned as soon as the task is queued, without waiting for it to run and ignoring the
        // result of post.
        return "accepted";
    }

    public ChannelResult control(MediaSource2 format, InputEvent action, SessionFlags owner) {
        WebPageSession active = activeChannel;
        NavigationQueue queue;
        // The active session is tried first. Otherwise the fallback pair is used when its first
        // element is this same format object, and its second element is cast to the queue. With no
        // match, control returns a stale result carrying the action's id.
        if (active != null && active.format == format) {
            queue = active.pendingTask;
        } else {
            EncryptedPayload legacy = fallbackChannel;
            queue = legacy != null && legacy.first == format ? (NavigationQueue) legacy.second : null;
        }
        return queue == null ? new ChannelResult(action.id, "stale", "staleIdentity")
                : queue.submit(action, owner, false);
    }

    public String stateJson(MediaSource2 format) {
        WebPageSession active = activeChannel;
        NavigationQueue queue;
        if (active != null && active.format == format) {
            queue = active.pendingTask;
        } else {
            EncryptedPayload legacy = fallbackChannel;
            queue = legacy != null && legacy.first == format ? (NavigationQueue) legacy.second : null;
        }
        // An empty JSON object stands for no matching queue.
        return queue == null ? "{}" : queue.getStateJson();
    }

    public void stopChannels() {
        mainHandler.post(new ChannelStopTask(5, this));
    }

    @Override public boolean supportsMediaKind(String mediaType) {
        return moduleId().equals(mediaType);
    }

    @Override
    public String resourceAdmissionReason() {
        if (engineGate.failed) return "engineUnavailable";
        // Maps a probe that is not supported to a reason: pending gives capabilityPending, failed
        // gives engineUnavailable, and any other state gives unsupported.
        if (!status.supported) return status.state.equals("pending")
                ? "capabilityPending" : status.state.equals("failed")
                ? "engineUnavailable" : "unsupported";
        try {
            // The probe stays valid only while the installed WebView has the same package name and
            // version code and is enabled. getLongVersionCode is used on API 28 and higher. A null
            // package gives code -1 and counts as stale.
            PackageInfo pkg = LegacyPlayerUtils.getWebViewPackageInfo(appContext);
            long code = pkg == null ? -1L
                    : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? pkg.getLongVersionCode() : pkg.versionCode;
            boolean freshEnough = pkg != null && status.provider.equals(pkg.packageName)
                    && code == status.versionCode
                    && pkg.applicationInfo != null && pkg.applicationInfo.enabled;
            if (!freshEnough) {
                // refresh republishes a pending status, so later calls also report
                // capabilityPending until the status changes.
                refresh();
                return "capabilityPending";
            }
        } catch (RuntimeException | LinkageError e) {
            refresh();
            return "engineUnavailable";
        }
        // A limit of 0 skips the memory query, and a negative limit passes the check below. For
        // example, with a 512 MB limit and 400 MB available, the result is lowMemory.
        if (admissionPolicy.minAvailableMemory == 0) return "";
        try {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            ((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
            return admissionPolicy.minAvailableMemory > 0
                    && info.availMem < admissionPolicy.minAvailableMemory ? "lowMemory" : "";
        } catch (RuntimeException e) {
            // A failure reading memory info is reported as pending rather than as an admission.
            return "capabilityPending";
        }
    }

    @Override public void setConfirmationButtons(ConfirmationButtons buttons) {
        confirmationButtons = buttons;
    }

    @Override public synchronized void onRejected(String reason) {
        long now = SystemClock.elapsedRealtime();
        // Drops a rejection while a notice is pending or within 3000 ms of the last one shown. For
        // example, rejections at 10000 ms and 11500 ms produce one notice.
        if (rejectNoticePending || now - lastRejectTime < 3000) return;
        rejectNoticePending = true;
        lastRejectTime = now;
        // The pending flag is cleared here only when the handler refuses the post. Otherwise it
        // stays set after posting.
        if (!mainHandler.post(new DispatchRunnable(this, reason, 10))) rejectNoticePending = false;
    }

    @Override public void setUserNoticeSink(UserNoticeSink sink) {
        // Null restores the default sink, so userNoticeSink is never null.
        userNoticeSink = sink == null ? UserNoticeSink.DEFAULT_INSTANCE : sink;
    }

    @Override
    public synchronized void onServiceGenerationStarted() {
        serviceReset = false;
        refresh();
    }

    /** Re-checks storage isolation and, if confirmed, queues a single background WebView probe. */
    public synchronized void refresh() {
        ++generation;
        // Only APP_EXCLUSIVE, or DEDICATED_SUFFIX_PROCESS on API 28 and higher, go on to probe.
        // UNCONFIRMED, or DEDICATED_SUFFIX_PROCESS on API 27, publishes unsupported with reason
        // storageIsolationUnconfirmed and stops.
        if (storagePolicy != StorageIsolationMode.APP_EXCLUSIVE
                && (storagePolicy != StorageIsolationMode.DEDICATED_SUFFIX_PROCESS
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.P)) {
            String reason = "storageIsolationUnconfirmed";
            status = new WebViewProbeResult(false, "unsupported", reason,
                    "", "", 0, 0, 0); capabilityState = new CapabilityInfo(false, status.toJson()); return;
        }
        // Pending is published before any probe runs, so admission reports capabilityPending
        // meanwhile.
        status = WebViewProbeResult.pending();
        capabilityState = new CapabilityInfo(false, status.toJson());
        if (refreshStarted) return;
        refreshStarted = true;
        // The task carries the elapsedRealtimeNanos value taken at queue time.
        long deadline = SystemClock.elapsedRealtimeNanos(); refreshExecutor.execute(new TaskRunnable(this, deadline, 1));
    }

}
