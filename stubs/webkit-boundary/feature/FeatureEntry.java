package feature;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the WebView support library's feature records: each entry registers itself in
 * all when it is made. A feature is enabled when the framework offers it from minSdk on, and
 * available when the WebView provider lists its name among its supported features
 * (FeatureRegistry.defaults).
 */
public class FeatureEntry implements Feature {
    public static final Set all = Collections.synchronizedSet(new HashSet());

    public final String name;
    public final int minSdk;

    public FeatureEntry(String name, int minSdk) {
        this.name = name;
        this.minSdk = minSdk;
        all.add(this);
    }

    public boolean isEnabled() {
        return minSdk > 0 && android.os.Build.VERSION.SDK_INT >= minSdk;
    }

    public boolean isAvailable() {
        return FeatureRegistry.defaults.supports(name);
    }
}
