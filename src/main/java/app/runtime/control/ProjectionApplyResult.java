package app.runtime.control;

/**
 * What the surface runtime answered to one projection (RuntimeSurfaceEngine.applyProjection): the
 * projection sent, the apply outcome (1 applied, 2 duplicate, 3 stale, 4 revision gap) and, for a
 * gap, the revision the runtime expected and the one it got (0 when not reported).
 */
public final class ProjectionApplyResult {
    public final ProjectionRequest projection;
    public final int outcome;
    public final long expectedRevision;
    public final long actualRevision;

    public ProjectionApplyResult(ProjectionRequest projection, int outcome, long expectedRevision, long actualRevision) {
        this.projection = projection;
        this.outcome = outcome;
        this.expectedRevision = expectedRevision;
        this.actualRevision = actualRevision;
    }
}
