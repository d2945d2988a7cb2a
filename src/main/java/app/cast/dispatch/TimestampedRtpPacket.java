package app.cast.dispatch;

/**
 * An RTP packet with the time it arrived, as held in the reordering queue.
 */
public final class TimestampedRtpPacket {
    public final RtpPacketHeader packet;
    public final long timestampMs;

    public TimestampedRtpPacket(RtpPacketHeader packet, long timestampMs) {
        this.packet = packet;
        this.timestampMs = timestampMs;
    }
}
