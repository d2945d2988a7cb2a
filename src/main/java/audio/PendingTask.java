package audio;

/**
 * A task armed under a token that waits for its result: current while armed with that token and
 * no deadline set, cleared when its result has been handled.
 */
public class PendingTask {
    public long token;
    public long deadlineNs = Long.MAX_VALUE;
    public boolean released;
    public boolean armed;

    public boolean isArmed() {
        return armed;
    }

    public void clear() {
        armed = false;
        released = true;
        deadlineNs = Long.MAX_VALUE;
    }
}
