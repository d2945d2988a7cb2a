package app.cast.timer;

/**
 * Runs a session_init mapping probe on the overlay's main thread and applies it: the overlay is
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
        PositionedLabel probe = target == null ? fallback : view.probeMapping(expected, target);
        view.applyMappingProbe(expected, target, probe);
    }
}
