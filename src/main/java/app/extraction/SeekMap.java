package app.extraction;

/** How a stream can be seeked, handed to an extractor output. */
public interface SeekMap {
}
