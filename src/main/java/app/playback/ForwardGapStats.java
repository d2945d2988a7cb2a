package app.playback;

/**
 * How the RTSP audio scheduler placed its chunks: scheduled normally, or after a forward gap
 * (small ones counted apart), with the last and largest gap.
 */
public final class ForwardGapStats {
    public long schedulerCount;
    public long forwardGapCount;
    public long smallForwardGapCount;
    public long lastForwardGapUs;
    public long maxForwardGapUs;
}
