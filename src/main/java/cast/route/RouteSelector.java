/*
 * Chooses a player adapter provider for a route type and installs the adapter it creates on the
 * playback session. The building flag serializes candidates. tryRoute claims it with
 * compare-and-set and clears it when the switch succeeds or throws. Otherwise it keeps the flag
 * set until the rejected adapter's release callback reaches onAdapterFailed. connectRoute refuses
 * to run while the flag is set, and both lookups treat route type 4 as 3.
 */
package cast.route;

import app.capability.PlaybackRequest;
import app.capability.PlaybackSession;
import app.capability.PlaybackSnapshot;
import app.capability.PlayerAdapter;
import app.capability.SessionFlags;
import app.cast.GuardedCheck;
import cast.extension.CastHelpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RouteSelector {
    public final PlaybackSession selector;
    /**
     * AdapterProvider entries searched in insertion order; the first one whose route type matches
     * is used.
     */
    public final ArrayList providers;
    /**
     * True while a candidate is being built or while a rejected candidate awaits its release
     * callback.
     */
    public final AtomicBoolean building;
    /**
     * The rejected candidate whose release is pending; callbacks for any other adapter are
     * ignored.
     */
    public volatile PlayerAdapter activeAdapter;
    /**
     * Once set, this makes onAdapterFailed ignore every later callback, which leaves building set.
     */
    public volatile Throwable failure;

    public RouteSelector(PlaybackSession toolbarSelector) {
        this.providers = new ArrayList();
        this.building = new AtomicBoolean();
        this.selector = toolbarSelector;
    }

    /**
     * Installs a fresh adapter directly, with no snapshot and no handoff check.
     */
    public void connectRoute(int rendererType) {
        if (building.get()) {
            throw new IllegalStateException("Player route candidate is still being constructed or retired.");
        }
        if (rendererType == 4) {
            rendererType = 3;
        }
        AdapterProvider provider = null;
        Iterator iterator = providers.iterator();
        while (iterator.hasNext()) {
            AdapterProvider next = (AdapterProvider) iterator.next();
            if (next.getRouteType() == rendererType) {
                provider = next;
                break;
            }
        }
        // The exception message names the unmatched type via CastHelpers.rendererTypeName.
        if (provider == null) {
            throw new IllegalStateException("No PlayerAdapterProvider registered for route ".concat(CastHelpers.rendererTypeName(rendererType)));
        }
        selector.setAdapter(provider.createAdapter());
    }

    /**
     * Returns true only when the session accepts the new adapter. It returns false when flags are
     * not ready, another candidate is in flight, or the switch is rejected.
     */
    public boolean tryRoute(int routeType, PlaybackSnapshot snapshot, SessionFlags flags) {
        PlayerAdapter adapter;
        AdapterProvider provider;
        if (!flags.isReady()) {
            return false;
        }
        int resolvedType = routeType == 4 ? 3 : routeType;
        Iterator iterator = providers.iterator();
        do {
            if (!iterator.hasNext()) {
                provider = null;
                break;
            }
            provider = (AdapterProvider) iterator.next();
            if (provider.getRouteType() == resolvedType) {
                break;
            }
        } while (true);
        if (provider == null) {
            throw new IllegalStateException("No PlayerAdapterProvider registered for route ".concat(CastHelpers.rendererTypeName(resolvedType)));
        }
        // The flag is claimed after the lookup, so a missing provider throws without leaving it
        // set.
        if (!building.compareAndSet(false, true)) {
            return false;
        }
        try {
            adapter = provider.createAdapter();
            if (selector.switchAdapter(adapter, snapshot, flags)) {
                building.set(false);
                return true;
            }
        } catch (RuntimeException | LinkageError error) {
            building.set(false);
            throw error;
        }

        // The candidate stays "building" until its release callback reports back.
        activeAdapter = adapter;
        // If the callback cannot be registered, the error is recorded as the failure through the
        // same path a release error would take.
        try {
            adapter.setReleaseCallback(new ReleaseCallback(this, adapter));
        } catch (RuntimeException | LinkageError error) {
            onAdapterFailed(adapter, error);
        }
        return false;
    }

    /**
     * Synchronized so that callbacks from other threads update failure, activeAdapter and building
     * together.
     */
    public final synchronized void onAdapterFailed(PlayerAdapter adapter, Throwable throwable) {
        if (activeAdapter != adapter || failure != null) {
            return;
        }
        if (throwable != null) {
            failure = throwable;
            return;
        }
        activeAdapter = null;
        building.set(false);
    }

    /**
     * Reads the session's current plan under its monitor and validates it, then captures a
     * snapshot and routes to type 5. Any exception thrown by validate propagates before routing.
     */
    public boolean tryRouteCandidate(GuardedCheck check) {
        if (!check.isReady()) {
            return false;
        }

        PlaybackSession videoSelector = this.selector;

        PlaybackRequest mediaSource;
        synchronized (videoSelector) {
            mediaSource = videoSelector.currentPlan;
        }

        if (mediaSource != null) {
            mediaSource.validate();
        }

        PlaybackSnapshot mediaStatus = selector.captureSnapshot();

        return tryRoute(5, mediaStatus, check);
    }
}
