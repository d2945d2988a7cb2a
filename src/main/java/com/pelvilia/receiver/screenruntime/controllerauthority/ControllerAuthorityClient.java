/*
 * Owns one native controller-authority handle and keeps its state mirrored in an
 * AccessLinkStateStore. open rebuilds the handle from stored JSON, or creates a fresh one when
 * nothing is stored, and writes a snapshot at once so the store matches the live handle from the
 * start. Mutating operations go through invokeAndPersist, which holds the write lock, runs the
 * operation, then snapshots and writes the new state; if the write fails it rebuilds the handle
 * from the state taken before the call. Read-only operations use invokeRead under the read lock,
 * and close zeroes the handle so later calls fail.
 */
package com.pelvilia.receiver.screenruntime.controllerauthority;

import controller.ControllerAuthorityNativeApi;
import app.state.AccessLinkStateStore;
import controller.ControllerStateOperation;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ControllerAuthorityClient implements AutoCloseable {
    /**
     * Typed as the interface, but close, snapshotState, the rollback and ControllerOwnerOperation
     * all cast it to JniRuntimeControllerAuthorityBridge, so any other implementation would fail
     * with ClassCastException.
     */
    public final ControllerAuthorityNativeApi bridge;
    public final app.playback.DummyPlayerComponents guard;
    /**
     * close and invokeAndPersist take the write lock, while invokeRead and persistSnapshot take
     * the read lock, so a mutation and the snapshot persisted for it never interleave with other
     * access.
     */
    public final ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();
    public final AccessLinkStateStore persistence;
    /**
     * 0 means closed or never created; after construction it is changed only under the write lock,
     * by close and by the rollback.
     */
    public long handle;

    public static ControllerAuthorityClient open(AccessLinkStateStore persistence) {
        app.playback.DummyPlayerComponents guard = new app.playback.DummyPlayerComponents(16);
        JniRuntimeControllerAuthorityBridge bridge = new JniRuntimeControllerAuthorityBridge();
        // apiVersion reports 0 when the native library did not load, so a missing library fails
        // here instead of on a later native call.
        if (bridge.apiVersion() != 1) {
            throw new IllegalStateException("unsupported Controller authority native API version");
        }
        ControllerAuthorityClient client = null;
        try {
            // A null read means no saved state and leads to a fresh handle; a blank stored string
            // is rejected by requireRequest below.
            String stored = persistence.read();
            long now = System.currentTimeMillis();
            if (now < 0L) {
                throw new IllegalStateException("Controller authority clock is invalid");
            }
            long createdHandle;
            if (stored == null) {
                createdHandle = bridge.createHandle();
            } else {
                requireRequest(stored);
                // The stored state is wrapped with the current time: for a stored value {"a":1}
                // and now 5000, the request is {"state":{"a":1},"nowEpochMs":5000}.
                createdHandle = bridge.restoreHandle(
                    "{\"state\":"
                        + stored
                        + ",\"nowEpochMs\":"
                        + now
                        + "}"
                );
            }
            client = new ControllerAuthorityClient(
                bridge,
                createdHandle,
                persistence,
                guard
            );
            // Writes the restored or fresh state back immediately, so the store reflects the live
            // handle before any operation runs.
            client.persistSnapshot(now);
            return client;
        } catch (IOException error) {
            // client is still null if the constructor rejected a 0 handle, so close is only called
            // on a constructed client.
            if (client != null) {
                client.close();
            }
            throw new IllegalStateException(
                "Controller authority persistence unavailable",
                error
            );
        } catch (RuntimeException error) {
            if (client != null) {
                client.close();
            }
            throw error;
        }
    }

    public ControllerAuthorityClient(
        ControllerAuthorityNativeApi bridge,
        long handle,
        AccessLinkStateStore persistence,
        app.playback.DummyPlayerComponents guard
    ) {
        // The native side signals a failed create or restore with 0, and 0 is also the closed
        // marker, so it cannot be accepted as a live handle.
        if (handle == 0L) throw new IllegalStateException("Controller authority native handle was not created");
        this.bridge = bridge;
        this.handle = handle;
        this.persistence = persistence;
        this.guard = guard;
    }

    public void persistSnapshot(long persistedAtEpochMs) throws IOException {
        // The read lock lets this run alongside invokeRead, but not during close or a mutation.
        stateLock.readLock().lock();
        try {
            persistence.write(snapshotState(handle, persistedAtEpochMs));
        } finally {
            stateLock.readLock().unlock();
        }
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
            // Cleared before the native destroy, so the next caller sees a closed client even if
            // destroy throws.
            handle = 0L;
            ((JniRuntimeControllerAuthorityBridge) bridge).destroyHandle(current);
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    public String invokeAndPersist(ControllerStateOperation operation) {
        // Without a store there is nothing to persist, so the operation runs as a read under the
        // shared lock.
        if (persistence == null) {
            return invokeRead(operation);
        }
        stateLock.writeLock().lock();
        try {
            if (handle == 0L) {
                throw new IllegalStateException("Controller authority client is closed");
            }
            guard.getClass();
            long now = System.currentTimeMillis();
            if (now < 0L) {
                throw new IllegalStateException("Controller authority clock is invalid");
            }
            // The state before the call, kept only so the handle can be rebuilt if the write below
            // fails.
            String previous = snapshotState(handle, now);
            String response = operation.execute(handle);
            if (response == null || response.length() == 0) {
                throw new IllegalStateException("Controller authority returned an empty response");
            }
            try {
                // The new state is written with the same timestamp taken above.
                persistence.write(snapshotState(handle, now));
            } catch (IOException commitError) {
                // Roll the native state back to the last persisted snapshot
                ((JniRuntimeControllerAuthorityBridge) bridge).destroyHandle(handle);
                // Zeroed before restoring, so that if restoreHandle throws, the client is left
                // closed instead of holding the destroyed handle.
                handle = 0L;
                handle = ((JniRuntimeControllerAuthorityBridge) bridge).restoreHandle(
                    "{\"state\":" + previous + ",\"nowEpochMs\":" + now + "}"
                );
                if (handle == 0L) {
                    throw new IllegalStateException("Controller authority rollback failed", commitError);
                }
                // The caller gets an exception even after a successful rollback, and the
                // operation's response is dropped, because its effect was undone.
                throw new IllegalStateException(
                    "Controller authority state was not committed",
                    commitError
                );
            }
            return response;
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    public String invokeRead(ControllerStateOperation operation) {
        stateLock.readLock().lock();
        try {
            if (handle == 0L) {
                throw new IllegalStateException("Controller authority client is closed");
            }
            String response = operation.execute(handle);
            if (response == null || response.length() == 0) {
                throw new IllegalStateException("Controller authority returned an empty response");
            }
            return response;
        } finally {
            stateLock.readLock().unlock();
        }
    }

    /**
     * Asks the bridge for a snapshot and unwraps it. For {"ok":true,"state":{"x":1}} it returns
     * {"x":1}. An empty reply, a missing or false ok, a missing or non-object state, or malformed
     * JSON each become IllegalStateException.
     */
    public String snapshotState(long snapshotHandle, long persistedAtEpochMs) {
        try {
            String raw = ((JniRuntimeControllerAuthorityBridge) bridge).snapshot(
                snapshotHandle,
                "{\"persistedAtEpochMs\":" + persistedAtEpochMs + "}"
            );
            if (raw == null || raw.length() == 0) {
                throw new IllegalStateException("Controller authority returned an empty response");
            }
            org.json.JSONObject response = new org.json.JSONObject(raw);
            if (!response.optBoolean("ok", false) || !response.has("state")) {
                throw new IllegalStateException("Controller authority snapshot failed");
            }
            return response.getJSONObject("state").toString();
        } catch (org.json.JSONException error) {
            throw new IllegalStateException("Controller authority snapshot is invalid", error);
        }
    }

    /**
     * Rejects null and whitespace-only strings such as "  " with IllegalArgumentException, without
     * parsing the content.
     */
    public static void requireRequest(String value) {
        if (value == null || value.trim().length() == 0) {
            throw new IllegalArgumentException("request JSON must not be empty");
        }
    }
}
