package app.image;

import app.playback.RenderGate;

/** Holds one stripe of the disk cache's download locks; close releases it and wakes the waiters. */
public final class Filters {
    public final RenderGate lock;

    public Filters(RenderGate lock) {
        this.lock = lock;
    }

    public void close() {
        synchronized (lock) {
            lock.active = false;
            lock.notifyAll();
        }
    }
}
