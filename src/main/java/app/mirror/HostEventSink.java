/*
 * Hands receiver callbacks to the MirrorSession host thread without blocking the caller, tagging
 * each one with the generation this sink was built for so the host can ignore callbacks from an
 * earlier receiver. Every callback first stores its event in a bounded queue or an atomic slot,
 * then unparks hostThread so the host wakes to drain it.
 */
package app.mirror;

import com.pelvilia.receiver.airplay.Marker;

import java.util.concurrent.locks.LockSupport;

/**
 * Forwards receiver callbacks of one generation to the host thread without blocking.
 */
public final class HostEventSink implements Marker {

    public final MirrorSession host;
    public final long generation;

    public HostEventSink(MirrorSession host, long generation) {
        this.host = host;
        this.generation = generation;
    }

    @Override
    public final void control(long token) {
        if (!host.controlEvents.offer(new TimedEvent(generation, token, false))) {
            // A full control queue (8 entries) sets stopRequested rather than losing a teardown
            // quietly, so the host's next tick closes the receiver.
            host.stopRequested = true;
        }
        LockSupport.unpark(host.hostThread);
    }

    @Override
    public final void frame(long token, boolean keyFrame) {
        MirrorSession h = host;
        if (!h.frameEvents.offer(new TimedEvent(generation, token, keyFrame))) {
            // A frame event is dropped when the 4-slot queue is full; the drop is only counted.
            h.droppedFrames.incrementAndGet();
        }
        LockSupport.unpark(h.hostThread);
    }

    @Override
    public final void size(long token, int w, int h, boolean submitted, boolean presented) {
        MirrorSession session = host;
        // The slot holds only the newest size, so a size the host has not yet read is overwritten
        // rather than queued.
        session.pendingSize.set(new SizeEvent(generation, token, w, h, submitted, presented));
        LockSupport.unpark(session.hostThread);
    }
}
