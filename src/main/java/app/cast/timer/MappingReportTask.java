package app.cast.timer;

/**
 * Runs a session_init mapping report on the overlay's main thread. A session reason is a
 * rejection (mismatch, UI timeout, interruption, UI unavailable): the expected session, if still
 * current, turns DISCONNECTED with that reason and nothing is probed. Without one the overlay is
 * probed for the target, falling back to the given probe when there is no target to map.
 */
public final class MappingReportTask implements Runnable {
    public final PointerOverlayView view;
    public final SessionConfig expected;
    public final String sessionReason;
    public final PositionedLabel fallback;
    public final SessionStreamReader target;

    public MappingReportTask(PointerOverlayView view, SessionConfig expected, String sessionReason,
            PositionedLabel fallback, SessionStreamReader target) {
        this.view = view;
        this.expected = expected;
        this.sessionReason = sessionReason;
        this.fallback = fallback;
        this.target = target;
    }

    @Override
    public void run() {
        if (sessionReason != null && sessionReason.length() > 0) {
            PositionedLabel rejected = fallback == null
                    ? PositionedLabel.create(0, 0, sessionReason, "none")
                    : fallback;
            synchronized (view.stateLock) {
                if (view.session != expected) {
                    return;
                }
                view.state = "DISCONNECTED";
                view.reason = sessionReason;
            }
            PointerOverlayView.LOG.debug("pointer", "mapping_rejected",
                    PointerOverlayView.describeMapping(expected, target, rejected));
            view.postInvalidate();
            return;
        }
        PositionedLabel probe = target == null ? fallback : view.probeMapping(expected, target);
        view.applyMappingProbe(expected, target, probe);
    }
}
