package app.cache.net;

import app.cast.OperationResult;

/**
 * One consistent set of PlaybackFactTracker values, published whole so readers need no lock: the
 * state, the pending stop, the visible outcome and the presentation identity.
 */
public final class Snapshot {
    public final ReceiverState state;
    public final StopDecision stopDecision;
    public final OperationResult outcome;
    public final long adapterGeneration;
    public final long renderAttempt;
    public final long surfaceId;
    public final long presentedRenderAttempt;
    public final long presentedSurfaceId;
    public final boolean presentationConfirmed;
    public final String rejectReason;

    public Snapshot(ReceiverState state, StopDecision stopDecision, OperationResult outcome, long adapterGeneration,
            long renderAttempt, long surfaceId, long presentedRenderAttempt, long presentedSurfaceId,
            boolean presentationConfirmed, String rejectReason) {
        this.state = state;
        this.stopDecision = stopDecision;
        this.outcome = outcome;
        this.adapterGeneration = adapterGeneration;
        this.renderAttempt = renderAttempt;
        this.surfaceId = surfaceId;
        this.presentedRenderAttempt = presentedRenderAttempt;
        this.presentedSurfaceId = presentedSurfaceId;
        this.presentationConfirmed = presentationConfirmed;
        this.rejectReason = rejectReason;
    }
}
