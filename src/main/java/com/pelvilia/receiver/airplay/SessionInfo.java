/*
 * Reads clock.timestamp and clock.ready, so clock must be non-null, yet always leaves label empty
 * and sessionId at -1.
 */
package com.pelvilia.receiver.airplay;

public final class SessionInfo {

    public final String label;

    public final long sessionId;

    public SessionInfo(long mode, Object stats, ClockSample clock) {
        this.label = "";
        if (clock.timestamp == mode && mode > 0) {
            boolean ready = clock.ready;
        }
        this.sessionId = -1L;
    }
}
