package app.update;

import app.legal.Callback;
import app.task.ListenerAdapter;

/**
 * The worker side of a scheduled acceptance: writes the first half of the acceptance with the
 * entry's due time as its time, then lets a GuardedTask verify it on the main thread and finish or
 * complete it.
 */
public final class VerifyRunnable implements Runnable {
    public final Coordinator coordinator;
    public final LegalAcceptanceStore store;
    public final ScheduledEntry entry;
    public final int versionCode;
    public final ListenerAdapter listener;
    public final CallbackRunnable fallback;
    public final Callback callback;
    public final CallbackRunnable onVerified;

    public VerifyRunnable(Coordinator coordinator, LegalAcceptanceStore store, ScheduledEntry entry, int versionCode,
            ListenerAdapter listener, CallbackRunnable fallback, Callback callback, CallbackRunnable onVerified) {
        this.coordinator = coordinator;
        this.store = store;
        this.entry = entry;
        this.versionCode = versionCode;
        this.listener = listener;
        this.fallback = fallback;
        this.callback = callback;
        this.onVerified = onVerified;
    }

    @Override
    public void run() {
        boolean written;
        synchronized (entry.lock) {
            entry.running = true;
        }
        try {
            written = store.persistAcceptance(entry.owner, versionCode, entry.id);
        } catch (RuntimeException error) {
            written = false;
        }
        // The verification and its callbacks (which go on to the activity) run on the main thread.
        coordinator.mainExecutor.execute(new GuardedTask(written, listener, coordinator, store, entry, fallback, callback, onVerified));
    }
}
