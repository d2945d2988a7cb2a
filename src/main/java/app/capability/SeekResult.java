/*
 * Immutable seek result whose time values are clamped to 0 when negative.
 */
package app.capability;

public final class SeekResult {
    public final long durationMs;
    public final long elapsedMs;
    public final String label;
    public final long positionMs;
    public final SeekPhase phase;
    public final SeekSource source;
    public final long targetMs;

    /**
     * The fifth argument is not stored. The sixth becomes elapsedMs and the seventh durationMs.
     */
    public SeekResult(long positionMs, long j, SeekSource SeekSource, SeekPhase SeekPhase, long j2, long j3, long j4, String str) {
        this.positionMs = Math.max(0, positionMs);
        this.targetMs = Math.max(0, j);
        this.source = SeekSource;
        this.phase = SeekPhase;
        Math.max(0, j2);
        this.elapsedMs = Math.max(0, j3);
        this.durationMs = Math.max(0, j4);
        this.label = str;
    }
}
