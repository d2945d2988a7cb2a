/*
 * Immutable pair of a timestamp and a ready flag, set once.
 */
package com.pelvilia.receiver.airplay;

public final class ClockSample {
    public final boolean ready;
    public final long timestamp;

    public ClockSample(long timestamp, boolean ready) { this.timestamp = timestamp; this.ready = ready; }
}
