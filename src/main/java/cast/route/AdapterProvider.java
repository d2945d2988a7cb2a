/*
 * Creates player adapters for a single route type, which RouteSelector matches against the
 * requested type.
 */
package cast.route;

import app.capability.PlayerAdapter;

public interface AdapterProvider {
    PlayerAdapter createAdapter();

    int getRouteType();
}
