package playback;

/**
 * Counters of the RTSP time-stretch path: entries, handoffs, writes, and each reason an entry,
 * handoff, offer or restart was refused.
 */
public final class StretchStats {
    /** Rejection counts by reason code; codes past the table count in the last slot. */
    public final long[] enterRejections = new long[17];
    public final long[] handoffRejections = new long[17];
    public int lastEnterRejection;
    public int lastHandoffRejection;
    public long stretchEntries;
    public long handoffs;
    public long handoffStagedFrames;
    public long handoffQueuedFrames;
    public long tailWaits;
    public long trackWrites;
    public long gapRestarts;
    public long offerRejectedGeneration;
    public long offerRejectedInactive;
    public long offerRejectedInvalid;
    public long offerRejectedOverflow;
    public long offerRejectedProcessor;
    public long offerRejectedRate;
    public long offerRejectedStaged;
    public long offerRejectedTimeline;
    public long restartRejectedBudget;
    public long restartRejectedGeneration;
    public long restartRejectedInactive;
    public long restartRejectedInvalid;
    public long restartRejectedLatency;
    public long restartRejectedLead;
    public long restartRejectedNoAnchor;
    public long restartRejectedOverlap;
    public long restartRejectedPreflight;
    public long restartRejectedRange;
    public long restartRejectedSink;
    public long restartRejectedStaged;
    public long restartRejectedTimeline;

    public synchronized void recordEnterRejection(int reason) {
        lastEnterRejection = reason;
        enterRejections[slot(reason, enterRejections)]++;
    }

    public synchronized void recordHandoffRejection(int reason) {
        lastHandoffRejection = reason;
        handoffRejections[slot(reason, handoffRejections)]++;
    }

    private static int slot(int reason, long[] table) {
        return Math.max(0, Math.min(table.length - 1, reason));
    }
}
