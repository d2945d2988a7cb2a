/*
 * Mutable record of one load attempt: a sequential id, a start time in microseconds and its own
 * lock object, plus flags and a state that SlotSequencer advances.
 */
package com.pelvilia.receiver.player.exolegacy;

public final class LoadSlot {
    public final long timeUs;
    public final long id;

    public boolean started;
    public Object lock;
    public boolean cancelled;
    public boolean deferred;

    public int state;

    public LoadSlot next;

    public LoadSlot(long requestedSpeed, long previousTimeUs) {
        this.lock = new Object();
        this.id = requestedSpeed;
        this.timeUs = previousTimeUs;
    }
}
