/*
 * Asks the Runtime Core to export its persistence, stamped with the persistedAtEpochMs given at
 * construction. AirPlayStatusCodes.appendAndBuild turns the prefix, the timestamp and the closing
 * brace into the request. The native reply is returned unchanged, for the client's invoke to
 * check.
 */
package com.pelvilia.receiver.screenruntime.core;

import com.pelvilia.receiver.airplay.AirPlayStatusCodes;

public final class RuntimeCoreExportOperation implements RuntimeCoreOperation {
    public final AndroidRuntimeCoreClient client;
    public final long persistedAtEpochMs;

    public RuntimeCoreExportOperation(
        AndroidRuntimeCoreClient client,
        long persistedAtEpochMs
    ) {
        this.client = client;
        this.persistedAtEpochMs = persistedAtEpochMs;
    }

    @Override
    public String execute(long handle) {
        RuntimeCoreNativeApi bridge = client.bridge;
        String request = AirPlayStatusCodes.appendAndBuild(
            new StringBuilder("{\"persistedAtEpochMs\":"),
            persistedAtEpochMs,
            "}"
        );
        return ((JniRuntimeCoreBridge) bridge).exportPersistence(
            handle,
            request
        );
    }
}
