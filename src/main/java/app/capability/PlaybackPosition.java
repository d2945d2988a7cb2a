package app.capability;

/**
 * Extends SessionFlags with a single position getter.
 */
public interface PlaybackPosition extends SessionFlags {
    long getPosition();
}
