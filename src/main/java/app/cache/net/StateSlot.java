/*
 * Tracks one pending player handle through a sequence number so that stale callers can be told
 * apart from the current one. begin keeps the first pending handle and bumps the sequence and
 * counter; isCurrent, scheduleIfCurrent and closeIfCurrent act only for the matching handle and
 * sequence. close turns a scheduled start into a one-shot expected entry that takeIfMatches later
 * hands out as a TaskQueue. Every method is synchronized on the slot.
 */
package app.cache.net;

import app.playback.TimedItem;
import cast.extension.PlayerHandle;
import queue.TaskQueue;

public final class StateSlot {
    public PlayerHandle pending;
    public boolean closed;
    public boolean drained;
    public long sequence;
    public long counter;
    public long startingToken;
    public PlayerHandle candidate;
    public long expectedSeq;
    public PlayerHandle expectedItem;
    public boolean expectedFlag;

    /**
     * Once the slot is closed, begin returns the null item with the current sequence and false,
     * and changes nothing.
     */
    public synchronized TimedItem begin(PlayerHandle item) {
        if (closed) {
            return new TimedItem(null, sequence, 0L, false);
        }
        // A later handle does not replace an earlier pending one; the returned item is always the
        // first one still pending.
        if (pending == null) {
            pending = item;
        }
        drained = false;
        startingToken = 0L;
        candidate = null;
        expectedSeq = 0L;
        expectedItem = null;
        expectedFlag = false;
        counter++;
        PlayerHandle current = pending;
        sequence++;
        return new TimedItem(current, sequence, counter, true);
    }

    public synchronized Object currentOrNull() {
        if (closed) {
            return null;
        }
        return pending;
    }

    /**
     * A matching start token is cleared even when no expected entry matches; the expected entry is
     * handed out once and then cleared.
     */
    public synchronized TaskQueue takeIfMatches(PlayerHandle item, long dispatch) {
        if (startingToken == dispatch && candidate == item) {
            startingToken = 0L;
            candidate = null;
        }
        if (expectedSeq != dispatch || expectedItem != item) {
            return null;
        }
        TaskQueue slot = new TaskQueue(expectedItem, expectedFlag);
        expectedSeq = 0L;
        expectedItem = null;
        expectedFlag = false;
        return slot;
    }

    public synchronized boolean isCurrent(PlayerHandle item, long dispatch) {
        return !closed && !drained && pending == item && sequence == dispatch;
    }

    public synchronized boolean scheduleIfCurrent(PlayerHandle item, long dispatch, long startToken) {
        if (!isCurrent(item, dispatch) || startToken == 0L) {
            return false;
        }
        // A token of 0 is refused, because a starting token of 0 means nothing is scheduled.
        startingToken = startToken;
        candidate = item;
        return true;
    }

    /**
     * Only the first close does any work; it also bumps the sequence, so every earlier dispatch
     * value stops matching.
     */
    public synchronized Object close() {
        if (closed) {
            return null;
        }
        // A scheduled start survives closing as the expected entry, with the flag set to true.
        if (startingToken != 0L && candidate != null) {
            expectedSeq = startingToken;
            expectedItem = candidate;
            expectedFlag = true;
        }
        closed = true;
        drained = true;
        sequence++;
        PlayerHandle item = pending;
        pending = null;
        return item;
    }

    public synchronized Object closeIfCurrent(PlayerHandle item, long dispatch) {
        if (!isCurrent(item, dispatch)) {
            return null;
        }
        return close();
    }
}
