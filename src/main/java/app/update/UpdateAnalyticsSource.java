package app.update;

/** The update store as the source of the update state that analytics report. */
public final class UpdateAnalyticsSource {
    public final AppUpdateStore store;

    public UpdateAnalyticsSource(AppUpdateStore store) {
        this.store = store;
    }

    public AppUpdateState state() {
        return store.state();
    }
}
