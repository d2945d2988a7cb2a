package app.playback;

/**
 * One encoded sample on its way to a codec: its bytes (sps) or, for a codec-config-only sample,
 * the config bytes (pps); its time; whether it is a sync sample. Audio samples also carry their
 * MIME type (profile), sample rate (width), channel count (height) and the trim that the sample queue works out for them
 * (frameCount samples to skip, channelCount the reason: 1 gap, 2 too large, 4 not increasing;
 * active marks a discontinuity, closed a sample already covered).
 */
public final class CodecConfig {

    private static final byte[] EMPTY = new byte[0];

    /** The sample's bytes; empty for a config-only sample. */
    public final byte[] sps;

    /** Codec config bytes; empty for an ordinary sample. */
    public final byte[] pps;

    /** Presentation time in microseconds. */
    public final long durationUs;

    /** Whether this is a sync (key) sample. */
    public final boolean annexB;

    /** When the sample was made, in System.nanoTime milliseconds. */
    public final long createdMs;

    /** The queue generation the sample was queued in. */
    public long lastUpdate;

    public String profile;

    public int width;

    public int height;

    public int frameCount;

    public int channelCount;

    public boolean active;

    public boolean closed;

    /** Set once the keyframe handling of this sample has run. */
    public boolean seenKeyframe;

    public CodecConfig(byte[] sample, byte[] config, long timeUs, boolean sync) {
        this.sps = sample == null ? EMPTY : sample;
        this.pps = config == null ? EMPTY : config;
        this.durationUs = timeUs;
        this.annexB = sync;
        this.createdMs = System.nanoTime() / 1_000_000;
    }

    /** A sample that holds only codec config bytes. */
    public boolean isPpsOnly() {
        return sps.length == 0 && pps.length > 0;
    }
}
