/*
 * Owns one native runtime handle, created or restored through a MediaProgress, and orders its
 * lifetime against its use. execute runs operations under the read lock, so several can run at
 * once. close takes the write lock, so it zeroes and destroys the handle only after in-flight
 * operations finish; after that, execute fails on the zero handle. parseResponse separately
 * unwraps the JSON envelope that view and snapshot calls return.
 */
package com.pelvilia.receiver.screenruntime.play;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeSession implements AutoCloseable {

    /**
     * Public so that SessionHandle can hold the read lock while it terminates the handle, before
     * it calls close.
     */
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Zero means closed. After construction this field changes only in close, under the write
     * lock.
     */
    public long handle;

    public final MediaProgress bridge;

    public NativeSession(MediaProgress bridge, String requestOrSnapshot, boolean isRestore) {
        long handle;
        this.bridge = bridge;
        // Both branches reject null or blank input, so create and restore never receive it.
        if (isRestore) {

            if (requestOrSnapshot == null || requestOrSnapshot.trim().length() == 0) {
                throw new IllegalArgumentException("request JSON must not be empty");

            }

            handle = bridge.restore(requestOrSnapshot);

        } else {

            if (requestOrSnapshot == null || requestOrSnapshot.trim().length() == 0) {
                throw new IllegalArgumentException("request JSON must not be empty");

            }
            handle = bridge.create(requestOrSnapshot);
        }
        this.handle = handle;
        // A zero handle from the bridge counts as a native failure, because execute also reads
        // zero as closed.
        if (this.handle == 0L) {
            throw new IllegalStateException("Play Runtime native handle was not created");

        }
    }

    /**
     * An envelope without an ok key passes through unchanged, and ok false throws with
     * error.message. With ok true there must be an object or array under snapshot, so
     * {"ok":true,"snapshot":{"a":1}} returns {"a":1}.
     */
    public static String parseResponse(String responseJson) {
        try {
            JSONObject envelope = new JSONObject(responseJson);
            if (!envelope.has("ok")) {
                return responseJson;
            }
            if (!envelope.optBoolean("ok", false)) {
                JSONObject error = envelope.optJSONObject("error");
                throw new IllegalStateException(error == null
                        ? "Play Runtime native operation failed"
                        : error.optString("message", "Play Runtime native operation failed"));

            }
            Object snapshot = envelope.opt("snapshot");
            if (snapshot instanceof JSONObject || snapshot instanceof JSONArray) {

                return snapshot.toString();
            }

            throw new IllegalStateException("Play Runtime native response is missing snapshot");

        } catch (JSONException e) {
            throw new IllegalStateException("Play Runtime returned invalid JSON", e);
        }
    }

    public String execute(BridgeOperation operation) {
        String s;
        ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
        readLock.lock();
        try {
            long handle = this.handle;
            if (handle == 0L) {
                throw new IllegalStateException("Play Runtime client is closed");

            }

            s = operation.invoke2(bridge, handle);

            if (s == null || s.length() == 0) {
                throw new IllegalStateException("Play Runtime returned an empty response");

            }

        } finally {
            readLock.unlock();
        }
        return s;
    }

    @Override
    public void close() {
        ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            long handle = this.handle;
            if (handle != 0L) {
                this.handle = 0;

                bridge.destroy(handle);
            }
        } finally {
            writeLock.unlock();
        }
    }
}
