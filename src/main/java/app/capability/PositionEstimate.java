package app.capability;

/**
 * Where playback should be reported while a seek settles: the position to show, the requested
 * target (-1 when none holds), the time since the seek started (-1 when none), the seek's source,
 * and whether the requested target is what is shown.
 */
public final class PositionEstimate {
    public final long position;
    public final long targetPosition;
    public final long targetTime;
    public final SeekSource source;
    public final boolean pending;

    public PositionEstimate(long position, long targetPosition, long targetTime, SeekSource source, boolean pending) {
        this.position = position;
        this.targetPosition = targetPosition;
        this.targetTime = targetTime;
        this.source = source;
        this.pending = pending;
    }
}
