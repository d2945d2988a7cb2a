/*
 * Closeable wrapper that releases a render gate's waiters on close; the gate is read and cleared
 * under the lock, so two racing closes cannot both release it.
 */
package app.image;

import app.playback.RenderGate;

import java.io.Closeable;

public final class ClosableHandle implements Closeable {
    public RenderGate resource;

    public ClosableHandle(RenderGate resource) {
        this.resource = resource;
    }

    public final void close() {
        RenderGate gate;
        synchronized(this) {
            gate = this.resource;
            this.resource = null;
        }

        if(gate != null) {
            gate.releaseWaiters();
        }

    }
}
