package app.playback;

/** Where a buffering configuration takes its sample memory from (its allocator). */
public interface SampleSource {
}
