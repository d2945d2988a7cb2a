package playback;

/**
 * The measured output latency of the audio track (Long.MIN_VALUE while unknown), and the lead it
 * gives to frames that are still to be written.
 */
public final class OutputLatencyTracker {
    public long latencyUs = Long.MIN_VALUE;

    public synchronized long currentLatencyUs() {
        return latencyUs;
    }

    /** Lead of a chunk of remaining frames: their play time plus the known output latency. */
    public synchronized long projectedLeadUs(long generation, long startUs, long remainingFrames, int sampleRate, int channels) {
        if (generation == Long.MIN_VALUE || startUs == Long.MIN_VALUE || sampleRate <= 0 || channels <= 0 || remainingFrames < 0L) {
            return Long.MIN_VALUE;
        }
        long leadUs = remainingFrames * 1000000L / sampleRate;
        return latencyUs == Long.MIN_VALUE ? leadUs : leadUs + latencyUs;
    }
}
