package capability;

/** Progress of one load: its kind (0 none, 2 HTTP), the start position and when it began and last moved. */
public final class LoadProgress {
    public static final LoadProgress EMPTY = new LoadProgress(0, 0L, 0L, 0L);

    public final int kind;
    public final long positionMs;
    public final long startedAtMs;
    public final long updatedAtMs;

    public LoadProgress(int kind, long positionMs, long startedAtMs, long updatedAtMs) {
        this.kind = kind;
        this.positionMs = positionMs;
        this.startedAtMs = startedAtMs;
        this.updatedAtMs = updatedAtMs;
    }
}
