package app.webfeature;

/** The WebView features this app checks before use. */
public final class FeatureRegistry {

    /** Basic service-worker control: framework API 24 (N) on, or the support library. */
    public static final FeatureFlags flags = new FeatureFlags("SERVICE_WORKER_BASIC_USAGE", 24);

    private FeatureRegistry() {
    }
}
