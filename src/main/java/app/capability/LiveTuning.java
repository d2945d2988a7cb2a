package app.capability;

/** A snapshot of the live latency tuning: enabled flag and target/min/max delay in ms. */
public final class LiveTuning {
    public final boolean enabled;
    public final long targetDelayMs;
    public final long minDelayMs;
    public final long maxDelayMs;

    public LiveTuning(boolean enabled, long targetDelayMs, long minDelayMs, long maxDelayMs) {
        this.enabled = enabled;
        this.targetDelayMs = targetDelayMs;
        this.minDelayMs = minDelayMs;
        this.maxDelayMs = maxDelayMs;
    }
}
