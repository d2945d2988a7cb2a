package playback;

/** Arrival, jitter, loss and concealment figures of the RTSP audio stream, for diagnostics. */
public final class RtspEventSink {
    public long position = Long.MIN_VALUE;
    public boolean valid;
    public long lastSeenNanos;
    public long arrivalNanos;
    public long prevArrivalNanos;
    public long intervalUs;
    public long prevIntervalUs;
    public long jitterUs;
    public long prevJitterUs;
    public long gapUs;
    public long lossEvents;
    public long decodeEvents;
    public long plcCount;
    /** Units dropped before decode (closed, or late Opus units already due). */
    public long dropped;
}
