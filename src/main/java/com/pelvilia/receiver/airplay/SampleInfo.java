/*
 * Immutable value tying a sample's timestamp and index to a key-frame flag, all set once by the
 * constructor.
 */
package com.pelvilia.receiver.airplay;

public final class SampleInfo {

    public final boolean keyFrame;

    public final long timestamp;

    public final int index;

    public SampleInfo(long timestamp, int index, boolean keyFrame) {
        this.timestamp = timestamp;
        this.index = index;
        this.keyFrame = keyFrame;
    }
}
