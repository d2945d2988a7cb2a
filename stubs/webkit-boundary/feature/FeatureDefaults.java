package feature;

import java.util.Collections;
import java.util.Set;

/**
 * Stand-in for the WebView support library's provider feature list: the feature names the
 * installed WebView provider reports (none until one is set in supported).
 */
public final class FeatureDefaults {
    public volatile Set<String> supported = Collections.emptySet();

    public boolean supports(String name) {
        return supported.contains(name);
    }
}
