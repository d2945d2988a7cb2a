package app.cast.dispatch;

/** RTP sequence numbers are 16 bits and wrap around. */
public final class SequenceUtil {
    private SequenceUtil() {
    }

    /** The sequence number that follows previous: 65535 is followed by 0. */
    public static int getNextSequenceNumber(int previous) {
        return (previous + 1) & 0xFFFF;
    }
}
