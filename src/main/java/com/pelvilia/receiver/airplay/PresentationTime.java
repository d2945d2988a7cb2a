/*
 * Mutable holder of a presentation time in microseconds, with UNSET marked by -1.
 */
package com.pelvilia.receiver.airplay;

public final class PresentationTime {
    public static final PresentationTime UNSET = new PresentationTime(-1L);
    public long timeUs;

    public PresentationTime(long timeUs) {
        this.timeUs = timeUs;
    }

    public PresentationTime() {}
}
