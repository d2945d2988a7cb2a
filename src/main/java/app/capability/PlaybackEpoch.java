package app.capability;

/** Generation and sequence of a player's current playback. */
public final class PlaybackEpoch {
    public final int generation;
    public final int sequence;

    public PlaybackEpoch(int generation, int sequence) {
        this.generation = generation;
        this.sequence = sequence;
    }
}
