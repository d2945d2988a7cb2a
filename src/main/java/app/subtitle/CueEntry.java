package app.subtitle;

/** A cue with the time span it shows for, in microseconds. */
public final class CueEntry {
    public final CueRecord cue;
    public final long startUs;
    public final long endUs;

    public CueEntry(CueRecord cue, long startUs, long endUs) {
        this.cue = cue;
        this.startUs = startUs;
        this.endUs = endUs;
    }
}
