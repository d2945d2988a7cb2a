/*
 * Owns one native Access Link registry handle and keeps the registry's state in a store across
 * restarts. open builds the JNI bridge, requires API version 3, restores the stored state or
 * creates a new registry, and writes a snapshot straight away. Commands arrive as RequestFormatter
 * objects. execute runs one under the read lock. executeAndCommit runs one under the write lock,
 * saves the new snapshot, and on a write error rebuilds the registry from the snapshot taken
 * before the command. close takes the write lock, so it waits for running commands and leaves a
 * zero handle that later calls reject.
 */
package com.pelvilia.receiver.screenruntime.accesslink;

import app.playback.DummyPlayerComponents;
import state.AccessLinkBridge;
import app.state.AccessLinkStateStore;
import state.RequestFormatter;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccessLinkClient
        implements AutoCloseable {
    public final AccessLinkStateStore store;
    public final AccessLinkBridge bridge;
    public final DummyPlayerComponents policy;
    /**
     * Readers share the handle for plain commands and for persisting. The write lock is held
     * whenever the handle itself may be replaced or destroyed.
     */
    public final ReentrantReadWriteLock lock =
        new ReentrantReadWriteLock();
    /**
     * Zero means closed. A rollback in executeAndCommit also leaves zero if the restore fails.
     */
    public long nativeHandle;

    public AccessLinkClient(
        AccessLinkBridge bridge,
        long nativeHandle,
        AccessLinkStateStore store,
        DummyPlayerComponents policy
    ) {
        if (nativeHandle == 0) {
            throw new IllegalStateException(
                "Access Link native handle was not created"
            );
        }
        this.bridge = bridge;
        this.nativeHandle = nativeHandle;
        this.store = store;
        this.policy = policy;
    }

    public static AccessLinkClient open(
        AccessLinkStateStore store
    ) {
        DummyPlayerComponents policy =
            new DummyPlayerComponents(10);
        JniRuntimeAccessLinkBridge bridge =
            new JniRuntimeAccessLinkBridge();
        // A bridge whose library failed to load reports version 0 here, so an unavailable runtime
        // is refused before the store is read.
        if (bridge.apiVersion() != 3) {
            throw new IllegalStateException(
                "unsupported Access Link native API version"
            );
        }
        AccessLinkClient created = null;
        try {
            String persisted = store.read();
            long now = System.currentTimeMillis();
            // A negative epoch time is refused because it becomes the snapshot and restore
            // timestamp.
            if (now < 0) {
                throw new IllegalStateException(
                    "Access Link clock is invalid"
                );
            }
            long handle = persisted == null
                ? bridge.createRegistry()
                : restoreState(bridge, persisted, now);
            created = new AccessLinkClient(
                bridge, handle, store, policy
            );
            // Persisting right away records the restored or new registry, stamped with the current
            // time, before any command runs.
            created.persist(now);
            return created;
        } catch (IOException failure) {
            // A client built before the failure is closed, so its native registry is destroyed
            // before the error is rethrown.
            if (created != null) {
                created.close();
            }
            throw new IllegalStateException(
                "Access Link persistence unavailable",
                failure
            );
        } catch (RuntimeException failure) {
            if (created != null) {
                created.close();
            }
            throw failure;
        }
    }

    @Override
    public void close() {
        lock.writeLock().lock();
        try {
            if (nativeHandle == 0) {
                return;
            }
            long handle = nativeHandle;
            nativeHandle = 0;
            bridge.destroy(handle);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public String executeAndCommit(
        RequestFormatter formatter
    ) {
        // Without a store there is nothing to commit, so the command runs under the shared read
        // lock only.
        if (store == null) {
            return execute(formatter);
        }
        lock.writeLock().lock();
        try {
            if (nativeHandle == 0) {
                throw new IllegalStateException(
                    "Access Link client is closed"
                );
            }
            long now = System.currentTimeMillis();
            if (now < 0) {
                throw new IllegalStateException(
                    "Access Link clock is invalid"
                );
            }
            // This snapshot is taken before the command so the registry can be rebuilt if saving
            // the new state fails.
            String before = snapshot(nativeHandle, now);
            String response = formatter.format(nativeHandle);
            if (response == null || response.length() == 0) {
                throw new IllegalStateException(
                    "Access Link returned an empty response"
                );
            }
            try {
                store.write(snapshot(nativeHandle, now));
            } catch (IOException failure) {
                // The new state could not be persisted: go back to the state before the command.
                long failed = nativeHandle;
                // The handle is zeroed right after destroy. If restoreRegistry then throws, the
                // client is left closed and does not keep a destroyed registry's handle.
                bridge.destroy(failed);
                nativeHandle = 0;
                String restoreRequest =
                    "{\"state\":" + before
                        + ",\"nowEpochMs\":" + now + "}";
                nativeHandle = bridge.restoreRegistry(
                    restoreRequest
                );
                if (nativeHandle == 0) {
                    throw new IllegalStateException(
                        "Access Link rollback failed",
                        failure
                    );
                }
                throw new IllegalStateException(
                    "Access Link state was not committed",
                    failure
                );
            }
            return response;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public String execute(RequestFormatter formatter) {
        // Several execute calls can run at once. The read lock only stops close or a rollback from
        // replacing the handle during a call.
        lock.readLock().lock();
        try {
            long handle = nativeHandle;
            if (handle == 0) {
                throw new IllegalStateException(
                    "Access Link client is closed"
                );
            }
            String response = formatter.format(handle);
            if (response == null || response.length() == 0) {
                throw new IllegalStateException(
                    "Access Link returned an empty response"
                );
            }
            return response;
        } finally {
            lock.readLock().unlock();
        }
    }

    public void persist(long now) throws IOException {
        // This needs a non-null store. The read lock keeps close from destroying the handle during
        // the snapshot.
        lock.readLock().lock();
        try {
            store.write(snapshot(nativeHandle, now));
        } finally {
            lock.readLock().unlock();
        }
    }

    public String snapshot(long handle, long persistedAtMs) {
        String request = "{\"persistedAtEpochMs\":"
            + persistedAtMs
            + "}";
        String response = bridge.snapshot(handle, request);
        if (response == null || response.length() == 0) {
            throw new IllegalStateException(
                "Access Link returned an empty response"
            );
        }
        try {
            JSONObject root = new JSONObject(response);
            // A reply without "ok": true, or without a "state" field, is a failed snapshot. Only
            // the inner state object is returned, and that text is what gets stored.
            if (!root.optBoolean("ok", false)
                    || !root.has("state")) {
                throw new IllegalStateException(
                    "Access Link snapshot failed"
                );
            }
            return root.getJSONObject("state").toString();
        } catch (JSONException failure) {
            throw new IllegalStateException(
                "Access Link snapshot is invalid",
                failure
            );
        }
    }

    public static long restoreState(
        AccessLinkBridge bridge,
        String persisted,
        long now
    ) {
        final long persistedAt;
        try {
            requireNonEmpty(persisted);
            // The stored text must contain a numeric top-level persistedAtEpochMs. Otherwise the
            // JSONException is reported as invalid persisted state.
            persistedAt = new JSONObject(persisted).getLong(
                "persistedAtEpochMs"
            );
        } catch (JSONException failure) {
            throw new IllegalStateException(
                "Access Link persisted state is invalid",
                failure
            );
        }
        // The registry is restored at the later of the two times. Example: state saved at 3000
        // with now at 4000 restores at 4000 and keeps the handle. State saved at 5000 with now at
        // 4000 restores at 5000.
        String request = "{\"state\":" + persisted + ",\"nowEpochMs\":"
            + Math.max(now, persistedAt)
            + "}";
        long handle = bridge.restoreRegistry(request);
        if (persistedAt <= now) {
            return handle;
        }
        // State saved after the current time is dropped for a fresh registry.
        bridge.destroy(handle);
        return bridge.createRegistry();
    }

    public static void requireNonEmpty(String value) {
        // Text that is only whitespace also counts as empty.
        if (value == null || value.trim().length() == 0) {
            throw new IllegalArgumentException(
                "request JSON must not be empty"
            );
        }
    }
}
