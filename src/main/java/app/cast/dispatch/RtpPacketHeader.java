package app.cast.dispatch;

/**
 * The part of a received RTP packet that the reordering queue orders by.
 */
public final class RtpPacketHeader {
    public final int sequenceNumber;

    public RtpPacketHeader(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
