package common;

import android.util.SparseBooleanArray;

import app.castplayer.NotifyRunnable;

/**
 * Gathers int flags for one listener; {@link #build} hands out the flags gathered so far as a
 * {@link NotifyRunnable} and starts a new gathering.
 */
public final class TaskQueue {

    private SparseBooleanArray flags;

    /** {@code initialCapacity} sizes the flag table; {@code unused} is kept for its callers. */
    public TaskQueue(int initialCapacity, boolean unused) {
        this.flags = new SparseBooleanArray(initialCapacity);
    }

    public TaskQueue add(int flag) {
        flags.append(flag, true);
        return this;
    }

    public NotifyRunnable build() {
        NotifyRunnable set = new NotifyRunnable(flags);
        flags = new SparseBooleanArray();
        return set;
    }
}
