package audio;

/** One (E-)AC-3 sync frame of an RTP AC-3 payload: its size in bytes, samples and sample rate. */
public final class RtpPayloadItem {
    public final int payloadSize;
    public final int timestampTicks;
    public final int clockRate;

    public RtpPayloadItem(int payloadSize, int timestampTicks, int clockRate) {
        this.payloadSize = payloadSize;
        this.timestampTicks = timestampTicks;
        this.clockRate = clockRate;
    }
}
