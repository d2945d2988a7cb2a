package app.webfeature;

import android.os.Build;

import java.util.Arrays;

/**
 * One WebView feature, which the framework may offer from some API level on and the WebView APK
 * may offer through the support library under a feature name.
 */
public final class FeatureFlags {

    public final String name;

    public final int minSdk;

    public FeatureFlags(String name, int minSdk) {
        this.name = name;
        this.minSdk = minSdk;
    }

    /** The framework has the feature on this device's API level. */
    public boolean supportsNative() {
        return Build.VERSION.SDK_INT >= minSdk;
    }

    /** The installed WebView APK lists the feature. */
    public boolean supportsCompat() {
        return Arrays.asList(WebViewBridge.provider.getWebViewFeatures()).contains(name);
    }
}
