package app.capability;

/** How long an auto-hiding overlay stays up; a duration of zero or less leaves the choice to the view. */
public final class OverlayTiming {
    public static final OverlayTiming DEFAULT = new OverlayTiming(0L);
    public final long durationMs;

    public OverlayTiming(long durationMs) {
        this.durationMs = durationMs;
    }
}
