/*
 * Gathers the receiver's build configuration and the startup wiring of its optional subsystems.
 * Configuration getters pass literal values through firstNonBlank and then the sanitizers, and
 * fall back to a default when a value is blank or malformed; several of them derive from
 * distribution(). Other helpers start the launcher thread once, attach the Screen Runtime host by
 * reflection, control the global analytics sink, and check URLs against one https host.
 */
package app.update;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;

import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;
import com.pelvilia.receiver.screenruntime.castadapter.AndroidRuntimeMediaAdapter;
import com.pelvilia.receiver.screenruntime.composition.ScreenRuntimeProductComposition;
import com.pelvilia.receiver.screenruntime.core.AndroidRuntimeCoreClient;
import com.pelvilia.receiver.screenruntime.platform.AndroidRuntimeCorePlatformAdapter;
import com.jalrobex.labi.cast.receiver.LabiReceiverApplication;
import com.jalrobex.labi.cast.receiver.analytics.AnalyticsBootstrap;
import com.jalrobex.labi.cast.receiver.analytics.AnalyticsConfig;
import com.jalrobex.labi.cast.receiver.analytics.AnalyticsRuntime;
import com.jalrobex.labi.cast.receiver.analytics.NoOpAnalyticsSink;

import app.cache.net.ReceiverRuntime;
import metrics.ConfigSource;
import app.mirror.InterfaceOwner;
import updates.UpdateEventSink;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Locale;

public abstract class ReceiverEnvironment {
    /**
     * Assigned only by startLauncher; volatile so threads that read it without the class lock see
     * the started instance.
     */
    public static volatile InterfaceOwner launcher;

    public static String appChannelId() {
        // Example: the first candidate, 100002, is not blank, and as six digits starting with 1 it
        // passes sanitizeNumericId unchanged.
        return sanitizeNumericId(firstNonBlank("100002", "100002", "100002"), "100002");
    }

    public static String analyticsChannelId() {
        return sanitizeNumericId(firstNonBlank("100201", "100201", "100201", "100201"), "100201");
    }

    /** Returns the first candidate that is not blank after trimming, or the fallback. */
    public static String firstNonBlank(String fallback, String... candidates) {
        // Null and whitespace-only candidates are skipped; with no usable candidate the fallback
        // is returned as given, untrimmed.
        for (String candidate : candidates) {
            String trimmed;
            if (candidate == null) {
                trimmed = "";
            } else {
                trimmed = candidate.trim();
            }
            if (trimmed.length() > 0) {
                return trimmed;
            }
        }
        return fallback;
    }

    public static String distribution() {
        // The only candidate is officialWebsite, so this returns that value; an unrecognized value
        // would become market.
        String value = firstNonBlank("market", "officialWebsite").trim();
        return "market".equals(value) || "officialWebsite".equals(value) || "debug".equals(value) ? value : "market";
    }

    public static synchronized void startLauncher(LabiReceiverApplication application) {
        // Synchronized and checked for null, so repeated or concurrent calls start only one
        // thread.
        if (launcher != null) {
            return;
        }
        launcher = new InterfaceOwner(application, ReceiverRuntime.INSTANCE);
        launcher.startThread();
    }

    /**
     * Wires the Screen Runtime host into the controller. Missing runtime pieces are fatal,
     * except in debuggable builds where the preview is silently skipped.
     */
    public static void installRuntimePreview(LabiReceiverApplication application) {
        try {
            // Each component is checked by reflection and must return exactly Boolean.TRUE; a null
            // or false result counts as unavailable.
            Method nativeAvailable = AndroidRuntimeCoreClient.class.getMethod("isNativeAvailable");
            if (!Boolean.TRUE.equals(nativeAvailable.invoke(null))) {
                Method nativeLoadError = AndroidRuntimeCoreClient.class.getMethod("nativeLoadError");
                throw new IllegalStateException("runtimePreview requested but Runtime Core JNI is unavailable: "
                        + nativeLoadError.invoke(null));
            }
            if (!Boolean.TRUE.equals(AndroidRuntimeCorePlatformAdapter.class.getMethod("isAvailable").invoke(null))) {
                throw new IllegalStateException("runtimePreview requested but Runtime Core platform adapter is unavailable");
            }
            if (!Boolean.TRUE.equals(AndroidRuntimeMediaAdapter.class.getMethod("isAvailable").invoke(null))) {
                throw new IllegalStateException("runtimePreview requested but Runtime Media adapter is unavailable");
            }
            // Installs the composition with the application as its Context, then looks up the
            // owner-session handler by its seven parameter types.
            ScreenRuntimeProductComposition.class.getMethod("install", Context.class).invoke(null, application);
            Class<?>[] types = new Class<?>[] {
                    String.class, String.class, long.class, long.class, String.class, long.class, long.class
            };
            Method createOwnerSession = ScreenRuntimeProductComposition.class
                    .getMethod("handleAuthenticatedOwnerSessionCreate", types);
            ReceiverRuntime controller = ReceiverRuntime.INSTANCE;
            // The reflective handle goes to CastReceiverSupport, which becomes the controller's
            // foreground tracker; the status publisher then gets recoveryTaskA as its observer.
            controller.foregroundTracker = new CastReceiverSupport(createOwnerSession);
            controller.statusPublisher.observer = controller.recoveryTaskA;
        } catch (Throwable e) {
            Throwable cause = rootCause(e);
            cause.getMessage();
            // Example: an unavailable native library in a release build is rethrown with its root
            // cause attached; in a debuggable build the error is dropped and wiring stops where it
            // failed. A null application is handled like a release build.
            if (application == null || (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
                throw new IllegalStateException("runtimePreview requested but Screen Runtime Host is unavailable", cause);
            }
        }
    }

    public static void closeAnalytics() {
        // Under the analytics lock, close errors are ignored and the no-op sink replaces the old
        // one, with analytics marked disabled.
        synchronized (AnalyticsRuntime.LOCK) {
            try {
                AnalyticsRuntime.sink.close();
            } catch (Throwable ignored) {
            }
            AnalyticsRuntime.sink = NoOpAnalyticsSink.INSTANCE;
            AnalyticsRuntime.enabled = false;
        }
    }

    /** Invokes a static method of the Screen Runtime composition by name. */
    public static void invokeComposition(String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            // Passes null as the receiver, so only static methods can be called;
            // InvocationTargetException is a ReflectiveOperationException, so errors thrown by the
            // target are wrapped too.
            ScreenRuntimeProductComposition.class.getMethod(methodName, parameterTypes).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Screen Runtime playback host is unavailable", e);
        }
    }

    public static boolean isTrustedUrl(String url) {
        boolean trusted = false;
        if (url != null && url.trim().length() != 0) {
            try {
                URI uri = new URI(url.trim());
                if ("https".equalsIgnoreCase(uri.getScheme()) && "receiver.example".equalsIgnoreCase(uri.getHost())) {
                    trusted = true;
                }
            } catch (Throwable ignored) {
            }
        }
        return trusted;
    }

    public static boolean usesStoreV2() {
        String value = firstNonBlank("store_info", "vendor_v2");
        // Example: firstNonBlank returns vendor_v2, a known value that is kept, so this returns
        // true; an unknown value would map to store_info and give false.
        return "vendor_v2".equals("vendor_v2".equals(value) || "store_info".equals(value) ? value : "store_info");
    }

    /** Accepts a 6 to 12 digit identifier without a leading zero, otherwise returns the fallback. */
    public static String sanitizeNumericId(String value, String fallback) {
        String normalized;
        if (value == null) {
            normalized = "";
        } else {
            normalized = value.trim().toLowerCase(Locale.ROOT);
        }
        // Example: 100201 passes; 012345 fails on its leading zero and 12345 is too short, and
        // both return the fallback.
        if (normalized.matches("[1-9][0-9]{5,11}")) {
            return normalized;
        }
        return fallback;
    }

    /** Accepts a lowercase slug of up to 64 characters, otherwise returns the fallback. */
    public static String sanitizeSlug(String value, String fallback) {
        String normalized;
        if (value == null) {
            normalized = "";
        } else {
            normalized = value.trim().toLowerCase(Locale.ROOT);
        }
        // Example: ' Android_TV ' becomes android_tv and passes; -tv fails because the first
        // character must be a letter or a digit.
        if (normalized.matches("[a-z0-9][a-z0-9_-]{0,63}")) {
            return normalized;
        }
        return fallback;
    }

    public static void flushAnalytics() {
        try {
            // Any failure, including one in current() itself, calls recover() instead of
            // propagating.
            AnalyticsRuntime.current().flush();
        } catch (Throwable e) {
            AnalyticsRuntime.recover();
        }
    }

    /** The value for this build's distribution: the first for the app market, the second for the official website. */
    public static String byChannel(String marketValue, String officialValue) {
        // Because distribution() resolves to officialWebsite here, the second argument is
        // returned.
        return "market".equals(distribution()) ? marketValue : officialValue;
    }

    /** Update checks run in every distribution except debug builds. */
    public static boolean isUpdateCheckEnabled() {
        // Only the debug distribution turns checks off; with the values shown they are on.
        return !"debug".equals(distribution());
    }

    /** The product's app id as the update and legal manifests name it. */
    public static String getAppId() {
        return sanitizeSlug(firstNonBlank("crayon-cast-tv", "crayon-cast-tv"), "crayon-cast-tv");
    }

    public static boolean isStoreBuild() {
        return "market".equals(distribution());
    }

    /** A download link must be https on the product's own host. */
    public static boolean isLabiUrl(String url) {
        return isTrustedUrl(url);
    }

    public static boolean isAllowedUrl(String url) {
        return isTrustedUrl(url);
    }

    /** Where the installed package came from, recorded with each download. */
    public static String downloadSource() {
        return distribution();
    }

    public static String platform() {
        return sanitizeSlug(firstNonBlank("android_tv", "android_tv", "android_tv"), "android_tv");
    }

    /** Returns the configured base URL without trailing slashes, if it is trusted. */
    public static String baseUrl() {
        String url = "https://receiver.example";
        String configured = firstNonBlank("https://receiver.example", "https://receiver.example").trim();
        if (isTrustedUrl(configured)) {
            for (url = configured; url.endsWith("/"); url = url.substring(0, url.length() - 1)) {
            }
        }
        return url;
    }

    /** Unwraps reflection wrappers and follows the cause chain to its deepest element. */
    public static Throwable rootCause(Throwable error) {
        // A wrapper whose target is null is kept and walked like any other throwable.
        if (error instanceof InvocationTargetException) {
            InvocationTargetException invocationError = (InvocationTargetException) error;
            if (invocationError.getTargetException() != null) {
                error = invocationError.getTargetException();
            }
        }
        // Stops at a null cause or at an exception that is its own cause.
        for (; error.getCause() != null && error.getCause() != error; error = error.getCause()) {
        }
        return error;
    }

    public static void startAnalytics(ContextWrapper wrapper, AppUpdateStore updateStore) {
        // The config is filled from literal values, not from the getters above; the update store
        // feeds both the analytics source and the event sink.
        AnalyticsConfig config = new AnalyticsConfig();
        config.packageName = "com.example.cast.receiver";
        config.sdkName = "Cast-SDK";
        config.platform = "android_tv";
        config.versionName = "2.4.2";
        config.channelId = "100201";
        config.channelName = "TV \u81ea\u6709\u76f4\u8fde";
        config.buildId = "20261126-154838-60d1c233";
        config.versionCode = 20402;
        config.distribution = "officialWebsite";
        AnalyticsBootstrap.start(wrapper, new ConfigSource(config), new UpdateAnalyticsSource(updateStore),
                new UpdateEventSink(updateStore));
    }
}
