/*
 * Pairs a session id with its NativeSession and sets the order used when a flow ends: terminate
 * the native handle, then destroy it.
 */
package com.pelvilia.receiver.screenruntime.play;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class SessionHandle implements AutoCloseable {

    public final String sessionId;
    public final NativeSession session;

    public SessionHandle(String sessionId, NativeSession session) {

        this.sessionId = sessionId;

        this.session = session;

    }

    @Override
    public void close() {

        final NativeSession session = this.session;
        final ReentrantReadWriteLock.ReadLock readLock = session.lock.readLock();
        // The read lock stops close from zeroing the handle while terminate runs. It is released
        // before session.close, which needs the write lock.
        readLock.lock();
        try {
            long handle = session.handle;
            if (handle != 0L) {
                session.bridge.terminate(handle);
            }

        } finally {
            readLock.unlock();
        }
        session.close();
    }

}
