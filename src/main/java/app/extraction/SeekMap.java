package app.extraction;

/** How a stream can be seeked, handed to an extractor output. */
public interface SeekMap {

    boolean isSeekable();

    /** The one or two seek points around timeUs. */
    SeekPoints getSeekPoints(long timeUs);

    /** The duration in microseconds, or the unset time when unknown. */
    long getDurationUs();
}
