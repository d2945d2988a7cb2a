package com.pelvilia.receiver.screenruntime.publisher;

import java.io.IOException;

/**
 * Refreshes Publisher authorization for one endpoint.
 */
public interface RuntimePublisherAuthRefresher {
    /**
     * @param endpointOrigin endpoint origin to refresh against
     * @param timeoutMilliseconds request deadline
     * @return refreshed token
     */
    String refresh(String endpointOrigin, long timeoutMilliseconds) throws IOException;
}
