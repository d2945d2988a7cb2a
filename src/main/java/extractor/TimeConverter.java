package extractor;

/** Maps a time in microseconds to the sample index of a stream. */
public interface TimeConverter {

    long toSamplePosition(long timeUs);
}
