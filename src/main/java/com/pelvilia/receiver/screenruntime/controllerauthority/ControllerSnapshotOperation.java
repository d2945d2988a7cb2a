/*
 * Requests a native snapshot of a controller-authority handle, stamped with the persistedAtEpochMs
 * fixed at construction. It returns the raw reply without the ok/state unwrapping that
 * ControllerAuthorityClient.snapshotState does.
 */
package com.pelvilia.receiver.screenruntime.controllerauthority;

import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import controller.ControllerAuthorityNativeApi;
import controller.ControllerStateOperation;

public final class ControllerSnapshotOperation implements ControllerStateOperation {
    public final ControllerAuthorityClient owner;
    public final long persistedAtEpochMs;

    public ControllerSnapshotOperation(
        ControllerAuthorityClient owner, long persistedAtEpochMs
    ) { this.owner = owner; this.persistedAtEpochMs = persistedAtEpochMs; }

    @Override
    public final String execute(long handle) {
        ControllerAuthorityNativeApi bridge = owner.bridge;
        // The request is built from the prefix, the timestamp and the closing brace; rerunning the
        // same instance reuses the same timestamp.
        String request = AirPlayStatusCodes.appendAndBuild(
            new StringBuilder("{\"persistedAtEpochMs\":"), persistedAtEpochMs, "}"
        );
        return ((JniRuntimeControllerAuthorityBridge) bridge).snapshot(handle, request);
    }
}
