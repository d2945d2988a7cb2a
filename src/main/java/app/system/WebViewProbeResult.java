/*
 * Probes whether this device can host WebView pages, records the outcome and turns it into JSON.
 * probeWebView runs its checks in a fixed order and returns at the first one that fails, through
 * create. create sets state to "supported" or "unsupported" and stamps the time spent since the
 * probe began. The failed, stopped and pending factories build fixed results with empty strings
 * and zero numbers. Every field is final, so a result never changes after it is built.
 */
package app.system;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;

import org.json.JSONObject;

import admission.AdmissionPolicy;
import player.legacy.LegacyPlayerUtils;

/** Outcome of a WebView capability probe, serializable to JSON. */
public final class WebViewProbeResult {

    public final boolean supported;
    /**
     * Is "supported" or "unsupported" when built by create, and "failed", "stopped" or "pending"
     * when built by the fixed factories.
     */
    public final String state;

    /** Reason code; empty when supported. */
    public final String skipReason;
    /**
     * The WebView provider's package name; it stays empty unless every check passed.
     */
    public final String provider;
    public final String version;
    public final long versionCode;
    /**
     * Stays 0 when the RAM check was skipped or when an earlier check failed.
     */
    public final long totalBytes;
    /** Elapsed time inside the probe itself, in microseconds. */
    public final long probeElapsedUs;

    public WebViewProbeResult(boolean supported, String state, String skipReason,
                              String provider, String version, long versionCode,
                              long totalBytes, long probeElapsedUs) {
        this.supported = supported;
        this.state = state;
        this.skipReason = skipReason;
        this.provider = provider;
        this.version = version;
        this.versionCode = versionCode;
        this.totalBytes = totalBytes;
        this.probeElapsedUs = probeElapsedUs;
    }

    public static WebViewProbeResult failed() {
        return new WebViewProbeResult(false, "failed", "probeFailed",
                "", "", 0L, 0L, 0L);
    }

    /** The web-page service stopped: the probe no longer applies. */
    public static WebViewProbeResult stopped() {
        return new WebViewProbeResult(false, "stopped", "serviceStopped", "", "", 0L, 0L, 0L);
    }

    public static WebViewProbeResult pending() {
        return new WebViewProbeResult(false, "pending", "", "", "", 0L, 0L, 0L);
    }

    /** Checks, in order, the API level, the WebView classes, the RAM size, the
     *  WebView system feature and the WebView provider package. A zero limit in
     *  the policy skips that check. */
    public static WebViewProbeResult probeWebView(Context context,
                                                  AdmissionPolicy policy) {
        // Each create call gets this monotonic start stamp, so probeElapsedUs covers only the
        // checks that actually ran.
        long startedNs = SystemClock.elapsedRealtimeNanos();
        long minSdk = policy.minSdk;
        // A policy minSdk of 29 on an API 28 device stops here with "androidVersion"; a minSdk of
        // 0 skips the check.
        if (minSdk != 0L && Build.VERSION.SDK_INT < minSdk) {
            return create(false, "androidVersion", "", "", 0,
                    0L, startedNs);
        }
        try {
            ClassLoader loader = context.getClassLoader();
            // Passing false loads the classes without running their static initializers. The
            // method lookup then confirms that WebViewClient has onPageCommitVisible(WebView,
            // String). A missing class or method, or a linkage failure, gives
            // "engineApiUnavailable".
            Class<?> webView = Class.forName("android.webkit.WebView", false, loader);
            Class<?> webViewClient
                    = Class.forName("android.webkit.WebViewClient", false, loader);
            webViewClient.getMethod("onPageCommitVisible", webView, String.class);
        }
        catch (ReflectiveOperationException | LinkageError engineSurfaceIsAbsent) {
            return create(false, "engineApiUnavailable",
                    "", "", 0L, 0L, startedNs);
        }
        long minRamBytes = policy.minRamBytes;
        long totalBytes = 0;
        // The RAM check runs only for a positive limit, so a negative limit also skips it.
        if (minRamBytes > 0) {
            ActivityManager manager = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(memory);
            // From API 34 the device's advertised memory is compared instead of totalMem, which
            // covers only what the kernel can use.
            totalBytes = Build.VERSION.SDK_INT >= 34
                    ? memory.advertisedMem : memory.totalMem;
            if (minRamBytes != 0L && totalBytes < minRamBytes) {
                return create(false, "ramTierUnconfirmed",
                        "", "", 0L, totalBytes, startedNs);
            }
        }
        if (!context.getPackageManager().hasSystemFeature("android.software.webview")) {
            return create(false, "webViewFeatureMissing",
                    "", "", 0L, totalBytes, startedNs);
        }
        PackageInfo provider = LegacyPlayerUtils.getWebViewPackageInfo(context);
        // A missing package, a missing applicationInfo and a disabled provider all give
        // "providerMissing".
        if (provider == null || provider.applicationInfo == null
                || !provider.applicationInfo.enabled) {
            return create(false, "providerMissing",
                    "", "", 0L, totalBytes, startedNs);
        }
        String version = provider.versionName != null
                ? provider.versionName : "unknown";
        // Before API 28 the int versionCode is widened to long.
        return create(true, "", provider.packageName, version,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? provider.getLongVersionCode() : provider.versionCode,
                totalBytes, startedNs);
    }

    public static WebViewProbeResult create(boolean supported, String skipReason,
                                            String provider, String version,
                                            long versionCode, long totalBytes,
                                            long startedNs) {
        return new WebViewProbeResult(supported, supported ? "supported" : "unsupported",
                skipReason, provider, version, versionCode, totalBytes,
                elapsedUs(startedNs));
    }

    private static long elapsedUs(long startedNs) {
        // Integer division truncates, so 1,234,567 ns becomes 1234 µs.
        return (SystemClock.elapsedRealtimeNanos() - startedNs) / 1000;
    }

    /**
     * The supported flag is not written, because state already carries it. Any exception while
     * building the JSON falls back to the same state and reason that failed() uses.
     */
    public String toJson() {
        try {
            JSONObject object = new JSONObject();
            object.put("state", state);
            object.put("reason", skipReason);
            object.put("provider", provider);
            object.put("version", version);
            object.put("versionCode", versionCode);
            object.put("totalBytes", totalBytes);
            object.put("probeElapsedUs", probeElapsedUs);
            return object.toString();
        } catch (Exception malformedTableEntry) {
            return "{\"state\":\"failed\",\"reason\":\"probeFailed\"}";
        }
    }
}
