/*
 * Tracks which service key and revision a subscription is bound to, with a two-phase change:
 * beginPending saves the current values and returns a sequence token, and commitPending or
 * rollbackPending act only while that token is still the latest. Every method is synchronized on
 * the instance. The sequence counter also rises on updateRevision and reset, so a token or watcher
 * holding an older sequence fails its checks.
 */
package cast.extension;

import app.cast.ListenerCallbacks;

public final class SubscriptionState {
    public String serviceKey;
    public long revision;
    public long sequence;
    public boolean subscribed;
    public boolean pending;
    public String pendingKey;
    public String savedServiceKey;
    public long savedRevision;
    public boolean savedSubscribed;

    public GenerationGuard owner;

    public SubscriptionState() {
        this.serviceKey = "";
        // -1 and the empty string mark the unbound state.
        this.revision = -1L;
        this.pendingKey = "";
        this.savedServiceKey = "";
        this.savedRevision = -1L;
    }

    public synchronized SubscriptionDecision describeState(final long expectedRevision, final String key) {
        if (this.pending) {
            // While a change is pending, code 4 is returned regardless of the key.
            return new SubscriptionDecision(4, this.revision, this.sequence, this.serviceKey);
        }
        if (!this.subscribed) {
            // Unsubscribed also yields code 1, with revision -1 and an empty key.
            return new SubscriptionDecision(1, -1L, this.sequence, "");
        }
        if (!this.serviceKey.equals(key.trim())) {
            return new SubscriptionDecision(2, this.revision, this.sequence, this.serviceKey);
        }
        if (this.revision != expectedRevision) {
            return new SubscriptionDecision(3, this.revision, this.sequence, this.serviceKey);
        }
        return new SubscriptionDecision(1, this.revision, this.sequence, this.serviceKey);
    }

    public synchronized long beginPending(final String key) {
        this.savedServiceKey = this.serviceKey;
        this.savedRevision = this.revision;
        this.savedSubscribed = this.subscribed;
        this.pendingKey = key.trim();
        this.pending = true;
        // Example: with sequence 4 this returns 5; commitPending(5, ...) then succeeds, while a
        // stale token 4 is refused.
        return ++this.sequence;
    }

    public synchronized boolean commitPending(final long expectedSequence, final String key, final long revision, final GenerationGuard host) {
        // A false result means the pending change was already ended, or a newer beginPending or
        // reset replaced the token.
        if (!this.pending || this.sequence != expectedSequence) {
            return false;
        }
        this.owner = host;
        this.serviceKey = key.trim();
        this.revision = revision;
        this.subscribed = true;
        this.pending = false;
        this.pendingKey = "";
        this.savedServiceKey = "";
        this.savedRevision = -1L;
        this.savedSubscribed = false;
        return true;
    }

    public synchronized void rollbackPending(final long expectedSequence) {
        if (!this.pending || this.sequence != expectedSequence) {
            return;
        }
        // Restores the values saved by beginPending; the sequence is not incremented here.
        this.serviceKey = this.savedServiceKey;
        this.revision = this.savedRevision;
        this.subscribed = this.savedSubscribed;
        this.pending = false;
        this.pendingKey = "";
        this.savedServiceKey = "";
        this.savedRevision = -1L;
        this.savedSubscribed = false;
    }

    public synchronized void updateRevision(final long revision, final String key) {
        // Ignored while unsubscribed, while a change is pending, or for another key, so it never
        // disturbs a pending token.
        if (!this.subscribed || this.pending || !this.serviceKey.equals(key.trim())) {
            return;
        }
        this.revision = revision;
        ++this.sequence;
    }

    public synchronized boolean matchesPending(final String key) {
        return this.pending && this.pendingKey.equals(key.trim());
    }

    public synchronized void detachOwner() {
        this.owner = null;
    }

    public synchronized ListenerCallbacks getOwner() {
        return this.owner;
    }

    public synchronized void reset() {
        this.owner = null;
        this.serviceKey = "";
        this.revision = -1L;
        // Incrementing here invalidates any outstanding beginPending token.
        ++this.sequence;
        this.subscribed = false;
        this.pending = false;
        this.pendingKey = "";
        this.savedServiceKey = "";
        this.savedRevision = -1L;
        this.savedSubscribed = false;
    }
}
