package feature;

/** Stand-in for the WebView support library's holder of the provider's feature list. */
public final class FeatureRegistry {
    public static final FeatureDefaults defaults = new FeatureDefaults();

    private FeatureRegistry() {
    }
}
