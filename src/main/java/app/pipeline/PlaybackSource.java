package app.pipeline;

/** The source whose frames a DisplayMode shows (nothing beyond its identity is read). */
public interface PlaybackSource {
}
