package app.task;

import java.util.ArrayDeque;

/**
 * The outbound queue of a reliable channel: queued messages, at most one pending latest-only
 * message kept aside, and the capacity that both share.
 */
public final class ReliableQueue {
    public final Object queue = new ArrayDeque();
    public Object pending;
    public final int capacity;

    public ReliableQueue(int capacity) {
        this.capacity = capacity;
    }
}
