/*
 * Pairs a validated LAN endpoint with its mirror session; connected is volatile, so a change made
 * on one thread is seen by others.
 */
package app.cache.net;

import app.mirror.MirrorSession;

public final class EndpointHolder {
    public final LanEndpoint endpoint;
    public final MirrorSession session;
    public volatile boolean connected;

    public EndpointHolder(LanEndpoint lanEndpoint, MirrorSession mirrorSession) {
        this.endpoint = lanEndpoint;
        this.session = mirrorSession;
    }
}
