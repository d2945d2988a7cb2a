package playback;

/**
 * The pts and the 32-bit playback head frame of the first buffer written after a reset.
 * Long.MIN_VALUE as pts means no anchor yet.
 */
public final class PositionAnchor {
    public long ptsUs = Long.MIN_VALUE;
    public long frames;
    /** The base the anchor was last reset against. */
    public long baseUs;

    /** Drops the anchor; the next written buffer takes a new one. */
    public void reset(long ptsUs, long baseUs) {
        this.ptsUs = Long.MIN_VALUE;
        this.frames = 0L;
        this.baseUs = baseUs;
    }

    public boolean isSet() {
        return ptsUs != Long.MIN_VALUE;
    }
}
