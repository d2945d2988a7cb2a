/*
 * Per-subscriber event state: the subscription id, service type, copied callback list and absolute
 * expiry in epoch milliseconds, plus synchronized notification-sequence and retry counters.
 */
package cast.extension;

import java.util.ArrayList;

public final class EventSubscription {
    public final String sid;
    public final String serviceType;
    public final ArrayList callbacks;
    public volatile boolean active;
    public long expiryTime;
    public long sequence;
    public int retryCount;

    public EventSubscription(String sid, String serviceType, ArrayList callbacks, long expiryTime) {
        this.active = true;
        this.sid = sid;
        this.serviceType = serviceType;
        this.callbacks = new ArrayList<String>(callbacks);
        this.expiryTime = expiryTime;
    }

    public synchronized long nextSequence() {
        // Returns the value before incrementing, so the first notification carries sequence 0.
        return this.sequence++;
    }

    public synchronized int incrementRetry() {
        return ++this.retryCount;
    }

    public synchronized void resetRetry() {
        this.retryCount = 0;
    }
}
