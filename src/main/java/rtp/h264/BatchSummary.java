package rtp.h264;

/**
 * The outcome of one SSDP NOTIFY batch: what was announced (type, subtype, generation, interface
 * signature), how many endpoints, attempts, successes, failures and skips, how long it took and
 * the last error.
 */
public final class BatchSummary {
    public final String notificationSubtype;
    public final String notificationType;
    public final long generation;
    public final String signature;
    public final int endpoints;
    public final int attempts;
    public final int successes;
    public final int failures;
    public final int skipped;
    public final long durationMs;
    public final String lastError;
    public final String errorText;

    public BatchSummary(String notificationSubtype, String notificationType, long generation, String signature,
            int endpoints, int attempts, int successes, int failures, int skipped, long durationMs, String lastError) {
        this.notificationSubtype = notificationSubtype;
        this.notificationType = notificationType;
        this.generation = generation;
        this.signature = signature == null ? "" : signature;
        this.endpoints = endpoints;
        this.attempts = attempts;
        this.successes = successes;
        this.failures = failures;
        this.skipped = skipped;
        this.durationMs = durationMs;
        this.lastError = lastError;
        this.errorText = lastError == null ? "" : lastError;
    }

    /** Sent on at least one endpoint, with nothing failed or skipped. */
    public boolean isSuccess() {
        return successes > 0 && failures == 0 && skipped == 0;
    }
}
