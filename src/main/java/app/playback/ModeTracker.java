package app.playback;

/**
 * Output mode of an RTSP audio pipeline: its name ("low_latency" or "standard", also the route
 * profile) and the AudioTrack buffer it asks for, per codec (AAC, everything else). The counts
 * record output frames for the diagnostics report.
 */
public final class ModeTracker {
    public final int aacBufferMs;
    public final int defaultBufferMs;
    public final String mode;
    public final String profile;
    /** Output frames seen in this mode, and the LATM frame count the report shows for AAC. */
    public int count;
    public int outputFrameCountForDiagnostics;

    public ModeTracker(int aacBufferMs, int defaultBufferMs, String mode) {
        this.aacBufferMs = aacBufferMs;
        this.defaultBufferMs = defaultBufferMs;
        this.mode = mode;
        this.profile = mode;
    }

    /**
     * The failure-tracker role (CastReceiver's route 2 circuit breaker): count holds the failures
     * since the last reset, and the circuit opens once it reaches primaryLimit.
     */
    public ModeTracker() {
        this(0, 0, "");
    }

    public final int primaryLimit = 3;
    public String lastFailure;
    public long failureTotal;

    /** Records one failure and its description. */
    public synchronized void record(String failure) {
        count++;
        failureTotal++;
        lastFailure = failure;
    }

    /** Failures recorded since creation (reset does not clear them). */
    public synchronized long totalFailures() {
        return failureTotal;
    }

    public synchronized void recordOutput(int frames, boolean latm) {
        count += Math.max(0, frames);
        if (latm) {
            outputFrameCountForDiagnostics += Math.max(0, frames);
        }
    }

    public synchronized void reset() {
        count = 0;
        outputFrameCountForDiagnostics = 0;
    }
}
