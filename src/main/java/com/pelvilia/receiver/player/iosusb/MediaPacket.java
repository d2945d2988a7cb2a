/*
 * Holds one queued chunk's bytes, timestamp and sequence number; the byte array is stored as
 * given, not copied.
 */
package com.pelvilia.receiver.player.iosusb;

/**
 * Immutable packet submitted to a direct media decoder.
 */
public final class MediaPacket {
    public final byte[] data;
    public final long timestamp;
    public final int sequence;

    public MediaPacket(
            byte[] data,
            long timestamp,
            boolean discontinuous,
            int sequence
    ) {
        this.data = data;
        this.timestamp = timestamp;
        this.sequence = sequence;
    }
}
