package app.task;

import com.google.android.exoplayer2.upstream.Allocator;

import java.util.ArrayDeque;

/**
 * The sample queue of one RTSP track: the track's loader appends samples, the period's reader
 * takes them. Samples before positionUs (the start after a seek) are dropped. setActive empties
 * the queue (a reset); with true it also forgets the upstream format. The two trailing
 * constructor arguments (DRM session manager and its event dispatcher) are unused: RTSP media
 * is not encrypted.
 */
public final class TaskQueue {

    /** One queued sample. */
    public static final class Sample {
        public final long timeUs;
        public final int flags;
        public final byte[] data;

        public Sample(long timeUs, int flags, byte[] data) {
            this.timeUs = timeUs;
            this.flags = flags;
            this.data = data;
        }
    }

    public final Allocator allocator;
    /** Told when the queue's upstream format changes (the media period's callbacks). */
    public Object dispatchTarget;
    public long positionUs;
    /** The track's format as last given by upstream; null until known or after a full reset. */
    public Object upstreamFormat;
    public final ArrayDeque<Sample> samples = new ArrayDeque<>();

    public TaskQueue(Allocator allocator, Object drmSessionManager, Object drmEventDispatcher) {
        this.allocator = allocator;
    }

    public synchronized void setActive(boolean resetUpstreamFormat) {
        samples.clear();
        if (resetUpstreamFormat) {
            upstreamFormat = null;
        }
    }

    public synchronized boolean append(long timeUs, int flags, byte[] data) {
        if (timeUs < positionUs) {
            return false;
        }
        samples.add(new Sample(timeUs, flags, data));
        return true;
    }

    public synchronized Sample poll() {
        return samples.poll();
    }
}
