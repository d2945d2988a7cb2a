package exec;

/** A snapshot of the startup timings of one native RTSP session, taken by {@link StartupTimings#toSnapshot}. */
public final class Coordinator {

    public final long sessionId;
    public final long configReceivedUs;
    public final long createStartedUs;
    public final long configuredUs;
    public final long startedUs;
    public final long firstInputUs;
    public final long firstOutputUs;
    public final long firstRenderedUs;
    public final String audioGateState;
    public final long audioGateUs;

    public Coordinator(long sessionId, long configReceivedUs, long createStartedUs, long configuredUs, long startedUs,
            long firstInputUs, long firstOutputUs, long firstRenderedUs, String audioGateState, long audioGateUs) {
        this.sessionId = sessionId;
        this.configReceivedUs = configReceivedUs;
        this.createStartedUs = createStartedUs;
        this.configuredUs = configuredUs;
        this.startedUs = startedUs;
        this.firstInputUs = firstInputUs;
        this.firstOutputUs = firstOutputUs;
        this.firstRenderedUs = firstRenderedUs;
        this.audioGateState = audioGateState;
        this.audioGateUs = audioGateUs;
    }
}
