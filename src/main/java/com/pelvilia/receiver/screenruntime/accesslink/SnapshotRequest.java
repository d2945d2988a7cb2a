/*
 * Formats a snapshot request stamped with a fixed persistedAtEpochMs and returns the bridge's raw
 * JSON reply. Unlike AccessLinkClient.snapshot, it does not check the reply for ok or state.
 */
package com.pelvilia.receiver.screenruntime.accesslink;

import state.RequestFormatter;

public final class SnapshotRequest
        implements RequestFormatter {
    public final AccessLinkClient client;
    public final long persistedAtEpochMs;

    public SnapshotRequest(
        AccessLinkClient client,
        long persistedAtEpochMs
    ) {
        this.client = client;
        this.persistedAtEpochMs = persistedAtEpochMs;
    }

    @Override
    public String format(long handle) {
        return client.bridge.snapshot(
            handle,
            "{\"persistedAtEpochMs\":"
                + persistedAtEpochMs
                + "}"
        );
    }
}
