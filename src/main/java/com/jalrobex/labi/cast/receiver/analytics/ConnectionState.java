/*
 * Carries a ready flag fixed at construction and a connected flag that tryConnect turns on once;
 * only the first call returns true, and the one-argument constructor starts disconnected.
 */
package com.jalrobex.labi.cast.receiver.analytics;

/** Synchronized flag that can be switched on exactly once. */
public final class ConnectionState {
    public final boolean ready;
    public boolean connected;

    public ConnectionState(boolean ready, boolean connected) {
        this.ready = ready;
        this.connected = connected;
    }

    public synchronized boolean isDisconnected() {
        return !connected;
    }

    public synchronized boolean tryConnect() {
        if (connected) {
            return false;
        }
        connected = true;
        return true;
    }

    public ConnectionState(boolean ready) {
        this.ready = ready;
    }
}
