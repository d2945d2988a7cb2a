package app.castplayer;

import android.util.SparseBooleanArray;

/** A set of int flags, as gathered for one listener between two invokes. */
public final class NotifyRunnable {

    public final SparseBooleanArray flags;

    public NotifyRunnable(SparseBooleanArray flags) {
        this.flags = flags;
    }
}
