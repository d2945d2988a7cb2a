package app.capability;

/** Descriptor holding a stream count, a bitrate and a codec name. */
public final class TrackDescriptor {
    public static final TrackDescriptor EMPTY = new TrackDescriptor(1, 0, "");

    public final int streamCount;
    public final long bitrate;
    public final String codec;

    public TrackDescriptor(int streamCount, long bitrate, String codec) {
        this.codec = codec == null ? "" : codec;
        // A stream count of 0 becomes 1, a negative bitrate becomes 0, and a null codec becomes
        // "".
        this.streamCount = streamCount == 0 ? 1 : streamCount;
        this.bitrate = Math.max(0, bitrate);
    }
}
