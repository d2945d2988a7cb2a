/*
 * Holds volatile render diagnostics that the frame-rendered listener and the video pipeline
 * update, and packs them with caller-supplied values into an ImageDiskCache snapshot. statNames
 * and the value array that snapshot builds are parallel: entry i of one labels entry i of the
 * other, so adding, removing or reordering a stat means changing both together. Each field is read
 * separately, so a snapshot is not one atomic view of all counters.
 */
package app.playback;

/**
 * Counters for video render diagnostics, reported together with their names in snapshots.
 */
public final class RenderStats {
    /**
     * These counters are reported in snapshot order, not declaration order; for example
     * lastSubmittedPtsUs is reported after dropReason.
     */
    public volatile long outputs;
    public volatile long freshnessDrops;
    public volatile long pendingDrops;
    public volatile long submissions;
    /**
     * Fields that start at -1 keep that value until a first frame sets them.
     */
    public volatile long lastOutputPtsUs = -1L;
    public volatile long lastDroppedPtsUs = -1L;
    public volatile long lastSubmittedPtsUs = -1L;
    public volatile long dropReason;
    public volatile long releaseTargetNs;
    public volatile long releaseObservedNs;
    /**
     * Incremented on every frame-rendered callback before any check, so it equals accepted plus
     * the three reject counters plus the early-pts callbacks that return without touching any
     * counter.
     */
    public volatile long callbackCount;
    public volatile long acceptedCallbacks;
    public volatile long oldListenerCallbacks;
    public volatile long gateRejectedCallbacks;
    public volatile long ptsRejectedCallbacks;
    public volatile long lastCallbackPtsUs = -1L;
    public volatile long lastCallbackRenderNs;
    public volatile long lastCallbackArrivalNs;
    /**
     * Set from the listener's generation on every callback, while acceptedListenerGeneration
     * changes only on accepted ones, so the two differ after callbacks from a listener that no
     * longer matches.
     */
    public volatile long callbackListenerGeneration;
    public volatile long acceptedListenerGeneration;

    /**
     * 31 labels: the first 11 name snapshot parameters, the last 20 name this object's fields.
     */
    public static final String[] statNames = new String[]{
            "codecGeneration",
            "surfaceGeneration",
            "listenerGeneration",
            "recoveryEpoch",
            "renderGate",
            "pendingReleaseNs",
            "committedPtsUs",
            "presentedPtsUs",
            "recoveryLevel",
            "outputAgeMs",
            "callbackAgeMs",
            "outputs",
            "freshnessDrops",
            "pendingDrops",
            "submissions",
            "lastOutputPtsUs",
            "lastDroppedPtsUs",
            "dropReason",
            "lastSubmittedPtsUs",
            "releaseTargetNs",
            "releaseObservedNs",
            "callbackCount",
            "acceptedCallbacks",
            "oldListenerCallbacks",
            "gateRejectedCallbacks",
            "ptsRejectedCallbacks",
            "lastCallbackPtsUs",
            "lastCallbackRenderNs",
            "lastCallbackArrivalNs",
            "callbackListenerGeneration",
            "acceptedListenerGeneration"
    };

    public final ImageDiskCache snapshot(
            String state,
            String warnings,
            boolean decodeOutputActive,
            long lastDecodeOutputMs,
            long codecGeneration,
            long surfaceGeneration,
            long listenerGeneration,
            long recoveryEpoch,
            boolean renderGate,
            long pendingReleaseNs,
            long committedPts,
            long renderedPts,
            long recoveryLevel,
            long outputAgeMs,
            long callbackAgeMs
    ) {
        // The array is long-only, so renderGate is stored as 1 or 0; committedPts and renderedPts
        // are reported under committedPtsUs and presentedPtsUs.
        return new ImageDiskCache(
                state,
                warnings,
                lastDecodeOutputMs,
                statNames,
                new long[]{
                        codecGeneration,
                        surfaceGeneration,
                        listenerGeneration,
                        recoveryEpoch,
                        renderGate ? 1L : 0L,
                        pendingReleaseNs,
                        committedPts,
                        renderedPts,
                        recoveryLevel,
                        outputAgeMs,
                        callbackAgeMs,
                        outputs,
                        freshnessDrops,
                        pendingDrops,
                        submissions,
                        lastOutputPtsUs,
                        lastDroppedPtsUs,
                        dropReason,
                        lastSubmittedPtsUs,
                        releaseTargetNs,
                        releaseObservedNs,
                        callbackCount,
                        acceptedCallbacks,
                        oldListenerCallbacks,
                        gateRejectedCallbacks,
                        ptsRejectedCallbacks,
                        lastCallbackPtsUs,
                        lastCallbackRenderNs,
                        lastCallbackArrivalNs,
                        callbackListenerGeneration,
                        acceptedListenerGeneration
                }
        );
    }
}
