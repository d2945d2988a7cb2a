/*
 * Wraps one native Runtime Core handle. open creates the handle from configuration JSON and
 * restoreHandle rebuilds it from saved state; both first check that the native API version is 2
 * and that the input is non-blank, and the constructor rejects a 0 handle. invoke runs a
 * RuntimeCoreOperation against the handle under the read lock, so several operations can run at
 * once while close waits for them. migrateLegacy converts legacy data without any handle.
 */
package com.pelvilia.receiver.screenruntime.core;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class AndroidRuntimeCoreClient implements AutoCloseable {
    /**
     * Must be a JniRuntimeCoreBridge, because requireApiVersion, close and the operations all cast
     * it.
     */
    public final RuntimeCoreNativeApi bridge;
    public final ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();
    /**
     * 0 marks a closed client; close sets it under the write lock.
     */
    public long handle;
    public static AndroidRuntimeCoreClient open(String configJson) {
        JniRuntimeCoreBridge bridge = new JniRuntimeCoreBridge();
        requireApiVersion(bridge);
        requireRequest(configJson);
        return new AndroidRuntimeCoreClient(
            bridge,
            bridge.createHandle(configJson)
        );
    }

    public static String migrateLegacy(String legacyJson) {
        JniRuntimeCoreBridge bridge = new JniRuntimeCoreBridge();
        requireApiVersion(bridge);
        requireRequest(legacyJson);
        String response = bridge.migrateLegacy(legacyJson);
        if (response == null || response.length() == 0) {
            throw new IllegalStateException("Runtime Core returned an empty migration response");
        }
        return response;
    }

    public static boolean isNativeAvailable() {
        return JniRuntimeCoreBridge.LOADED;
    }

    public static String nativeLoadError() {
        return JniRuntimeCoreBridge.LOAD_ERROR;
    }

    public static void requireApiVersion(RuntimeCoreNativeApi bridge) {
        // apiVersion returns 0 when the library failed to load, so that case also ends here.
        if (((JniRuntimeCoreBridge) bridge).apiVersion() != 2) {
            throw new IllegalStateException(
                "unsupported Runtime Core native API version"
            );
        }
    }

    public static AndroidRuntimeCoreClient restoreHandle(String stateJson) {
        JniRuntimeCoreBridge bridge = new JniRuntimeCoreBridge();
        requireApiVersion(bridge);
        requireRequest(stateJson);
        return new AndroidRuntimeCoreClient(
            bridge,
            bridge.restoreHandle(stateJson)
        );
    }

    public AndroidRuntimeCoreClient(
        RuntimeCoreNativeApi bridge,
        long handle
    ) {
        if (handle == 0L) {
            throw new IllegalStateException(
                "Runtime Core native handle was not created"
            );
        }
        this.bridge = bridge;
        this.handle = handle;
    }

    @Override
    public void close() {
        stateLock.writeLock().lock();
        try {
            // A repeated close is a no-op.
            if (handle == 0L) {
                return;
            }
            long current = handle;
            // Cleared before destroy, so any invoke waiting for the read lock then sees a closed
            // client.
            handle = 0L;
            ((JniRuntimeCoreBridge) bridge).destroyHandle(current);
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    public String invoke(RuntimeCoreOperation operation) {
        // A shared lock: operations may run at the same time on one handle, and only close is
        // excluded.
        stateLock.readLock().lock();
        try {
            if (handle == 0L) {
                throw new IllegalStateException("Runtime Core client is closed");
            }
            String response = operation.execute(handle);
            // Null and empty replies are both treated as native failure.
            if (response == null || response.length() == 0) {
                throw new IllegalStateException("Runtime Core returned an empty response");
            }
            return response;
        } finally {
            stateLock.readLock().unlock();
        }
    }

    /**
     * Rejects null and whitespace-only JSON with IllegalArgumentException; the content is not
     * parsed.
     */
    public static void requireRequest(String json) {
        if (json == null || json.trim().length() == 0) {
            throw new IllegalArgumentException("request JSON must not be empty");
        }
    }
}
