/*
 * Tracks one session on one route: both ids are fixed, the rest can change. A new session starts
 * active at generation 1, with lastSequence -1, an empty pending set and zero retries.
 */
package app.session;

import java.util.HashSet;

public final class PeerSession {
    public final String sessionId;
    public final String routeId;
    public long generation;
    public boolean active;
    public long lastSequence;
    public final HashSet pendingIds;
    public long lastSeen;
    public int retries;
    public int maxRetries;

    public PeerSession(String sessionId, String routeId) {
        this.sessionId = sessionId;
        this.routeId = routeId;
        this.active = true;
        this.lastSequence = -1L;
        this.pendingIds = new HashSet();
        generation = 1L;
    }
}
