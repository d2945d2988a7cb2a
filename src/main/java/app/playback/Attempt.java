package app.playback;

/** An audio output attempt: the track in use, how many times it was replaced, what was retained, and flags. */
public final class Attempt {

    public final Object track;

    public final long generation;

    public final long retained;

    public final int flags;

    public Attempt(Object track, long generation, long retained, int flags) {
        this.track = track;
        this.generation = generation;
        this.retained = retained;
        this.flags = flags;
    }
}
