/*
 * Reports how a rejected adapter's release ended to the RouteSelector that created it. An error is
 * recorded as that selector's failure, while a clean release passes null, which clears the pending
 * adapter and the building flag.
 */
package cast.route;

import app.capability.PlayerAdapter;
import app.capability.ReleaseCallback2;

public final class ReleaseCallback implements ReleaseCallback2 {
    public final PlayerAdapter adapter;
    public final RouteSelector owner;

    public ReleaseCallback(RouteSelector switchRouteTarget, PlayerAdapter adapter) {
        this.owner = switchRouteTarget;
        this.adapter = adapter;
    }

    @Override
    public final void onError(Throwable error) {
        Throwable err;
        // A null cause is replaced because onAdapterFailed treats null as a successful release.
        if (error == null) {
            err = new IllegalStateException("Rejected player release failed without a cause.");
        } else {
            err = error;
        }
        this.owner.onAdapterFailed(this.adapter, err);
    }

    @Override
    public final void onReleased() {
        this.owner.onAdapterFailed(this.adapter, null);
    }
}
