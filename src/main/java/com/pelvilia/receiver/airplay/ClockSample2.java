/*
 * Immutable pair of a remote timestamp and its matching local timestamp.
 */
package com.pelvilia.receiver.airplay;

public final class ClockSample2 {
    public final long remoteTime;
    public final long localTime;

    public ClockSample2(long remoteTime, long localTime) {
        this.remoteTime = remoteTime;
        this.localTime = localTime;
    }
}
