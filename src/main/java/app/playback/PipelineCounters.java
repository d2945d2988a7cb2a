package app.playback;

/**
 * Outcome counters of the RTSP audio pipeline by result kind (0 to 5), for results on the
 * current timeline and on a stale one, and how often the backlog was reduced.
 */
public final class PipelineCounters {
    public long currentKind0Count;
    public long currentKind1Count;
    public long currentKind2Count;
    public long currentKind3Count;
    public long currentKind4Count;
    public long currentKind5Count;
    public long staleKind0Count;
    public long staleKind1Count;
    public long staleKind2Count;
    public long staleKind3Count;
    public long staleKind4Count;
    public long staleKind5Count;
    public long reduceCount;
}
