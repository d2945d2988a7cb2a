/*
 * Groups an owner and an epoch with eight raw-typed collections: maps for routes, peers, channels,
 * waiters and subscribers, a set of pending ids, and outbox and inbox deques. lastPayload starts
 * empty.
 */
package app.session;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;

public final class SessionIndex {
    public final String owner;
    public final long epoch;
    public final LinkedHashMap routes;
    public final LinkedHashMap peers;
    public final LinkedHashMap channels;
    public final HashSet pendingIds;
    public final LinkedHashMap waiters;
    public final LinkedHashMap subscribers;
    public final ArrayDeque outbox;
    public final ArrayDeque inbox;
    public String lastPayload;

    public SessionIndex(long epoch, String owner) {
        this.routes = new LinkedHashMap();
        this.peers = new LinkedHashMap();
        this.channels = new LinkedHashMap();
        this.pendingIds = new HashSet();
        this.waiters = new LinkedHashMap();
        this.subscribers = new LinkedHashMap();
        this.outbox = new ArrayDeque();
        this.inbox = new ArrayDeque();
        this.lastPayload = "";
        this.owner = owner;
        this.epoch = epoch;
    }

    /**
     * Empties all eight collections but leaves owner, epoch and lastPayload as they are, so
     * lastPayload keeps its last value across a reset.
     */
    public final void reset() {
        routes.clear();
        peers.clear();
        channels.clear();
        pendingIds.clear();
        waiters.clear();
        subscribers.clear();
        outbox.clear();
        inbox.clear();
    }
}
