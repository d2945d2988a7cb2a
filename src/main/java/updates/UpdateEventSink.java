package updates;

import app.update.AppUpdateStore;

/** The update store as the place update analytics note their events. */
public final class UpdateEventSink {
    public final AppUpdateStore store;

    public UpdateEventSink(AppUpdateStore store) {
        this.store = store;
    }
}
