/*
 * Packs one of two staleness checks, or a result forward, into a single callback object whose
 * three Object fields and token are read differently per use. isStarted and isReady give the same
 * answer for every kind, and onResult ignores kind and always forwards to a Coordinator.
 */
package app.update;

import app.cast.ProjectionSession;
import app.cast.ReceiverEndpoint;
import app.cast.RequestRecord;
import app.capability.GuardedCheck;
import app.capability.SessionFlags;
import app.castplayer.NetworkMonitor;
import app.legal.ResultCallback;
import cast.extension.GenerationGuard;
import cast.extension.MediaRoute;
import cast.extension.SourceWatcher;
import cast.extension.StateGuard;

public final class DeferredAction implements ResultCallback, SessionFlags {
    public final int kind;
    public final Object first;
    public final Object second;
    public final long token;
    public final Object third;

    public DeferredAction(int kind, long token, Object first, Object second, Object third) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.token = token;
        this.third = third;
    }

    @Override
    public boolean isStarted() {
        // Kind 1 holds a route, a state guard, the route's change count at creation and a
        // generation guard; any other kind holds a source watcher, a check and the expected
        // endpoint, with token as the generation.
        switch (kind) {
            case 1: {
                MediaRoute mediaRoute = (MediaRoute) first;
                StateGuard guard = (StateGuard) second;
                long startMs = token;
                GenerationGuard generation = (GenerationGuard) third;
                // True only if the guard is ready and the route has not changed since creation;
                // e.g. token 7 with changeCount 8 returns false.
                if (guard.isReady() && mediaRoute.changeCount == startMs) {
                    ProjectionSession session = mediaRoute.session;
                    // A route with no session passes; otherwise its snapshot endpoint must be the
                    // very object the generation guard holds, compared by reference.
                    if (session == null || (ReceiverEndpoint) session.snapshot.endpoint == generation.activeSnapshot) {
                        return true;
                    }
                }
                return false;
            }
            default: {
                SourceWatcher watcher = (SourceWatcher) first;
                GuardedCheck check = (GuardedCheck) second;
                long startToken = token;
                ReceiverEndpoint expectedSnapshot = (ReceiverEndpoint) third;
                BitMatrix request = watcher.host.session.snapshot;
                // All four must hold: check ready, host generation equal to token, host change
                // count unchanged since the watcher started, and the snapshot endpoint identical
                // to the expected one.
                if (check.isReady()
                        && watcher.host.currentGeneration == startToken
                        && watcher.host.changeCount == watcher.startChangeCount
                        && (ReceiverEndpoint) request.endpoint == expectedSnapshot) {
                    RequestRecord record = (RequestRecord) request.state;
                    // A missing record or a terminal one means the request is over, so the action
                    // reports false.
                    if (record != null && !record.isTerminal()) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    @Override
    public boolean isReady() {
        switch (kind) {
            case 1:
                return isStarted();
            default:
                return isStarted();
        }
    }

    /**
     * Casts first to Coordinator, second to String and third to ConsentSession, so only instances
     * built with those types can take results.
     */
    @Override
    public void onResult(NetworkMonitor result) {
        ((Coordinator) first).deliverResult((String) second, token, (ConsentSession) third, result);
    }
}
