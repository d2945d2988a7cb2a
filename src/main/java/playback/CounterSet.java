package playback;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * A fixed set of event counters of the RTSP audio pipeline, by index: either named (the clock
 * sources "write", "playbackHead", "timestamp") or just numbered (the pipeline stages).
 */
public final class CounterSet {
    public final String[] names;
    public final AtomicLongArray counts;

    public CounterSet(String[] names) {
        this.names = names.clone();
        this.counts = new AtomicLongArray(names.length);
    }

    public CounterSet(int size) {
        this.names = new String[size];
        for (int i = 0; i < size; i++) {
            names[i] = Integer.toString(i);
        }
        this.counts = new AtomicLongArray(size);
    }
}
