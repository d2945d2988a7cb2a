package app.capability;

/** A playback statistics sample from an adapter, tagged with the media generation it measured. */
public final class MediaStats {
    public final long generation;

    public MediaStats(long generation) {
        this.generation = generation;
    }
}
