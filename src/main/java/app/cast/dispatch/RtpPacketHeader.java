package app.cast.dispatch;

/**
 * The part of a received RTP packet that the reordering queue orders by.
 */
public final class RtpPacketHeader {
    public final int sequenceNumber;
    /** The SSRC of the stream that sent the packet: the media source a generic NACK names. */
    public int baseSequence;
    /** A packet that must not start a NACK (e.g. one that is itself a retransmission). */
    public boolean ignoreForNack;
    public boolean marker;
    public int payloadType;
    public long timestamp;
    public byte[] payload = new byte[0];

    public RtpPacketHeader(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    /** The RTP sequence number that follows the given one; 65535 is followed by 0. */
    public static int extendSequence(int sequenceNumber) {
        return SequenceUtil.getNextSequenceNumber(sequenceNumber);
    }

    /**
     * Reads an RTP packet (RFC 3550): the 12-byte header, CSRCs, an optional extension and
     * padding are stepped over. Null when the data is no version 2 packet or too short.
     */
    public static RtpPacketHeader parse(byte[] data, int length) {
        if (length < 12 || (data[0] & 0xff) >> 6 != 2) {
            return null;
        }
        int offset = 12 + (data[0] & 0x0f) * 4;
        if ((data[0] & 0x10) != 0) {
            if (offset + 4 > length) {
                return null;
            }
            offset += 4 + ((data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff) * 4;
        }
        int end = length;
        if ((data[0] & 0x20) != 0) {
            end -= data[length - 1] & 0xff;
        }
        if (offset > end) {
            return null;
        }
        RtpPacketHeader packet = new RtpPacketHeader((data[2] & 0xff) << 8 | data[3] & 0xff);
        packet.marker = (data[1] & 0x80) != 0;
        packet.payloadType = data[1] & 0x7f;
        packet.timestamp = ((data[4] & 0xffL) << 24) | ((data[5] & 0xff) << 16) | ((data[6] & 0xff) << 8) | (data[7] & 0xff);
        packet.baseSequence = (data[8] & 0xff) << 24 | (data[9] & 0xff) << 16 | (data[10] & 0xff) << 8 | data[11] & 0xff;
        packet.payload = java.util.Arrays.copyOfRange(data, offset, end);
        return packet;
    }
}
