/*
 * Wraps a ListenerCallbacks delegate and forwards calls only while the guard's source and
 * generation ID still match the owner's current ones, so callbacks from a superseded generation
 * are swallowed. isCurrent compares both under the owner's sessionLock. Events always record the
 * latest snapshot. Only current, non-null events update activeSnapshot, the owner's snapshot (when
 * the epoch also matches) and the delegate.
 */
package cast.extension;

import app.cast.EventSink;
import app.cast.ListenerCallbacks;
import app.cast.ReceiverEndpoint;
import app.capability.MediaSource2;
import app.capability.SessionFlags;
import app.task.PlayerTaskRunnable;
import app.update.DispatchRunnable;

public final class GenerationGuard implements ListenerCallbacks {
    public final MediaRoute owner;
    public final EventSink source;
    public final ListenerCallbacks delegate;
    public volatile ReceiverEndpoint activeSnapshot;
    public volatile ReceiverEndpoint latestSnapshot;
    public final long generationId;
    public final long epoch;

    public GenerationGuard(MediaRoute owner, EventSink source, ListenerCallbacks delegate,
                    ReceiverEndpoint activeSnapshot, long generationId, long epoch) {
        this.owner = owner;
        this.source = source;
        this.delegate = delegate;
        this.activeSnapshot = activeSnapshot;
        this.generationId = generationId;
        this.epoch = epoch;
    }

    @Override
    public final void onEvent(ReceiverEndpoint snapshot, MediaSource2 flags) {
        // Stored before the currency check, so latestSnapshot also reflects stale and null events.
        latestSnapshot = snapshot;
        if (!isCurrent() || snapshot == null) return;
        activeSnapshot = snapshot;
        synchronized (owner.snapshotLock) {
            // The owner's snapshot changes only while the owner's epoch still equals this guard's.
            if (owner.currentEpoch == epoch) owner.currentSnapshot = snapshot;
        }
        delegate.onEvent(snapshot, flags);
    }

    @Override
    public final boolean tryDispatch(MediaSource2 flags, SessionFlags config,
                                     String reason, Runnable logic) {
        // The delegate receives a PlayerTaskRunnable built from this guard, flags and reason, in
        // place of logic.
        return isCurrent()
                && delegate.tryDispatch(flags, config, reason,
                new PlayerTaskRunnable(28, this, flags, reason));
    }

    @Override
    public final boolean tryRun(MediaSource2 flags, ReceiverAdapter locator, Runnable logic) {
        // The snapshot is read before the currency check and then handed to the DispatchRunnable.
        ReceiverEndpoint snapshot = activeSnapshot;
        return isCurrent()
                && delegate.tryRun(flags, locator, new DispatchRunnable(this, snapshot, 18));
    }

    public final boolean isCurrent() {
        synchronized (owner.sessionLock) {
            return source == owner.currentSource && generationId == owner.currentGeneration;
        }
    }
}
