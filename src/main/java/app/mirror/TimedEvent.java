package app.mirror;

/**
 * An event from the receiver, tagged with the host generation it belongs to, a
 * timestamp scalar and a small flag.
 */
public class TimedEvent {

    /**
     * Checked against the host's current generation; events from an older receiver are dropped.
     */
    public final long generation;
    /**
     * The receiver's session token, which the host matches to sessionId or pendingToken.
     */
    public final long timestamp;
    public final boolean flag;

    public TimedEvent(long generation, long timestamp, boolean flag) {
        this.generation = generation;
        this.timestamp = timestamp;
        this.flag = flag;
    }
}
