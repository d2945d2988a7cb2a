package app.update;

import android.content.Context;

/** The self-update record as the app start and the installer callbacks see it. */
public final class AppUpdateStore {
    public final LegalAcceptanceStore store;

    public AppUpdateStore(Context context) {
        this.store = new LegalAcceptanceStore(context);
    }

    public AppUpdateState state() {
        return new AppUpdateState(store.readUpdateTransaction());
    }

    /** The finished update has been shown to the user: its record is dropped. */
    public void markCompletionShown() {
        store.clearUpdateState();
    }
}
