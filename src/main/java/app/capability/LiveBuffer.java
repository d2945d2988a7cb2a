package app.capability;

/**
 * The live configuration a projection invite has staged on a PlaybackSession before its media is
 * prepared: the invite's token while one is pending, 0 when none.
 */
public final class LiveBuffer {
    public long pendingToken;

    public synchronized boolean hasPending() {
        return pendingToken > 0L;
    }

    public synchronized void offer(long token) {
        pendingToken = token;
    }

    /** Clears the entry staged under token; null when another one (or none) is pending. */
    public synchronized Long removePending(long token) {
        if (token <= 0L || token != pendingToken) {
            return null;
        }
        pendingToken = 0L;
        return token;
    }
}
