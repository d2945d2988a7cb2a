package app.options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Settings of the logging backend: the lowest level that is kept (0 means the default, debug),
 * the capacity of the log queue (16..100000, checked where it is applied) and the extra sinks
 * that receive every entry.
 */
public final class CastOptions {
    public final int level;
    public final int capacity;
    public final List channels;

    public CastOptions(int level, int capacity, List channels) {
        this.level = level;
        this.capacity = capacity;
        this.channels = channels == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList(channels));
    }

    /** Debug level, a queue of 2000 entries and no extra sinks. */
    public static CastOptions defaults() {
        return new CastOptions(0, 2000, null);
    }
}
