package app.cache.net;

/** Keyed task waiting in a {@link ReceiverQueue}. */
public final class PendingTask {
    public final String key;
    public final Runnable action;

    /**
     * Stored as given; ReceiverQueue turns a null key into "" before building one.
     */
    public PendingTask(String channelOption, Runnable requested) {
        this.key = channelOption;
        this.action = requested;
    }
}
